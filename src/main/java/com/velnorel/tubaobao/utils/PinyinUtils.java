/*
 * Turns names into sort keys by mapping each first-level hanzi to its pinyin initial.
 */
package com.velnorel.tubaobao.utils;

import java.util.Locale;

/**
 * 选人、选部门列表的排序键：名字的拼音首字母（由 PinyinHelper 取得）
 */
public class PinyinUtils {

	// 每个汉字换成其拼音首字母，其他字符不变；null 得 ""
	public static String toPinyin(String name) {
		if (name == null) {
			return "";
		}
		// init only creates the helper once, so calling it on every use is cheap.
		PinyinHelper.init();
		return PinyinHelper.getInstance().getPinyin(name);
	}

	// 大写的拼音首字母串，供字母索引使用
	public static String getSortKey(String name) {
		return toPinyin(name).toUpperCase(Locale.US);
	}
}
