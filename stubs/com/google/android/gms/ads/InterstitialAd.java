package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's interstitial: there is no ad server here, so every load reports a
 * failure to the listener later on the main looper, and nothing is ever shown.
 */
public class InterstitialAd {

	private static final int NO_AD_SERVER = 0;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// This always fails, unlike the real one, which requests an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAdFailedToLoad(NO_AD_SERVER);
			}
		});
	}

	public void show() {
	}
}
