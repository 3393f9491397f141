/*
 * Opens the recommendation screen over a paused reader and checks its web view: the page it loads,
 * and the spinner that follows page start and finish. Store links go out as an ACTION_VIEW intent
 * while its own pages stay in the view. Back finishes the screen, and narration of page 1 starts
 * half a second later.
 */
package com.belberex.bedtimexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BookTipTest extends ReaderHost {

	@Test
	public void recommendationLoadsItsPageAndBackRestartsReading() throws Exception {
		start();
		// The reader is paused as if covered, so nothing plays until the recommendation is left.
		controller.pause();
		BookTip tip = Robolectric.buildActivity(BookTip.class).setup().get();
		idle(200);
		WebView web = (WebView) view(tip, "webview");
		String url = "http://localhost:8080/recommend?app=com.belberex.bedtimexpress_640.0";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		View spinner = view(tip, "view_loading");
		client.onPageStarted(web, url, null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		client.onPageFinished(web, url);
		assertEquals(View.GONE, spinner.getVisibility());

		// true means the web view skips the link and it is sent out as a view intent instead.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=book"));
		Intent market = shadowOf(tip).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=book", market.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(web, url));

		assertNull(playing());
		view(tip, "preview_back").performClick();
		assertTrue(tip.isFinishing());
		// Half a second after back, reading resumes from page 1 with its clip.
		idle(500);
		assertPlays("page1.ogg");
	}
}
