// Stand-in for the old AdMob SDK's com.google.ads.mediation.admob.AdMobAdapterExtras (targeting tags).
package com.google.ads.mediation.admob;

import java.util.Map;

import com.google.ads.mediation.NetworkExtras;

public class AdMobAdapterExtras implements NetworkExtras {

	private Map<String, Object> extras;

	public void setExtras(Map<String, Object> extras) {
		this.extras = extras;
	}

	public Map<String, Object> getExtras() {
		return extras;
	}
}
