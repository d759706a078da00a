/*
 * Drives the app's components the way Android would, so tests can read the wallpaper's output
 * pixel by pixel. bind builds the service, gives the shadowed surface holder a bitmap to act as
 * the screen, and then replays the engine callbacks. After that, scroll and run move the engine
 * forward, and picture reads back which slide a pixel shows. One Host holds one service and one
 * engine, so binding again replaces the fields, and destroy must come before a fresh Host is
 * bound.
 */
package com.ralnoren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/** The host's part, shared by Start and the tests: the launcher and the system's wallpaper host. */
class Host {

	static final int PHONE_WIDTH = 1080;
	static final int PHONE_HEIGHT = 1920;

	ServiceController<? extends LiveWallpaperService> service;
	LiveWallpaperService.WallpaperEngine engine;
	SurfaceHolder holder;
	ShadowSurfaceHolder surface;
	/** The colour at the middle of each picture, index0 to index7. */
	private final int[] colours = new int[8];

	/** Starts MainActivity as the launcher does: created, started and resumed. */
	static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Creates the service, takes its engine and calls its callbacks in the system's order. */
	void bind(int width, int height) {
		bind(LiveWallpaperService.class, width, height);
	}

	void bind(Class<? extends LiveWallpaperService> type, int width, int height) {
		service = Robolectric.buildService(type).create();
		engine = (LiveWallpaperService.WallpaperEngine) service.get().onCreateEngine();
		holder = engine.getSurfaceHolder();
		// This cast only works when ShadowSurfaceHolder is the active shadow for the holder's
		// class.
		surface = Shadow.extract(holder);
		// The screen is set before any callback runs because lockCanvas returns null while it is
		// null, and every draw before this point would be lost.
		surface.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < colours.length; i++) {
			// Reading index0 + i needs the ids of index0 to index7 to be consecutive.
			Bitmap image = BitmapFactory.decodeResource(service.get().getResources(), R.drawable.index0 + i);
			colours[i] = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		}
		// The callbacks run in the order create, surface created, size, then visible, which is the
		// order a host uses.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	/** The launcher scrolls its home screens. */
	void scroll(float xOffset, float xOffsetStep) {
		engine.onOffsetsChanged(xOffset, 0, xOffsetStep, 0, 0, 0);
	}

	/** Lets the main looper's clock run. */
	void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The index of the picture that fills the given point at full strength, or -1. */
	int picture(int x, int y) {
		int pixel = surface.screen.getPixel(x, y);
		for (int i = 0; i < colours.length; i++) {
			// Only an exact colour match counts, so a half-faded or black pixel gives -1.
			if (colours[i] == pixel) {
				return i;
			}
		}
		return -1;
	}

	/** The system unbinds: the service is destroyed and its engine detached. */
	void destroy() {
		// The service goes first, then the engine is hidden, loses its surface and is destroyed,
		// as in a real unbind.
		service.destroy();
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}
}
