/*
 * Checks runtime permissions against the stored context and collects the ones not granted, in
 * input order.
 */
package com.velnorel.tubaobao.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// 检查运行时权限，找出尚未授予的
public class PermissionHelper {

	private final Context context;

	public PermissionHelper(Context context) {
		this.context = context;
	}

	/**
	 * Runs the full check on each call; an empty array gives false.
	 */
	public boolean hasDeniedPermissions(String[] permissions) {
		return getDeniedPermissions(permissions).length > 0;
	}

	public String[] getDeniedPermissions(String[] permissions) {
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		// An empty result is a zero-length array, never null.
		return denied.toArray(new String[0]);
	}
}
