/*
 * Checks MainActivity's part as a launcher entry. It must open the system preview of this
 * wallpaper, or the chooser on old platforms with a repeating prompt toast. It must also send one
 * request through the ad push helper and report analytics resume and pause. The manifest must
 * expose the launcher activity and one wallpaper service that the system can parse.
 */
package com.ralnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Records the analytics session calls. */
	@Implements(MobclickAgent.class)
	public static class ShadowMobclickAgent {
		/**
		 * The list is static because the shadowed methods are static, and it records calls in
		 * order.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected static void onResume(Context context) {
			calls.add("onResume");
		}

		@Implementation
		protected static void onPause(Context context) {
			calls.add("onPause");
		}
	}

	@Test
	@Config(shadows = ShadowMobclickAgent.class)
	public void opensThePreviewOfThisWallpaperAndFinishesOncePaused() {
		ActivityController<MainActivity> controller = Host.launch();
		// This reads the intent the activity started during setup.
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();

		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName("com.ralnoren", "com.ralnoren.LiveWallpaperService"),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// The DydsAdPush helper logs under this tag, so a non-empty log shows the activity made
		// its request.
		assertFalse(ShadowLog.getLogsForTag("DydsAdPush").isEmpty());
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(controller.get().isFinishing());
		assertEquals(Arrays.asList("onResume"), ShadowMobclickAgent.calls);

		controller.pause();
		assertEquals(Arrays.asList("onResume", "onPause"), ShadowMobclickAgent.calls);
		// Pausing finishes the activity, so returning from the preview does not leave it open.
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void beforeJellyBeanOpensTheChooserAndShowsThePromptFiveTimes() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// This sets API level 15, below Jelly Bean's 16, so the activity takes its older branch.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
		try {
			long start = System.currentTimeMillis();
			MainActivity activity = Host.launch().get();
			assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
			assertEquals(1, ShadowToast.shownToastCount());
			View prompt = ShadowToast.getLatestToast().getView();
			assertNotNull(prompt.findViewById(R.id.prompt_image));
			assertEquals(activity.getString(R.string.prompt_text), ((TextView) prompt.findViewById(R.id.prompt_text)).getText().toString());

			// This polls with real sleeps, up to 20 s, because the repeated prompt is timed by the
			// wall clock, not the looper.
			while (ShadowToast.shownToastCount() < 5 && System.currentTimeMillis() < start + 20000) {
				Thread.sleep(50);
			}
			assertEquals(5, ShadowToast.shownToastCount());
			// Five toasts mean four gaps, each of at least 3000 ms.
			assertTrue(System.currentTimeMillis() - start >= 4 * 3000);
			// After another 3.5 s, more than one gap, there is still no sixth toast, which shows
			// the prompt stops at five.
			Thread.sleep(3500);
			assertEquals(5, ShadowToast.shownToastCount());
		} finally {
			// The real level is restored so later tests in the run do not see 15.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void theSystemFindsTheLauncherEntryAndTheWallpaper() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ralnoren");
		assertEquals(MainActivity.class.getName(), pm.queryIntentActivities(launcher, 0).get(0).activityInfo.name);

		// GET_META_DATA is needed because WallpaperInfo reads the wallpaper description from the
		// service's meta-data.
		List<ResolveInfo> services = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, services.get(0).serviceInfo.permission);
		// This constructor parses that description and throws if it is missing or malformed.
		WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(), services.get(0));
		assertEquals(LiveWallpaperService.class.getName(), info.getServiceName());
		assertNotNull(info.loadThumbnail(pm));
	}
}
