/*
 * Tracks one mask menu view in a static field; it counts as showing only while it is attached to a
 * parent, and hiding always drops the reference.
 */
package com.velnorel.tubaobao.layout.components;

import android.view.View;
import android.view.ViewGroup;

/**
 * 遮罩浮动菜单：同一时间只有一个，盖在页面容器上
 */
public class MaskFloatMenuBuilder {

	private static View menuView;

	public static boolean menuIsShowing() {
		return menuView != null && menuView.getParent() != null;
	}

	// 从容器中移除正在显示的遮罩菜单
	public static void hideMaskFloatMenu(ViewGroup container) {
		if (menuView != null && menuView.getParent() == container) {
			container.removeView(menuView);
		}
		menuView = null;
	}
}
