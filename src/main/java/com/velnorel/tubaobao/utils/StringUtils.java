package com.velnorel.tubaobao.utils;

import com.velnorel.tubaobao.adapter.FieldComparator;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {

	/**
	 * 判断String是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		boolean isEmpty = false;
		if (str == null || str.trim().equals("")) {
			isEmpty = true;
		}
		return isEmpty;
	}

	/**
	 * findInvalidXMLCharacter
	 * 
	 * @param string
	 * @return returns true if any character in the string is not a valid xml
	 *         character
	 */
	public static boolean containsValidChar(String string) {
		int len$ = string.length();

		for (int i$ = 0; i$ < len$; ++i$) {
			char c = string.charAt(i$);
			if (!isValidXmlChar(c))
				return true;

		}

		return false;
	}

	/**
	 * @return returns true if the character is a valid xml character
	 */
	public static boolean isValidXmlChar(char c) {
		return (c == 0x9) || (c == 0xA) || (c == 0xD)
				|| (c >= 0x20) && (c <= '\uD7FF') || (c >= '\uE000')
				&& (c <= '\uFFFD') || (c >= 0x10000) && (c <= 0x10FFFF);
	}

	public static String stripEdges(String s, String strip) {
		String trim = s;
		if (trim.startsWith(strip)) {
			trim = trim.substring(strip.length());
		}
		if (trim.endsWith(strip)) {
			trim = trim.substring(0, trim.length() - strip.length());
		}
		return trim;
	}

	/**
	 * Parses out the parameters of the given URL. Does not decode the parameters
	 * 
	 * @param absoluteUrlString
	 *            the absolute URL string
	 * @return the parsed parameters; can be empty, but not null
	 */
	public static Map<String, String> parseUrlParams(String absoluteUrlString) {
		Map<String, String> urlParameters = new HashMap<String, String>();

		String queryString = extractQuery(absoluteUrlString);

		if (queryString != null) {
			// Split parameters beginning just after the questionMark
			String[] allParametersList = queryString.split("[&]");

			// keys and values should be separated with equal sign
			for (String singleParameter : allParametersList) {
				String[] keyValue = singleParameter.split("[=]");
				if (keyValue.length > 1) {
					urlParameters.put(keyValue[0], keyValue[1]);
				} else {
					if (!"".equals(keyValue[0])) {
						// We might have empty key or value signaled with equal
						// sign - "model=&error=1"
						urlParameters.put(keyValue[0], "");
					}
				}
			}
		}

		return urlParameters;
	}

	/**
	 * Extract the query string from an url
	 * 
	 * @param absoluteUrlString
	 *            The url to extract query from
	 * @return The query string(everything after the questionmark part) or null
	 *         when no query part was found.
	 */
	private static String extractQuery(String absoluteUrlString) {
		String absoluteUrl = absoluteUrlString.trim();
		String query = null;

		// Split the absolute URL by the 'Question mark'.(First token is URL
		// before '?' and second is query itself divided by '&'
		String questionMark = "[?]";
		String[] parts = absoluteUrl.split(questionMark);
		if (absoluteUrl.length() > 1 && parts.length > 1 && parts[1] != null) {
			query = parts[1];
		}

		return query;
	}

	/**
	 * 
	 * 这个方法只是将Map<String, String>中
	 * menulablekey对应的首字母排好了序，又将以“#”开头的亿分类放在了list末尾。
	 * 
	 * @param requestList
	 * @param menulablekey
	 */
	public static void sortEntityData(DynamicListViewJsonEntity requestList,
                                      String menulablekey) {
		sortWithHashLast(requestList.getData(), menulablekey);
	}

	/*
	 * 数据按照menuLableKey首字母排好了序，有些数据首字母开头可能为数字或者特殊字符的，这里我们统一全部
	 * 归类放到最后面
	 */
	public static void sortWithHashLast(List<Map<String, String>> list,
                                        String menulablekey) {
		Collections.sort(list, new FieldComparator(menulablekey));
		int count = list.size();
		for (int i = 0; i < count; i++) {
			if ("#".equals(StringUtils.getInitial(list.get(i).get(menulablekey)))) {
				Map<String, String> removedEntity = list.get(i);
				list.remove(i);
				list.add(list.size(), removedEntity);
				i--;
				count--;
			}
		}
	}

	/**
	 * @param name 汉字字符串
	 * @return 汉语拼音首字母
	 */
	private static String getInitial(String name) {
		if (name == null || StringUtils.isEmpty(name)) {
			return "#";
		}

		String pinyin = PinyinHelper.getInstance().getPinyin(name);
		String initial = pinyin.substring(0, 1).toUpperCase();
		if (initial.matches("[A-Z]")) {
			return initial;
		} else {
			return "#";
		}
	}
}
