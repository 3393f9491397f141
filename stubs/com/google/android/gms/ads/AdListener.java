package com.google.android.gms.ads;

/** Stand-in for the ad SDK's listener: the callbacks the app overrides. */
public class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
