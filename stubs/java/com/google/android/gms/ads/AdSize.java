// Stand-in for the Google Mobile Ads banner sizes (an ad service, not rebuilt): the one size AdMobLoader picks.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
