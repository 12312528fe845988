/*
 * Returns a new drawable on each call; the three-argument overload passes 24 to the four-argument
 * one, which sizes a ShapeDrawable in pixels.
 */
package com.velnorel.tubaobao.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * 按名称取 Material 图标。没有图标字体时，以所给颜色和大小的实心圆点作占位图。
 */
public class MaterialIcon {

	// 默认大小 24dp
	public static Drawable getDrawable(Context context, String iconName, int color) {
		return getDrawable(context, iconName, color, 24);
	}

	public static Drawable getDrawable(Context context, String iconName, int color, int sizeDp) {
		// Converts dp to pixels by screen density, and the cast truncates: 24dp at density 2.0
		// gives 48, and 25dp at 1.5 gives 37.5, which becomes 37.
		int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		drawable.getPaint().setColor(color);
		drawable.setIntrinsicWidth(size);
		drawable.setIntrinsicHeight(size);
		return drawable;
	}
}
