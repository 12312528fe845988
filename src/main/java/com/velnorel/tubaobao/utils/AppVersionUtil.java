/*
 * Reads this app's own PackageInfo for its versionCode and versionName, and gives the screen width
 * in pixels.
 */
package com.velnorel.tubaobao.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

// 本应用的版本号（versionCode，与服务器的android_build_id比较）和版本名
public class AppVersionUtil {

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// When the package lookup fails, the version code is 0 and the version name is "".
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 asks only for the basic package info, which already has both version fields.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	// 屏幕宽度（像素）
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
