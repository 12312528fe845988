/*
 * A TextView that always reports itself as focused, so behaviour TextView ties to focus, such as
 * marquee scrolling, runs without the view actually holding focus.
 */
package com.velnorel.tubaobao.activity.crm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * @Description: 走马灯
 * @FileName: MarqueeTextView.java
 *
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context) {
		super(context);
	}

	/**
	 * Returns true whatever the real focus state is.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

}
