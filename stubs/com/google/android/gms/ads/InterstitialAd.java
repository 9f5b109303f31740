// Stand-in for InterstitialAd of the Google Mobile Ads SDK (not the real library): loadAd
// "loads" at once and, like the real one, reports it later on the main thread, so a listener
// set right after loadAd still gets onAdLoaded. show() has no ad screen to open and does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdLoaded();
			}
		});
	}

	public void show() {
	}
}
