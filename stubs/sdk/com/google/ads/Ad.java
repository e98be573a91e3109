// Stand-in for the old AdMob SDK's com.google.ads.Ad (local, no network).
package com.google.ads;

public interface Ad {

	boolean isReady();
}
