package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view: there is no ad server here, so every load reports a
 * failure to the listener set by then, later on the main looper, and nothing is ever shown.
 */
public class MoPubView extends View {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setKeywords(String keywords) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		// This always fails, unlike the real view, which requests an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_AD_SERVER);
			}
		});
	}

	public void destroy() {
	}
}
