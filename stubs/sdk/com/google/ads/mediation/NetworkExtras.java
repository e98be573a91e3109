// Stand-in for the old AdMob SDK's network-extras type accepted by AdRequest.setNetworkExtras.
package com.google.ads.mediation;

public interface NetworkExtras {
}
