/*
 * Converts dp to pixels with the screen density, rounding to the nearest pixel.
 */
package com.velnorel.tubaobao.utils;

import android.content.Context;

/**
 * dp与像素的换算（按屏幕密度，四舍五入）
 */
public class DensityUtils {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive results, so 3 dp at density 1.5 gives 4.5 +
		// 0.5, which is 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int dpToPx(Context context, float dpValue) {
		return dip2px(context, dpValue);
	}
}
