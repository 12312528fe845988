/*
 * Keeps a clear icon in the right compound-drawable slot only while the text is non-empty,
 * refreshing it on every text change. A release inside that icon's horizontal band empties the
 * field.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框（搜索框）：有内容时右侧显示清除图标，点击即清空。
 * 图标取布局中的 drawableRight，未设置时用系统的清除图标。
 */
public class ClearEditText extends EditText {

	private Drawable clearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Index 2 is the right drawable, so a drawableRight from the layout is captured as the
		// clear icon before updateClearIcon can remove it.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(
					android.R.drawable.ic_menu_close_clear_cancel);
		}
		// The icon is a square 1.5 times the text size; 14px text gives 21×21.
		int size = (int) (getTextSize() * 1.5f);
		clearDrawable.setBounds(0, 0, size, size);
		updateClearIcon();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void updateClearIcon() {
		Drawable[] drawables = getCompoundDrawables();
		// Left, top and bottom drawables are kept as they are; only the right slot toggles.
		setCompoundDrawables(drawables[0], drawables[1],
				length() > 0 ? clearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The band runs from width minus total right padding (which includes the icon) to width
		// minus plain right padding; with width 300, padding 10, a 21px icon and no drawable
		// padding, x must be between 269 and 290.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()
				&& event.getX() < getWidth() - getPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
