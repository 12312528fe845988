/*
 * An AutoCompleteTextView that clears its text when a release lands in the right drawable's band,
 * unless that response is turned off. It can also be switched between focusable typing and
 * non-focusable use.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * 引用字段的搜索框（可带自动完成）。右侧图标（drawableRight）被点中时清空内容，可关闭；
 * 设为总可点击时，输入框在触摸时取得焦点、可直接输入，而不只是当作按钮用。
 */
public class SearchEditText extends AutoCompleteTextView {

	private boolean allDrawableTouchedResponse = true;

	public SearchEditText(Context context) {
		super(context);
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 为false时点右侧图标与点输入框其他位置一样，不清空内容
	 */
	public void setAllDrawableTouchedResponse(boolean response) {
		this.allDrawableTouchedResponse = response;
	}

	/**
	 * 为true时输入框可获得焦点并输入文字
	 */
	public void setAlwaysClick(boolean alwaysClick) {
		setFocusable(alwaysClick);
		setFocusableInTouchMode(alwaysClick);
		setCursorVisible(alwaysClick);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The band is between width minus total right padding and width minus plain right padding;
		// a handled release returns true, so the base view never sees it.
		if (allDrawableTouchedResponse && event.getAction() == MotionEvent.ACTION_UP
				&& getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()
				&& event.getX() < getWidth() - getPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
