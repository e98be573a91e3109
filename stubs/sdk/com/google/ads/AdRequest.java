// Stand-in for the old AdMob SDK's com.google.ads.AdRequest (local, no network).
package com.google.ads;

import com.google.ads.mediation.NetworkExtras;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}

	private NetworkExtras networkExtras;

	public void setNetworkExtras(NetworkExtras extras) {
		networkExtras = extras;
	}

	/** The extras last given to {@link #setNetworkExtras}, or null. */
	public NetworkExtras getNetworkExtras() {
		return networkExtras;
	}
}
