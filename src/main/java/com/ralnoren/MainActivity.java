/*
 * Opens the system live wallpaper screen and then closes itself. When
 * SdkVersion.isNotLowerThan(JELLY_BEAN) holds, it names LiveWallpaperService as the component to
 * preview. Otherwise it opens the general chooser and shows a prompt toast several times. It also
 * calls the ad push and analytics libraries. The finish in onPause removes the activity once the
 * wallpaper screen covers it.
 */
package com.ralnoren;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.daoyoudao.adpush.DydsAdPush;
import com.livewallpaper.utils.SdkVersion;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = new Intent();
		if(SdkVersion.isNotLowerThan(Build.VERSION_CODES.JELLY_BEAN)) {
			ComponentName cn = new ComponentName(getPackageName(), LiveWallpaperService.class.getName());
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		} else {
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			createToast();
			execToast();
		}
		// Both branches end here, so the wallpaper screen opens on every release.
		startActivity(intent);

		pushAD();
	}
	
	// 推送广告
	private void pushAD(){
		DydsAdPush.getInstance(this).receiveMessage(2);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
        // Finishing here means leaving the wallpaper screen does not return to this empty
        // full-screen activity.
        finish();
	}
	
	/**
	 * Five showings in all: createToast shows once, and execToast schedules four more, each 3 s
	 * after the last, as the count drops 4, 3, 2, 1 and stops at 0.
	 */
	private int mToastCount = 5;
	private Toast mToast;
	public void createToast() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View layout = inflater.inflate(R.layout.prompt, null,false);  
  		mToast = new Toast(this);  
  		mToast.setView(layout);  
  		// Centred vertically on the right edge, each showing lasts Toast.LENGTH_LONG.
  		mToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
  		mToast.setDuration(Toast.LENGTH_LONG);
  		showToast();
	}
	
	public void showToast() {
		mToast.show();
	}
	
	private void execToast() {
		mToastCount--;
		if(mToastCount > 0) {
			// A new Timer is made for each showing, so each one runs a single task.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer has done its one task; cancelling it ends its thread.
					timer.cancel();
					showToast();
					execToast();
				}
			}, 3000);
		}
	}
	
}
