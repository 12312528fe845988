/*
 * A Switch with the two standard view constructors plus setSwitchMinHeight, which only passes the
 * pixel height to View.setMinHeight.
 */
package com.velnorel.tubaobao.layout.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 布尔字段的开关
 */
public class FlatSwitch extends Switch {

	public FlatSwitch(Context context) {
		super(context);
	}

	public FlatSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 开关的最小高度（像素） */
	public void setSwitchMinHeight(int height) {
		setMinHeight(height);
	}
}
