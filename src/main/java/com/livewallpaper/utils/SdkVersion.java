/*
 * Compares the running device's API level with a given minimum level.
 */
package com.livewallpaper.utils;

import android.os.Build;

public class SdkVersion {

	/**
	 * 当前系统版本不低于指定版本时返回true
	 */
	public static boolean isNotLowerThan(int version) {
		return Build.VERSION.SDK_INT >= version;
	}
}
