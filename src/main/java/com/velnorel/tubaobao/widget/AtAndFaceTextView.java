/*
 * Turns the text into a spannable through EmojiManager, then colours every occurrence of "@name"
 * for each name listed in sharingAt, and sets the result as the view's text.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;

/**
 * 显示带表情与@提及的正文：sharingAt 为被@的人名（逗号分隔），正文中的“@人名”以蓝色显示。
 */
public class AtAndFaceTextView extends TextView {

	private static final int AT_COLOR = Color.rgb(0x33, 0x99, 0xFF);

	public AtAndFaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContent(String text, String sharingAt) {
		SpannableString content = EmojiManager.getInstance().toSpannable(getContext(), text);
		if (sharingAt != null) {
			String source = content.toString();
			// Names may be split by an ASCII or a full-width comma and are trimmed; a blank name
			// leaves just "@" (length 1) and is skipped, so "Ann, ,Bo" colours only "@Ann" and
			// "@Bo".
			for (String name : sharingAt.split("[,，]")) {
				String at = "@" + name.trim();
				if (at.length() == 1) {
					continue;
				}
				// Positions come from the spannable's own text, so they line up with its spans;
				// each next search starts after the whole previous match.
				for (int i = source.indexOf(at); i >= 0; i = source.indexOf(at, i + at.length())) {
					content.setSpan(new ForegroundColorSpan(AT_COLOR), i, i + at.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		setText(content);
	}
}
