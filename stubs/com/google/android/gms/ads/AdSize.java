// Stand-in for AdSize of the Google Mobile Ads SDK (not the real library): only the BANNER size
// (320x50 dp) that the app uses, read by the stand-in AdView.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
