package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Stand-in for the ad SDK's banner view: there is no ad server here, so it never shows an ad. */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * No request is made and no listener is called, unlike the real view.
	 */
	public void loadAd(AdRequest request) {
	}
}
