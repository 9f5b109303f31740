// Stand-in for Purchase of the TrivialDrive billing sample (not the real library): the stand-in
// IabHelper never makes one, so these getters the app reads hold nothing.
package com.example.android.trivialdrivesample.util;

public class Purchase {

	public String getSku() {
		return null;
	}

	public String getDeveloperPayload() {
		return null;
	}
}
