/*
 * Only forwards to RoundedImageView's constructor, so it draws the same circular clip.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形图片（同 RoundedImageView）
 */
public class MyRoundImageView extends RoundedImageView {

	public MyRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
