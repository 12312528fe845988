/*
 * Starts activities and sets a pending transition after a start or a finish. Every method ends in
 * overridePendingTransition with the same system fade_in/fade_out pair, so opening and going back
 * look alike. The alias methods only forward.
 */
package com.velnorel.tubaobao.utils;

import android.app.Activity;
import android.content.Intent;

// 界面切换动画：打开和返回都用淡入淡出
public class ActivityTransitionUtils {

	public static void startActivityWithAnimation(Activity activity, Class<?> target) {
		activity.startActivity(new Intent(activity, target));
		applyEnterAnimation(activity);
	}

	public static void applyEnterAnimation(Activity activity) {
		// overridePendingTransition applies to the activity switch that was just requested, so it
		// must come right after startActivity or finish.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static void applyEnterTransition(Activity activity) {
		applyEnterAnimation(activity);
	}

	// 在finish()之后调用
	public static void applyBackTransition(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static void applyExitTransition(Activity activity) {
		applyBackTransition(activity);
	}

	// 以intent（补上目标界面）打开target，带打开动画
	public static void startActivityWithTransition(Intent intent, Activity activity, Class<?> target) {
		// setClass replaces any component already in the intent and keeps its extras and data.
		intent.setClass(activity, target);
		activity.startActivity(intent);
		applyEnterAnimation(activity);
	}
}
