/*
 * Runs a picture-book reader: pages are shown in a page-curl view, each page can have narration
 * audio and a subtitle overlay, and ads fill a strip below the book. onCreate sizes the book to a
 * 1024:768 shape above a 50 dp ad strip. With a network it shows a loading overlay and tries a
 * MoPub interstitial, falling back to AdMob, and those ad callbacks start narration; without one,
 * narration starts at once. The shared mediaPlayer is reloaded per page by Events, paused and
 * restarted by the lifecycle and page animations, and rebuilt or released after the options screen
 * returns. The "narration" and "subtitles" preferences (default 1) gate audio and overlays.
 */
package com.belberex.bedtimexpress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belberex.bedtimexpress.core.BooksUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import fi.harism.curl.CurlView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;

public class BookReader extends Activity implements MediaPlayer.OnPreparedListener {
	
	/**
	 * Request code for the options screen opened from onKeyUp; its result arrives in
	 * onActivityResult.
	 */
	private static final int SET_OPTIONS = 1;
	/**
	 * Pixel size fixed in onCreate and handed to the page and subtitle loaders in place of the
	 * size CurlView asks for.
	 */
	private int bookHeight;
	private int bookWidth;
	private CurlView mCurlView;
	/**
	 * Page, sound and subtitle lists are all read with the same page index.
	 */
	private BookStructure structure;
	private MediaPlayer mediaPlayer;
	private SharedPreferences mPrefs;
	/**
	 * Created at construction, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private Handler uiHandler = new Handler();
	private MoPubInterstitial moPubInterstitial;
	private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
	private FrameLayout adContainer;
	private MoPubView moPubView;
	
	 /**
	  * These three helpers resolve resource IDs by name at runtime; getIdentifier returns 0 when
	  * no resource matches.
	  */
	 public int getIDString(String name) {
     	return getResources().getIdentifier(name, "string", getPackageName());
 	 }
	 
	int getID(String name) {
		return getResources().getIdentifier(name, "id", getPackageName());
	}

	int getIDLayout(String name) {
		return getResources().getIdentifier(name, "layout", getPackageName());
	}
	
	/**
	 * Diagonal in inches from pixels divided by dpi on each axis, e.g. 1080x1920 at 420 dpi gives
	 * 2.57 and 4.57, about 5.24 in. Any Throwable yields 0, which then counts as a normal-size
	 * screen.
	 */
	static double getScreenInches(Context ctx){
		try {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

			float x = dm.widthPixels/dm.xdpi;

			float y = dm.heightPixels/dm.ydpi;

			return Math.sqrt(Math.pow(x, 2)+Math.pow(y, 2));
		}catch(Throwable t){}
		
		return 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Static fields on MyApp are set here for other code to read; bookReader is cleared again
		// in onDestroy.
		MyApp.AppName = getResources().getString(getResources().getIdentifier("app_name", "string", getPackageName()));
		MyApp.webUrl = getResources().getString(getResources().getIdentifier("webViewUrl", "string", getPackageName()));
		MyApp.bookReader = this;
		MyApp.isAmazon = false;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mPrefs = getSharedPreferences("options", MODE_PRIVATE);
		// Remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		structure = BooksUtils.getBookStructure();

		// Create our main view and set it as main content view.
		setContentView(getIDLayout("bookreader"));		
		
		Display display = getWindowManager().getDefaultDisplay();
		int width, height;
		// Display.getSize is unavailable before API 13, so the older getHeight/getWidth calls are
		// used there.
		if (Build.VERSION.SDK_INT < 13) {
			height = display.getHeight();
			width = display.getWidth();
		}
		else {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
			width = size.x;
		}
		
		// A 6.4-inch screen counts as large here but still gets the phone interstitial, whose
		// threshold is 6.6.
		if(getScreenInches(this) > 6.2)
			MyApp.PLATFORM = MyApp.PLATFORM_LARGE;
		else
			MyApp.PLATFORM = MyApp.PLATFORM_NORMAL;
		
		// curl view
		mCurlView = findViewById(getID("curl"));
		// The bitmap provider feeds pages, Events receives page turns and touches, and reading
		// starts on page 0 with one page shown.
		mCurlView.setBitmapProvider(new BitmapProvider());
		mCurlView.setPagesEvents(new Events());
		mCurlView.setCurrentIndex(0);
		mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
		mCurlView.setBackgroundColor(0x00000000);
		
		adContainer = findViewById(getID("adContainer"));
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) adContainer
				.getLayoutParams();
		
		// 50 dp in pixels, e.g. 100 px at density 2.0; the banner runnables use the same height.
		lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		
		int finalHeight = height - lp.height;
		
		ViewGroup.LayoutParams par = mCurlView.getLayoutParams();
		par.height = finalHeight ;
		// Width follows the 1024:768 ratio; multiplying before dividing keeps integer precision,
		// e.g. height 600 gives width 800.
		par.width = finalHeight * 1024 / 768;
		bookHeight = par.height;
		bookWidth = par.width;
		mCurlView.setLayoutParams(par);
		
		// left/right side views
		FrameLayout.LayoutParams lpL = (FrameLayout.LayoutParams) findViewById(
				getID("left")).getLayoutParams();
		lpL.height = finalHeight;
		// The side views split the leftover width equally, e.g. screen 1280 and book 800 give 240
		// px each.
		lpL.width = (width - par.width) / 2;
		findViewById(getID("left")).setLayoutParams(lpL);
		FrameLayout.LayoutParams lpR = (FrameLayout.LayoutParams) findViewById(
				getID("right")).getLayoutParams();
		lpR.height = finalHeight;
		lpR.width = (width - par.width) / 2;
		findViewById(getID("right")).setLayoutParams(lpR);	
		
		// Narration waits for the interstitial flow to finish when online, so the loading overlay
		// stays up until an ad shows or fails.
		if(isNetworkAvailable()){
			// Show loading
			uiHandler.post(showLoading);		
			showMopubInterstitial();
		}
		else{
			uiHandler.post(hideLoading);
			startRead();
		}
		// The banner is requested whether or not a network was found.
		uiHandler.post(moPubBannerRunnable);
	}
	
	boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network yields null, which is treated as offline.
		return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
	}
	
	/**
	 * Every outcome ends in startRead: a failed load starts it at once, and a loaded ad is shown
	 * and starts it when closed.
	 */
	private void showAdMobInterstitial(){
		adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
		adMobInterstitial.setAdUnitId(MyApp.adMobInter);
		
		adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
		    @Override
		    public void onAdClosed() {
		    	uiHandler.post(hideLoading);
		    	startRead();
		    }

		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		    	super.onAdFailedToLoad(errorCode);
		    	uiHandler.post(hideLoading);
		    	startRead();
		    }

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				uiHandler.post(hideLoading);
				adMobInterstitial.show();
			}
		});
		
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()                                                        
		        .tagForChildDirectedTreatment(true)
		        .build();
		
		adMobInterstitial.loadAd(adRequest);
	}
	
	private void showMopubInterstitial(){	
		// Screens of 6.6 inches or more get the tablet ad unit.
		moPubInterstitial = new MoPubInterstitial(this, (getScreenInches(this)>=6.6f) ? "YOUR_MOPUB_TABLET_INTERSTITIAL_AD_UNIT_ID":"YOUR_MOPUB_PHONE_INTERSTITIAL_AD_UNIT_ID");
		moPubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
			
			@Override
			public void onInterstitialLoaded(MoPubInterstitial interstitial) {
				Log.i("Mopub", "interstitial found");
				moPubInterstitial.show();
			}
			
			@Override
			public void onInterstitialFailed(MoPubInterstitial interstitial,
					MoPubErrorCode errorCode) {
				Log.i("Mopub", "interstitial failed");
				// Failure hands off to AdMob, whose own callbacks start narration.
				showAdMobInterstitial();
			}
			
			@Override
			public void onInterstitialShown(MoPubInterstitial interstitial) {
				Log.i("Mopub", "interstitial shown");
				// Showing only hides the overlay; narration waits for dismissal.
				uiHandler.post(hideLoading);
			}
			
			@Override
			public void onInterstitialClicked(MoPubInterstitial interstitial) {
				
				Log.i("Mopub", "interstitial clicked");
			}
			
			@Override
			public void onInterstitialDismissed(MoPubInterstitial interstitial) {
				Log.i("Mopub", "interstitial closed");
				uiHandler.post(hideLoading);
				startRead();
				
			}
		});
		moPubInterstitial.setKeywords("m_age:10");
		moPubInterstitial.load();
	}
	
	/**
	 * Narration is on by default (a "narration" preference of 1). The start is delayed 500 ms, and
	 * any older player is released before it is replaced.
	 */
	void startRead(){
		if(mPrefs.getInt("narration", 1)==1){
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{	
					if(mediaPlayer != null)
						mediaPlayer.release();

					try{
						mediaPlayer = new MediaPlayer();
						// Always loads the first page's sound, whatever page is current; playback
						// begins through onPrepared, registered just below.
						AssetFileDescriptor afd = BooksUtils.getSoundPath(structure.sounds.get(0));

						mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength() );
						afd.close();

						mediaPlayer.setOnPreparedListener(BookReader.this);
						mediaPlayer.prepare();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}, 500L);
		}
	}
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean handled = true; 
		// Menu pauses narration and opens the options screen for a result; other keys get default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			if(mediaPlayer != null)
				mediaPlayer.pause();

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, 
					getApplicationContext(), 
	                BookOptions.class);
			startActivityForResult(intent, SET_OPTIONS);
		}
		else
			handled = super.onKeyUp(keyCode, event);
		
		return handled;
	}
	
	@Override
    protected void onDestroy()
    {
		super.onDestroy();	
		
		// Drops the global reference so other code cannot reach a destroyed activity.
		MyApp.bookReader = null;
		
		if(mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;
		
		if(moPubView != null)
			moPubView.destroy();
		if(moPubInterstitial != null)
			moPubInterstitial.destroy();
    }
	
	@Override
    public void onPause() {		
        super.onPause();
        // The curl view's rendering is paused and resumed with the activity.
        mCurlView.onPause();

		if(mediaPlayer != null)
			mediaPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
    	mCurlView.onResume();
    	
		// Narration resumes only if it is enabled and a player already exists.
		if(mPrefs.getInt("narration", 1)==1 && mediaPlayer != null)
			mediaPlayer.start();
    }

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The parameter shadows the field, so whichever player finished preparing is the one
		// started.
		mediaPlayer.start();
	}
	
	/**
	 * Ignores the size CurlView requests and renders at bookWidth by bookHeight.
	 */
	private class BitmapProvider implements CurlView.BitmapProvider {

		@Override
		public Bitmap getBitmap(int width, int height, int index) {			
			Bitmap b = BooksUtils.getBookPage(structure.pages.get(index), bookWidth, bookHeight );
			if(mPrefs.getInt("subtitles", 1)==1){
				// Loaded page bitmaps are copied to a mutable one because a Canvas cannot draw
				// onto an immutable bitmap.
				b = convertToMutable(b, getFilesDir());
				Canvas c = new Canvas(b);
				// Requires a subtitles entry for every page index; a null result means the page
				// has no overlay and the plain page is used.
				Bitmap sub = BooksUtils.getBookSub(structure.subtitles.get(index), bookWidth, bookHeight);
				if(sub!=null){
					c.drawBitmap(sub, 0, 0, null);
					sub.recycle();
				}
			}
			return b;
		}

		@Override
		public int getBitmapCount() {
			// The page count comes from pages alone; sounds and subtitles must cover the same
			// indices.
			return structure.pages.size();
		}

	}
	
	private Runnable hideLoading = new Runnable(){
		public void run()
		{			
			findViewById(getID("loadingLayout")).setVisibility(View.GONE);
		}
	};
	
	private Runnable showLoading = new Runnable(){
		public void run()
		{			
			findViewById(getID("loadingLayout")).setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Cycles the curl view through resume then pause, leaving it paused.
	 */
	public void refreshCurlView(){
		mCurlView.onResume();
		mCurlView.onPause();
	}
	
	/**
	 * Splits the view into quarters: a tap whose press and release both fall in the left or right
	 * quarter turns the page, and the middle does nothing.
	 */
	private class Events implements CurlView.BookPageEvents {
		 
		private int lastX;
		private boolean ignoreUp = false;

		@Override
		public void goNewPage(int index) {		
			// Only reloads narration when a player exists, so with narration never started, page
			// turns stay silent.
			if(mediaPlayer != null){		
				try{
					if(mPrefs.getInt("narration", 1)==1){					
						// Reset is needed before a new data source; if no descriptor comes back
						// the player stays reset and silent.
						mediaPlayer.reset();
						AssetFileDescriptor afd = BooksUtils.getSoundPath(structure.sounds.get(index));

						if(afd!=null){
							mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength() );
							afd.close();
							// Async prepare; onPrepared starts the new page's sound.
							mediaPlayer.prepareAsync();
						}
					}
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}

		@Override
		public void startPageAnim() {
			// Narration pauses during the curl animation and restarts after it.
			if(mediaPlayer != null)
				mediaPlayer.pause();
		}

		@Override
		public void endPageAnim() {
			if(mediaPlayer != null)
				mediaPlayer.start();
		}
		
		public void onTouchDown(int x, int y) {		
			
			lastX = x;	
			
			int width = mCurlView.getWidth() / 4;
			
			// On the last page, a press in the right quarter (x >= 600 on an 800-px view) opens
			// the recommendation instead of turning.
			if(mCurlView.getCurrentIndex() == (structure.pages.size()-1) &&
	       	 	x >= (mCurlView.getWidth() - width)){
				
				doRecomend();
				
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						// After 500 ms the book rewinds to page 0 and ignoreUp makes the next
						// right-side release skip goNext once.
						ignoreUp = true;
						mCurlView.setCurrentIndex(0);						
						
						if(mediaPlayer != null)
							mediaPlayer.reset();					
					}
				}, 500L);
			}
		}
		
		public void onTouchUp(int x, int y) {		
			int width = mCurlView.getWidth() / 4;
				
			// Both press and release must be in the same zone, e.g. width 800: press 650, release
			// 700 turns forward; press 100, release 700 does nothing.
			if(lastX >= (mCurlView.getWidth() - width) &&
			   x >= (mCurlView.getWidth() - width)){
				
				if(!ignoreUp)
					mCurlView.goNext();
				else
					ignoreUp = false;
			}
			else if(lastX <= width &&
					x <= width){
				
				mCurlView.goPrevious();
			}		
			else if(lastX > width &&
					x > width &&
					lastX < (mCurlView.getWidth() - width) &&
					x < (mCurlView.getWidth() - width)){
				
				return;
			}
			
			return;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result with "close" set to 1 ends the reader; any other result re-reads the
        // narration preference.
        if(resultCode == RESULT_OK){
        	if(data.getExtras().getInt("close") == 1)
        		finish();
        }
        else{
			if(mPrefs.getInt("narration", 1)==1){
				if(mediaPlayer!=null)
					mediaPlayer.start();
				else{
					try{
						mediaPlayer = new MediaPlayer();
						// Uses the current page's sound, unlike startRead which always uses the
						// first page.
						AssetFileDescriptor afd = BooksUtils.getSoundPath(structure.sounds.get(mCurlView.getCurrentIndex()));

						mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength() );
						afd.close();
						mediaPlayer.setOnPreparedListener(this);
						mediaPlayer.prepare();
					}catch(FileNotFoundException e){
						e.printStackTrace();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}
			else{
				// Turning narration off releases the player, so later page turns skip audio until
				// it is rebuilt here.
				if(mediaPlayer!=null)
					mediaPlayer.release();
				mediaPlayer = null;
			}
        }
    }

	/**
	 * isAmazon is set false in onCreate, so this opens BookTip unless that flag is changed
	 * elsewhere.
	 */
	private void doRecomend(){
		if(MyApp.isAmazon)
			startRead();
		else{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
					getApplicationContext(),
					BookTip.class);
			startActivity(intent);
		}
	}

	/**
	 * Pixels go out to a memory-mapped temp file so the source can be recycled before the mutable
	 * copy is allocated, e.g. 800x600 ARGB_8888 maps 3200x600 = 1,920,000 bytes. The fixed file
	 * name means calls must not overlap.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn, File tempfiles) {
		try {
			// this is the file going to use temporially to save the bytes.
			// This file will not be a image, it will store the raw image data.
			File file = new File(tempfiles, "temp.tmp");

			// Open an RandomAccessFile
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Config type = imgIn.getConfig();

			// Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			MappedByteBuffer map = channel.map(MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
			imgIn.copyPixelsToBuffer(map);
			// recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			System.gc();// try to force the bytes from the imgIn to be released

			// Create a new bitmap to load the bitmap again. Probably the memory will be available. 
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer advanced the position, so it is rewound before reading back.
			map.position(0);
			// load it back from temporary 
			imgIn.copyPixelsFromBuffer(map);
			// close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temp.tmp
			file.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		return imgIn;
	}
	
	/**
	 * AdMob banner, posted only when the MoPub banner fails.
	 */
	private Runnable adMobBannerRunnable = new Runnable(){
		public void run()
		{			
			AdView mAdView = new AdView(BookReader.this);
			mAdView.setAdSize(AdSize.BANNER);
			mAdView.setAdUnitId(MyApp.adMobBanner);
			
			// The same 50dp height as the container.
			int adHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			
			mAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeightPx));
			
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().tagForChildDirectedTreatment(true).build();
			
			adContainer.addView(mAdView);
			mAdView.loadAd(adRequest);
		}
	};

	private Runnable moPubBannerRunnable = new Runnable(){
		public void run()
		{			
			moPubView = new MoPubView(BookReader.this);
			moPubView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
			
			int adHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			
			moPubView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeightPx));
			moPubView.setKeywords("m_age:10");
			
			moPubView.loadAd();
			
			moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
				
				@Override
				public void onBannerLoaded(MoPubView banner) {
				}
				
				@Override
				public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
					Log.i("Mopub", errorCode.toString());
					// Removes the failed MoPub view so the AdMob banner replaces it instead of
					// stacking beside it.
					adContainer.removeAllViews();
					uiHandler.post(adMobBannerRunnable);
				}
				
				@Override
				public void onBannerClicked(MoPubView banner) {
				}
				
				@Override
				public void onBannerExpanded(MoPubView banner) {
				}
				
				@Override
				public void onBannerCollapsed(MoPubView banner) {
				}
			});
			
			adContainer.addView(moPubView);
		}
	};
}
