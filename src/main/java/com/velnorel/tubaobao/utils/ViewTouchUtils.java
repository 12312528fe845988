/*
 * Hit-tests a touch against a view's rectangle on screen.
 */
package com.velnorel.tubaobao.utils;

import android.view.MotionEvent;
import android.view.View;

public class ViewTouchUtils {

	// 触摸点（屏幕坐标）是否落在view的范围内
	public static boolean isInsideView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = ev.getRawX();
		float y = ev.getRawY();
		// Left and top edges count as inside, right and bottom edges do not; raw event coordinates
		// share getLocationOnScreen's screen space.
		return x >= location[0] && x < location[0] + view.getWidth()
				&& y >= location[1] && y < location[1] + view.getHeight();
	}
}
