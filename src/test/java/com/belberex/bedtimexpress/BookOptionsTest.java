/*
 * Drives the options screen from a running reader. The menu key starts BookOptions for a result,
 * and the test builds that screen from the captured intent. Its toggles are checked against the
 * shared "options" preferences and against what the reader's page view draws. The results handed
 * back to the reader decide whether narration resumes, stays off, or the reader closes. Every test
 * calls start() first, because openOptions needs the reader, its controller and its page view from
 * ReaderHost.
 */
package com.belberex.bedtimexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class BookOptionsTest extends ReaderHost {

	/** Opens the options screen from the reader with the menu key, as the user does. */
	BookOptions openOptions() {
		menuKey();
		// The menu key silences narration before the options screen opens.
		assertNull(playing());
		// getNextStartedActivityForResult pops the recorded start, so each call of openOptions
		// needs its own menu key.
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(BookOptions.class.getName(), intent.getComponent().getClassName());
		// The reader is paused, as it would be once another screen covers it, before the options
		// screen is built from the same intent.
		controller.pause();
		return Robolectric.buildActivity(BookOptions.class, intent).setup().get();
	}

	@Test
	public void optionsToggleAndStoreSubtitlesAndNarration() {
		start();
		// The bottom band differs from the page colour while subtitles are on; it is kept to
		// compare with once subtitles come back.
		int band = pixel(10, curl.getHeight() - 5);
		assertNotEquals(PAGE1, band);
		BookOptions options = openOptions();
		ImageView base = (ImageView) view(options, "base");
		// At 360dp and xhdpi the screen is 720 px high. The base fills that height and its width
		// keeps a 400:700 ratio: 400 * 720 / 700 = 411 in integer maths.
		assertEquals(720, base.getLayoutParams().height);
		assertEquals(400 * 720 / 700, base.getLayoutParams().width);
		ImageView subtitles = (ImageView) view(options, "subtitles");
		ImageView narration = (ImageView) view(options, "narration");
		assertNotNull(subtitles.getDrawable());
		assertNotNull(narration.getDrawable());

		SharedPreferences prefs = options.getSharedPreferences("options", 0);
		// Each click flips the setting, stores 0 or 1, and clears or restores the icon. The paused
		// reader's page is fetched again, so the next pixel read already shows the change.
		subtitles.performClick();
		assertEquals(0, prefs.getInt("subtitles", 1));
		assertNull(subtitles.getDrawable());
		assertEquals(PAGE1, pixel(10, curl.getHeight() - 5));
		subtitles.performClick();
		assertEquals(band, pixel(10, curl.getHeight() - 5));
		narration.performClick();
		assertEquals(0, prefs.getInt("narration", 1));
		assertNull(narration.getDrawable());
		// back only finishes the screen; how the reader answers the result is checked in the last
		// test.
		view(options, "back").performClick();
		assertTrue(options.isFinishing());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void tabletsGetTheIpadArt() {
		start();
		assertEquals("ipad", MyApp.PLATFORM);
		ImageView base = (ImageView) view(openOptions(), "base");
		// At 800dp and mdpi the screen is 800 px high, so the base is 800 high and 520 * 800 / 910
		// = 457 wide.
		assertEquals(800, base.getLayoutParams().height);
		assertEquals(520 * 800 / 910, base.getLayoutParams().width);
	}

	@Test
	public void returningFromOptionsResumesRebuildsDropsOrCloses() throws Exception {
		start();
		menuKey();
		// The same request intent is reused for every result below; only the result code and
		// extras change.
		Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
		shadowOf(reader).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertPlays("page1.ogg");

		SharedPreferences prefs = reader.getSharedPreferences("options", 0);
		// With narration stored as off before the next cancel, the page turn that follows stays
		// silent.
		prefs.edit().putInt("narration", 0).commit();
		menuKey();
		shadowOf(reader).receiveResult(request, Activity.RESULT_CANCELED, null);
		controller.pause().resume();
		tap(curl.getWidth() - 10, curl.getWidth() - 10);
		assertNull(playing());

		// Turning it back on and cancelling again restarts narration on the current page, which is
		// page 2 after the tap.
		prefs.edit().putInt("narration", 1).commit();
		shadowOf(reader).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle(0);
		assertPlays("page2.ogg");

		// RESULT_OK with a close extra of 1 ends the reader.
		shadowOf(reader).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("close", 1));
		assertTrue(reader.isFinishing());
	}
}
