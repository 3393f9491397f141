/*
 * Checks the reader activity as a user meets it: the layout on a 1280 by 720 px landscape phone,
 * the loading overlay online and offline, and the banner fallback. It also covers narration timing
 * and release, side-tap page turns, the jump to BookTip after the last page, the structure parser
 * on a book missing an array, and device detection. Ads never load here. Every interstitial and
 * banner load fails on a later main-looper task, so many tests idle the looper before asserting.
 */
package com.belberex.bedtimexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.belberex.bedtimexpress.core.BooksUtils;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

public class BookReaderTest extends ReaderHost {

	@Test
	public void startShowsPageOneWithItsSubtitles() {
		start();
		// 826 + 2 * 227 = 1280, the screen width in px; the page view takes 620 of the 720 px
		// height.
		assertEquals(620, curl.getLayoutParams().height);
		assertEquals(826, curl.getLayoutParams().width);
		assertEquals(227, view(reader, "right").getLayoutParams().width);
		assertEquals("iphone4", MyApp.PLATFORM);
		assertEquals(0, curl.getCurrentIndex());
		assertEquals(PAGE1, pixel(10, 10));
		assertNotEquals(PAGE1, pixel(10, curl.getHeight() - 5));
	}

	@Test
	public void onlineTheLoadingOverlayWaitsForTheInterstitials() {
		// The reader is only created, not started or resumed, so the first posted task can be run
		// by hand.
		reader = Robolectric.buildActivity(BookReader.class).create().get();
		View loading = view(reader, "loadingLayout");
		shadowOf(Looper.getMainLooper()).runOneTask();
		// After one task the overlay still waits for the interstitial results.
		assertEquals(View.VISIBLE, loading.getVisibility());
		// idle(0) runs the posted load failures, which drop the overlay; narration still waits its
		// half second.
		idle(0);
		assertEquals(View.GONE, loading.getVisibility());
		assertNull(playing());
		idle(500);
		assertTrue(playing() != null);
	}

	@Test
	public void offlineReadingStartsAtOnce() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the reader does not wait for ads, so the overlay is gone after
		// the first task.
		shadowOf(cm).setActiveNetworkInfo(null);
		reader = Robolectric.buildActivity(BookReader.class).create().get();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.GONE, view(reader, "loadingLayout").getVisibility());
		idle(500);
		assertTrue(playing() != null);
	}

	@Test
	public void aFailedBannerGivesWayToAnAdMobBanner() {
		start();
		FrameLayout strip = (FrameLayout) view(reader, "adContainer");
		// Once start has idled, the first banner's posted failure has already left an AdView as
		// the strip's only child.
		assertEquals(1, strip.getChildCount());
		assertTrue(strip.getChildAt(0) instanceof AdView);
		BookTip tip = Robolectric.buildActivity(BookTip.class).setup().get();
		// BookTip's banner fails the same way once its posted task runs.
		idle(0);
		strip = (FrameLayout) view(tip, "adContainer");
		assertEquals(1, strip.getChildCount());
		assertTrue(strip.getChildAt(0) instanceof AdView);
	}

	@Test
	public void narrationStartsAfterHalfASecondFollowsPauseAndIsReleasedAtTheEnd() throws Exception {
		controller = Robolectric.buildActivity(BookReader.class).setup();
		reader = controller.get();
		// 400 ms is too early; 100 ms more reaches the 500 ms delay.
		idle(400);
		assertNull(playing());
		idle(100);
		assertPlays("page1.ogg");
		// Pausing stops the clip, and resuming starts the same page's clip again.
		controller.pause();
		assertNull(playing());
		controller.resume();
		assertPlays("page1.ogg");
		MediaPlayer player = playing();
		// Destroying the reader releases its player, which moves the shadow to END.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void sideTapsTurnPagesAndEachPlaysItsClip() throws Exception {
		start();
		int width = curl.getWidth();
		// tap(down, up) presses and lifts at those x positions with y fixed; both near the right
		// edge turn forward.
		tap(width - 10, width - 10);
		assertEquals(1, curl.getCurrentIndex());
		assertEquals(PAGE2, pixel(10, 10));
		assertPlays("page2.ogg");
		// Both near the left edge turn back.
		tap(10, 10);
		assertEquals(0, curl.getCurrentIndex());
		assertPlays("page1.ogg");
		tap(width - 10, width - 10);
		tap(width - 10, width - 10);
		assertEquals(2, curl.getCurrentIndex());
		// The third page plays no clip.
		assertNull(playing());
	}

	@Test
	public void tapsThatEndOutsideTheirSideZoneTurnNothing() {
		start();
		int width = curl.getWidth();
		// A tap in the middle leaves the page alone, and so do taps that start at an edge but lift
		// in the middle.
		tap(width / 2, width / 2);
		tap(width - 10, width / 2);
		tap(10, width / 2);
		assertEquals(0, curl.getCurrentIndex());
	}

	@Test
	public void theLastPageOpensTheRecommendationAndRewinds() {
		start();
		int width = curl.getWidth();
		tap(width - 10, width - 10);
		tap(width - 10, width - 10);
		// On index 2 the third tap has no page to turn to, so the reader starts BookTip instead;
		// half a second later it rewinds to page 1.
		tap(width - 10, width - 10);
		assertEquals(BookTip.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		idle(500);
		assertEquals(0, curl.getCurrentIndex());
		assertEquals(PAGE1, pixel(10, 10));
	}

	@Test
	public void aBookWithoutOneOfItsArraysHasNoStructure() throws Exception {
		File apk = File.createTempFile("book", ".apk");
		// A minimal apk whose book.json has images and subtitles arrays and no others.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/book.json"));
		zip.write("{\"images\": [\"page1.png\"], \"subtitles\": [\"page1.png\"]}".getBytes());
		zip.close();
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// getBookStructure reads the assets of MyApp.bookReader, so an anonymous reader hands it
		// the minimal apk.
		MyApp.bookReader = new BookReader() {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		// The parser answers null rather than a partial structure.
		assertNull(BooksUtils.getBookStructure());
	}

	@Test
	public void kindleFireIsAnAmazonKindleOrKfModel() {
		// isKindleFire needs both the manufacturer set first and a model of either of the first
		// two forms. The third model fails, and so does the second model under another
		// manufacturer.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("Kindle Fire");
		assertTrue(MyApp.isKindleFire());
		ShadowBuild.setModel("KFTHWI");
		assertTrue(MyApp.isKindleFire());
		ShadowBuild.setModel("Echo Show");
		assertFalse(MyApp.isKindleFire());
		ShadowBuild.setManufacturer("Other");
		ShadowBuild.setModel("KFTHWI");
		assertFalse(MyApp.isKindleFire());
	}
}
