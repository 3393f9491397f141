/*
 * Shows a full-screen web page in a WebView, with a 50dp banner ad strip under it. onCreate
 * measures the display and takes the ad height away so the frame fills the rest of the screen.
 * After a 200 ms delay it loads a URL built from the webViewUrl string resource, the package name
 * and the screen width in dp. The banner tries MoPub first and posts an AdMob banner into the same
 * container only when MoPub reports a failure. The back image resumes reading in the shared
 * MyApp.bookReader, then closes the activity.
 */
package com.belberex.bedtimexpress;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class BookTip extends Activity{

	// ui handler for the moPubBannerRunnable and adMobBannerRunnable
	private Handler uiHandler = new Handler();
	
	/**
	 * Stays null until moPubBannerRunnable runs, which is why onDestroy checks it.
	 */
	private MoPubView moPubView;
	private FrameLayout adContainer;
	
	/**
	 * Each of these four helpers looks up a resource id by name in this package; getIdentifier
	 * returns 0 when no resource of that type and name exists.
	 */
	public int getIDDrawable(String name)
	{
		return this.getResources().getIdentifier(name, "drawable", this.getPackageName());
	}
	
	public int getIDString(String name)
	{
		return this.getResources().getIdentifier(name, "string", this.getPackageName());
	}
	
	public int getID(String name)
	{
		return this.getResources().getIdentifier(name, "id", this.getPackageName());
	}
	
	public int getIDLayout(String name)
	{
		return this.getResources().getIdentifier(name, "layout", this.getPackageName());
	}
	
	/**
	 * Set in onCreate to the display height minus the ad strip, in pixels; the delayed WebView
	 * sizing reads it.
	 */
	private int screenHeight;
	private int screenWidth;
	
	private ProgressBar prog;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroy the MoPub view.
        if (moPubView != null) {
            moPubView.destroy();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getIDLayout("booktip"));

		prog = findViewById(getID("view_loading"));

		
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize is not available below API 13, so older devices use the deprecated
        // getHeight/getWidth.
        if (Build.VERSION.SDK_INT < 13) {
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        } else {
            Point size = new Point();

            display.getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        }

		//Show The Ad
		adContainer = findViewById(getID("adContainer"));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
		// 50dp is turned into pixels, for example 100 px at density 2.0, so that frame plus ad
		// strip add up to the full display height.
		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		screenHeight -= params.height;

		FrameLayout frame = findViewById(getResources().getIdentifier("frame", "id", getPackageName()));
		ViewGroup.LayoutParams ll = frame.getLayoutParams();
		// The frame gets exactly the height left over after the ad strip.
		ll.height = screenHeight;
		frame.setLayoutParams(ll);
		
		ImageView im = findViewById(getID("preview_back"));
		im.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// bookReader can be null, so reading resumes only when a reader is set; the
				// activity closes either way.
				if(MyApp.bookReader != null)
				{
					MyApp.bookReader.startRead();
				}
				finish();
			}
		});
		
		//WEBVIEW
		
		final WebView webView = findViewById(getResources().getIdentifier("webview", "id", getPackageName()));
		
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean result = false;
				
				if (url != null && url.startsWith("market://"))
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					
					try{
						startActivity(i);
					}catch(ActivityNotFoundException e){
						e.printStackTrace();
					}
					
					result = true;
				}
				
				return result;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The loading indicator is visible from page start until onPageFinished hides it.
				prog.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				prog.setVisibility(View.GONE);
				
				super.onPageFinished(view, url);
			}
		});
		
		// A value of 0 makes the WebView background transparent.
		webView.setBackgroundColor(0);

		
		//Preview
		
		new Handler().postDelayed(new Runnable() {
			
			public void run() {
				// The Handler was created on the main thread in onCreate, so this runs on the UI
				// thread 200 ms later and sizes the WebView to the measured area before loading.
				ViewGroup.LayoutParams par = webView.getLayoutParams();
				par.width = screenWidth;
				par.height = screenHeight;
				webView.setLayoutParams(par);
				
				String urlFormat = getResources().getString(getIDString("webViewUrl"));
				
				// The width is converted to dp as a float, for example 1080 px / 3.0 = 360.0,
				// which gives "<package>_360.0" in the format's placeholder.
				String pageUrl = String.format(urlFormat, getPackageName() + "_" + (screenWidth/getResources().getDisplayMetrics().density));
	
				Log.d("SIZE", "URL:" + pageUrl);
				webView.loadUrl(pageUrl);
				
				webView.setBackgroundColor(0);
				
			}
		}, 200);
		
        // Only the MoPub banner is requested at start; AdMob is used after a MoPub failure.
        uiHandler.post(moPubBannerRunnable);
		
	}
	
	private Runnable adMobBannerRunnable = new Runnable() {

		@Override
		public void run() {
		     AdView mAdView = new AdView(BookTip.this);
		     mAdView.setAdSize(AdSize.BANNER);
		     mAdView.setAdUnitId(MyApp.adMobBanner);
		     
		     // Same 50dp height as the strip reserved in onCreate.
		     int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		     
		     mAdView.setLayoutParams(new FrameLayout.LayoutParams(
		  		   FrameLayout.LayoutParams.MATCH_PARENT, 
		  		   height));

		        // Initiate a generic request to load it with an ad.
		        AdRequest adRequest = new AdRequest.Builder().tagForChildDirectedTreatment(true).build();

				adContainer.addView(mAdView);

				mAdView.loadAd(adRequest);
		        
		}
	};
	
	private Runnable moPubBannerRunnable = new Runnable() {
		
		@Override
		public void run() {
			
		     // Create the MoPub view and set the banner ad unit id.
		     moPubView = new MoPubView(BookTip.this);
		     moPubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
		     
		     // Matches the 50dp strip reserved in onCreate.
		     int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		     
		  	moPubView.setLayoutParams(new FrameLayout.LayoutParams(
		  		   FrameLayout.LayoutParams.MATCH_PARENT, 
		  		   height));

			// Call loadAd on the view.
			moPubView.loadAd();
			
			// Set the "age" keyword.
			moPubView.setKeywords("m_age:10");

			// Fall back to an AdMob banner when the MoPub banner fails to load.
			moPubView.setBannerAdListener ( new MoPubView.BannerAdListener () {
				@Override
				public void onBannerLoaded ( MoPubView banner ) {
					// The ad was loaded successfully!
					
				}

				@Override
				public void onBannerFailed (MoPubView banner, MoPubErrorCode errorCode ) {
					// The ad request failed. See the error code for the reason.
					
					Log.i("Mopub", errorCode.toString());
					
					// The failed MoPub view is removed first, so the container holds one banner at
					// a time.
					adContainer.removeAllViews();
					
					uiHandler.post(adMobBannerRunnable);
				}

				@Override
				public void onBannerClicked ( MoPubView banner ) {
					// The user clicked on the ad.
				     
				}

				@Override
				public void onBannerExpanded ( MoPubView banner ) {
					// An overlay has been displayed in response to the user clicking on the ad.
				}

				@Override
				public void onBannerCollapsed ( MoPubView banner ) {
					// The overlay has been dismissed.
				     
				}
			});
			
			adContainer.addView(moPubView);
			
		}
	};
	
	/**
	 * Diagonal in inches by Pythagoras on pixels over dpi: 1080/432 = 2.5 and 1920/432 ≈ 4.44 give
	 * sqrt(6.25 + 19.75) ≈ 5.1. Any Throwable gives 0.
	 */
	public static double getScreenInches(Context context) {
	    double d;
	    try {
	        DisplayMetrics dm = context.getResources().getDisplayMetrics();
	        float screenWidth = dm.widthPixels / dm.xdpi;
	        float screenHeight = dm.heightPixels / dm.ydpi;
	        d = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
	    } catch (Throwable t) {
	        d = 0;
	    }
	    return d;
	}
	
}
