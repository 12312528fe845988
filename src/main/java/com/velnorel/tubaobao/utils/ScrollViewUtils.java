/*
 * Any scroll offset above zero keeps the gesture inside the scroll view.
 */
package com.velnorel.tubaobao.utils;

import android.widget.ScrollView;

public class ScrollViewUtils {

	// 滚动到顶部时，外层的下拉布局才接管手势
	public static boolean shouldIntercept(ScrollView scrollView) {
		return scrollView.getScrollY() == 0;
	}
}
