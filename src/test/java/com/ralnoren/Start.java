/*
 * Saves snapshots of the wallpaper at chosen times, for a person to look at. It first checks that
 * the launcher entry points at this wallpaper. Then it binds at phone size, scrolled to the first
 * page, and takes PNGs of the fade, the hold and the change of picture, and one after scrolling to
 * the last page.
 */
package com.ralnoren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: plays the launcher and the wallpaper host under Robolectric and saves what the
 * wallpaper draws as PNG files under target/. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent intent = shadowOf(Host.launch().get()).getNextStartedActivity();
		ComponentName component = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(LiveWallpaperService.class.getName(), component.getClassName());

		Host host = new Host();
		host.bind(Host.PHONE_WIDTH, Host.PHONE_HEIGHT);
		// It scrolls before the first frame, so every snapshot shows the first-page pan with a
		// black left edge.
		host.scroll(0, 0.25f);
		long now = 0;
		// The times land in the fade-in, in the hold, and during the change of picture at 4260.
		// The 4400 shot comes after the second picture is whole, and the 6000 shot during its
		// hold.
		for (long moment : new long[] {60, 1000, 4260, 4400, 6000}) {
			// run takes a length of time, not a moment, so only the time since the last snapshot
			// is added.
			host.run(moment - now);
			now = moment;
			save(host, "target/wallpaper-" + moment + "ms.png");
		}
		host.scroll(1, 0.25f);
		host.run(20);
		save(host, "target/wallpaper-scrolled-right.png");
		host.destroy();
	}

	private static void save(Host host, String name) throws Exception {
		// The target directory must already exist, as it does after a Maven build.
		try (OutputStream out = new FileOutputStream(name)) {
			host.surface.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + name);
	}
}
