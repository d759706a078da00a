package com.daoyoudao.adpush;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Daoyoudao ad push SDK, which no registry serves. It fetches and shows no ads;
 * it only logs each request, so that MainActivity runs.
 */
public class DydsAdPush {

	private static final DydsAdPush INSTANCE = new DydsAdPush();

	public static DydsAdPush getInstance(Context context) {
		return INSTANCE;
	}

	public void receiveMessage(int type) {
		Log.i("DydsAdPush", "receiveMessage " + type);
	}
}
