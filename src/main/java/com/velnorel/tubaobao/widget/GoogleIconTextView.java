package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows one glyph of the material icon font, given by its hex code point ("E916").
 * No font file ships with the app, so the glyph is drawn in the default typeface.
 */
public class GoogleIconTextView extends TextView {

	public GoogleIconTextView(Context context) {
		super(context);
	}

	public GoogleIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIconValue(String hexCode) {
		setText(new String(Character.toChars(Integer.parseInt(hexCode, 16))));
	}
}
