/*
 * Stands in for the wallpaper surface so that frames land in a bitmap the tests can read.
 */
package com.ralnoren;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wallpaper window's surface, as the host gives it to the engine: its canvas draws into a
 * bitmap, and each post is counted.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowSurfaceHolder {

	Bitmap screen;
	int posts;

	@Implementation
	protected Canvas lockCanvas() {
		// With no screen this gives null, as a surface that is not ready would.
		return screen == null ? null : new Canvas(screen);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		// The canvas is not read, because it already drew straight into screen.
		posts++;
	}
}
