// Stand-in for AdListener of the Google Mobile Ads SDK (not the real library): the load callback
// that the stand-in InterstitialAd calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
