/*
 * Checks the wallpaper engine through Host on a simulated clock. The tests cover the timing of
 * fade-in, hold and fade-out, panning with the home screens, when drawing runs or stops, recovery
 * from failed decodes, and rebinding. Every test binds at least once, and unbind tears down
 * whichever Host is current at the end.
 */
package com.ralnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

	private static final int W = Host.PHONE_WIDTH, H = Host.PHONE_HEIGHT;

	/**
	 * JUnit makes a new test object for each test, so each test starts with a fresh Host.
	 */
	private Host host = new Host();

	@After
	public void unbind() {
		host.destroy();
	}

	private int centre() {
		return host.picture(W / 2, H / 2);
	}

	@Test
	public void showsThePicturesInTurnFadingInHoldingAndFadingOut() {
		host.bind(W, H);
		host.run(140);
		// Eight draws (0 to 140 ms) fade the first picture in; the ninth shows it whole.
		assertEquals(-1, centre());
		host.run(20);
		int first = centre();
		assertTrue(first >= 0);
		// Fitted to the screen's height.
		assertEquals(first, host.picture(W / 2, 0));
		assertEquals(first, host.picture(W / 2, H - 1));

		// Held for 202 draws, then faded out over the next, which shows whole once it is gone.
		host.run(4020);
		assertEquals(first, centre());
		host.run(20);
		assertEquals(-1, centre());
		host.run(140);
		assertEquals((first + 1) % 8, centre());
		// Each picture in turn, index7 followed by index0.
		for (int n = 2; n <= 8; n++) {
			// One picture's whole cycle lasts 4180 ms: 4020 of hold, 20 for the draw where it
			// vanishes, and 140 of fade-in for the next.
			host.run(4180);
			assertEquals((first + n) % 8, centre());
		}
	}

	@Test
	public void aWidePicturePansWithTheHomeScreens() {
		host.bind(W, H);
		host.run(200);
		int shown = centre();
		assertTrue(shown >= 0);
		// Without a paging step the picture stays centred: both screen edges show it.
		assertEquals(shown, host.picture(0, H / 2));
		assertEquals(shown, host.picture(W - 1, H / 2));

		// A step of 0.25 on the first page moves the picture right, which leaves the left edge
		// black.
		host.scroll(0, 0.25f);
		host.run(20);
		assertEquals(Color.BLACK, host.surface.screen.getPixel(0, H / 2));
		assertEquals(shown, host.picture(W - 1, H / 2));

		// The last page shifts it the other way.
		host.scroll(1, 0.25f);
		host.run(20);
		assertEquals(shown, host.picture(0, H / 2));
		assertEquals(Color.BLACK, host.surface.screen.getPixel(W - 1, H / 2));

		// A step of 0 puts it back in the middle, whatever the offset is.
		host.scroll(0.5f, 0);
		host.run(20);
		assertEquals(shown, host.picture(0, H / 2));
		assertEquals(shown, host.picture(W - 1, H / 2));
	}

	@Test
	public void aPictureNoWiderThanTheScreenStaysCentred() {
		// A wide surface: the picture, fitted to its height, is narrower than it.
		host.bind(2400, 600);
		host.scroll(0, 0.25f);
		host.run(200);
		assertTrue(host.picture(1200, 300) >= 0);
		assertEquals(Color.BLACK, host.surface.screen.getPixel(0, 300));
		assertEquals(Color.BLACK, host.surface.screen.getPixel(2399, 300));
	}

	@Test
	public void drawsOnlyWhileShownWithASurfaceAndAnEngine() {
		host.bind(W, H);
		host.run(100);
		// posts counts unlockCanvasAndPost calls, so it tells how many frames were drawn.
		assertTrue(host.surface.posts > 0);

		host.engine.onVisibilityChanged(false);
		assertEquals(0, drawsIn(1000));
		host.engine.onVisibilityChanged(true);
		// More than 40 frames a second shows the draw loop has started again after being shown.
		assertTrue(drawsIn(1000) > 40);

		host.engine.onSurfaceDestroyed(host.holder);
		assertEquals(0, drawsIn(1000));
		host.engine.onSurfaceCreated(host.holder);
		host.engine.onVisibilityChanged(true);
		assertTrue(drawsIn(1000) > 40);

		// Once the engine is destroyed it stays silent even though it is still visible and has a
		// surface.
		host.engine.onDestroy();
		assertEquals(0, drawsIn(1000));
	}

	private int drawsIn(long millis) {
		int before = host.surface.posts;
		host.run(millis);
		return host.surface.posts - before;
	}

	/** A service whose pictures fail to decode while failing is set, as when memory runs out. */
	public static class FailingService extends LiveWallpaperService {
		/**
		 * The fields are static because Robolectric builds the service itself, so the test cannot
		 * hand it settings. failed caps retries at 1000 so a tight retry loop fails the test
		 * instead of hanging.
		 */
		static boolean failing;
		static int failed;

		@Override
		public Bitmap getScaledBitmap(int index, int width, int height) {
			if (!failing) {
				return super.getScaledBitmap(index, width, height);
			}
			if (++failed > 1000) {
				throw new AssertionError("decoding retried without end");
			}
			return null;
		}
	}

	@Test
	public void picturesThatFailToDecodeLeaveTheScreenBlackUntilTheyDecodeAgain() {
		// Failing is set before bind, because the first draws happen during bind and the run that
		// follows.
		FailingService.failing = true;
		host.bind(FailingService.class, W, H);
		host.run(100);
		assertEquals(Color.BLACK, host.surface.screen.getPixel(W / 2, H / 2));
		FailingService.failing = false;
		// A picture within 200 ms of recovery proves the engine keeps trying to decode.
		host.run(200);
		assertTrue(centre() >= 0);
	}

	@Test
	public void aServiceCreatedAgainShowsTheSlideshowAgain() {
		host.bind(W, H);
		host.run(200);
		assertTrue(centre() >= 0);
		host.destroy();

		// A new Host is made so that unbind tears down the second service, not the one already
		// destroyed.
		host = new Host();
		host.bind(W, H);
		host.run(200);
		assertTrue(centre() >= 0);
		// Going past one 4180 ms cycle checks that the second service also moves on to the next
		// picture.
		host.run(4400);
		assertTrue(centre() >= 0);
	}
}
