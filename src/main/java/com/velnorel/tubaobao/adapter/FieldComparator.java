package com.velnorel.tubaobao.adapter;

import com.velnorel.tubaobao.utils.PinyinHelper;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Orders rows by the pinyin of one field (A to Z); rows whose value is empty or does not start
 * with a letter (the "#" group) come last.
 */
public class FieldComparator implements Comparator<Map<String, String>> {

	private final String fieldName;
	private final boolean ascending;

	public FieldComparator(String fieldName) {
		this(fieldName, true);
	}

	// ascending为false时倒序（"#"组仍在最后）
	public FieldComparator(String fieldName, boolean ascending) {
		this.fieldName = fieldName;
		this.ascending = ascending;
	}

	@Override
	public int compare(Map<String, String> left, Map<String, String> right) {
		String l = getPinyin(left);
		String r = getPinyin(right);
		boolean lLetter = startsWithLetter(l);
		boolean rLetter = startsWithLetter(r);
		if (lLetter != rLetter) {
			return lLetter ? -1 : 1;
		}
		return ascending ? l.compareTo(r) : r.compareTo(l);
	}

	private String getPinyin(Map<String, String> row) {
		String value = row.get(fieldName);
		return value == null ? "" : PinyinHelper.getInstance().getPinyin(value).toUpperCase(Locale.US);
	}

	private static boolean startsWithLetter(String pinyin) {
		return pinyin.length() > 0 && pinyin.charAt(0) >= 'A' && pinyin.charAt(0) <= 'Z';
	}
}
