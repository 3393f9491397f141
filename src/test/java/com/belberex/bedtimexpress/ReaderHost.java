/*
 * Base for the reader tests on a 1280 by 720 px landscape screen. Before each test, host() starts
 * tracking every MediaPlayer created. start() launches BookReader and idles one second, so ads
 * have failed and narration has begun. Helpers then act as the user, tapping the page view and
 * pressing the menu key. They read results back by finding the tracked player that is playing,
 * matching its data source to a clip under Sounds, and rendering the page view to sample a pixel.
 */
package com.belberex.bedtimexpress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import fi.harism.curl.CurlView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the reader started as the launcher starts it, and a user's taps and keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public abstract class ReaderHost {

	/**
	 * ARGB colours expected at a top-left pixel of pages 1 and 2.
	 */
	static final int PAGE1 = 0xFF5DADE2, PAGE2 = 0xFF58D68D;

	List<MediaPlayer> players;
	ActivityController<BookReader> controller;
	BookReader reader;
	CurlView curl;

	@Before
	public void host() {
		// The list fills as the reader creates players, so it must exist before start().
		players = Start.hostPlayers();
		// a clip is told by its place in the resource apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
	}

	void start() {
		controller = Robolectric.buildActivity(BookReader.class).setup();
		reader = controller.get();
		curl = (CurlView) view(reader, "curl");
		// One second covers the half-second narration delay and the posted ad failures.
		idle(1000);
	}

	static View view(Activity activity, String id) {
		return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	static void idle(long ms) {
		// Runs main-looper tasks that fall due within ms, advancing the clock.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	void tap(int downX, int upX) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and y = 100, so only x decides which side zone the tap starts
		// and ends in.
		curl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, 100, 0));
		curl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, upX, 100, 0));
		// The idle lets work posted by a turn, such as the new page's clip, run.
		idle(100);
	}

	void menuKey() {
		// Only the key-up is sent, and it alone opens the options screen in openOptions.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	/** The player that is playing, or null when the reader is silent. */
	MediaPlayer playing() {
		// Returns the first playing player in creation order.
		for (MediaPlayer player : players)
			if (player.isPlaying())
				return player;
		return null;
	}

	void assertPlays(String clip) throws IOException {
		AssetFileDescriptor afd = reader.getAssets().openFd("Sounds/" + clip);
		// The expected source is built the same way as the player's, so the transform from host()
		// names both by offset.
		assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				shadowOf(playing()).getDataSource());
		afd.close();
	}

	int pixel(int x, int y) {
		// Each call draws the page view afresh, so a page fetched again after a setting changes
		// shows in the next read.
		Bitmap shot = Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888);
		curl.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}
}
