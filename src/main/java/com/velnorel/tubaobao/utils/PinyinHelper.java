package com.velnorel.tubaobao.utils;

import java.nio.charset.Charset;

/**
 * Pinyin initials for sorting and grouping names. The first-level hanzi of GB2312 (0xB0A1 to
 * 0xD7F9) are ordered by pinyin, so the block a character's GB2312 code falls in gives its
 * initial. Other characters (ASCII, second-level hanzi, symbols) pass through as they are.
 */
public class PinyinHelper {

	private static final Charset GB2312 = Charset.forName("GB2312");
	// 各声母区块在GB2312一级汉字中的起始编码
	private static final int[] BLOCK_STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2,
			0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
			0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1 };
	private static final String INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ";
	private static final int LEVEL1_END = 0xD7F9;

	private static PinyinHelper instance;

	public static void init() {
		if (instance == null) {
			instance = new PinyinHelper();
		}
	}

	public static PinyinHelper getInstance() {
		return instance;
	}

	// 每个汉字换成其拼音首字母（大写）
	public String getPinyin(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			sb.append(getInitial(text.charAt(i)));
		}
		return sb.toString();
	}

	private char getInitial(char c) {
		if (c < 128) {
			return c;
		}
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		if (bytes.length != 2) {
			return c;
		}
		int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		if (code < BLOCK_STARTS[0] || code > LEVEL1_END) {
			return c;
		}
		int i = BLOCK_STARTS.length - 1;
		while (code < BLOCK_STARTS[i]) {
			i--;
		}
		return INITIALS.charAt(i);
	}
}
