// Stand-in for AdRequest of the Google Mobile Ads SDK (not the real library): a request that
// carries nothing, since the stand-in ads never reach a network.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
