// Stand-in for the old AdMob SDK's com.google.ads.AdSize (local, no network).
package com.google.ads;

public class AdSize {

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
