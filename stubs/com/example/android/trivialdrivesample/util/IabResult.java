// Stand-in for IabResult of the TrivialDrive billing sample (not the real library): whether a
// billing call succeeded, and its message.
package com.example.android.trivialdrivesample.util;

public class IabResult {

	private final boolean success;
	private final String message;

	public IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return message;
	}
}
