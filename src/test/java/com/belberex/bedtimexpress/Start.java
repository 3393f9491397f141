package com.belberex.bedtimexpress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;

import com.belberex.bedtimexpress.core.BooksUtils;

import fi.harism.curl.CurlView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start, with Robolectric as its host: opens the launcher activity that the manifest names
 * on a landscape phone screen, lets the main looper run, prints what the reader shows and saves a
 * screenshot to target/reader.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Start {

	/** The host plays no sound: it gives every clip a length of 4 s and keeps track of the players. */
	static List<MediaPlayer> hostPlayers() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every clip lasts 4000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		// The listener is static, so each call replaces the list that earlier tests held.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	@Test
	public void start() throws Exception {
		List<MediaPlayer> players = hostPlayers();
		Context app = RuntimeEnvironment.getApplication();
		// The launcher comes from the manifest. With none, launch is null and the next line
		// throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// One second lets the ad failures post and the 500 ms narration delay pass.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		CurlView curl = (CurlView) activity.findViewById(activity.getResources().getIdentifier("curl", "id", app.getPackageName()));
		boolean playing = false;
		for (MediaPlayer player : players)
			playing |= player.isPlaying();
		System.out.println(activity.getClass().getSimpleName() + ": page " + (curl.getCurrentIndex() + 1) + " of "
				+ BooksUtils.getBookStructure().pages.size() + ", narration " + (playing ? "playing" : "silent"));

		View root = activity.getWindow().getDecorView();
		// The whole window, not only the page, goes into the screenshot.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory must exist, or this throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/reader.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
