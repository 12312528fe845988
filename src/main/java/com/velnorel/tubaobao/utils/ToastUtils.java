/*
 * Shows toasts from a string or a string resource; every alias forwards to showToast, so all but
 * showLongToast use the short duration.
 */
package com.velnorel.tubaobao.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * show, showMessage, showToastMessage, showRes and showText differ from showToast only in
	 * name.
	 */
	public static void show(Context context, String message) {
		showToast(context, message);
	}

	public static void showMessage(Context context, String message) {
		showToast(context, message);
	}

	public static void showToastMessage(Context context, String message) {
		showToast(context, message);
	}

	public static void showRes(Context context, int resId) {
		showToast(context, resId);
	}

	public static void showText(Context context, String message) {
		showToast(context, message);
	}

	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	// 权限被拒绝时的提示
	public static void showPermissionDenied(Context context) {
		// The text is a fixed literal, not a string resource, so it does not follow the device
		// language.
		showToast(context, "权限被拒绝，请在系统设置中开启");
	}
}
