/*
 * Turns a field value into a group label and writes it onto a header view. It is used by
 * DynamicListViewAdapter for grouping and for getPositionForSection.
 */
package com.velnorel.tubaobao.adapter;

import android.view.View;
import android.widget.TextView;

import com.velnorel.tubaobao.utils.PinyinHelper;

import java.util.Locale;

/**
 * 分组标题：日期值（yyyy-MM-dd...）按日分组，其余按拼音首字母 A–Z 分组，非字母归入“#”。
 */
public class SortLetterDrawer {

	public String getSortLetter(String value) {
		if (value == null || value.length() == 0) {
			return "#";
		}
		// A value starting with a yyyy-MM-dd shaped date groups by its first 10 characters, so
		// times after the date are ignored.
		if (value.matches("^\\d{4}-\\d{2}-\\d{2}.*")) {
			return value.substring(0, 10);
		}
		String pinyin = PinyinHelper.getInstance().getPinyin(value);
		String initial = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase(Locale.US) : "#";
		// An empty pinyin, or one starting with anything other than A to Z (such as a digit),
		// falls into "#".
		return initial.matches("[A-Z]") ? initial : "#";
	}

	/**
	 * 把分组标题写到行的标题视图上。
	 */
	public void draw(View letterView, String letter) {
		if (letterView instanceof TextView) {
			((TextView) letterView).setText(letter);
		}
	}
}
