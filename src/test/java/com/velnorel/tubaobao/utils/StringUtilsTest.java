/*
 * Checks, under Robolectric with a plain Application, that StringUtils.sortWithHashLast orders
 * rows by the initial of their "name" value, with the digit-led and empty names placed after all
 * lettered ones.
 */
package com.velnorel.tubaobao.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsTest {

	/**
	 * Builds a one-entry row under "name", the same key the test passes to the sort.
	 */
	private static Map<String, String> row(String name) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		return map;
	}

	@Test
	public void sortsByInitialWithHashGroupLast() {
		PinyinHelper.init();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String name : new String[] { "张三", "1号店", "", "李四", "Bob", "安娜" }) {
			list.add(row(name));
		}
		StringUtils.sortWithHashLast(list, "name");

		List<String> names = new ArrayList<String>();
		for (Map<String, String> m : list) {
			names.add(m.get("name"));
		}
		// The expected order follows the initials A, B, L, Z: 安娜, Bob, 李四, 张三.
		assertEquals("安娜", names.get(0));
		assertEquals("Bob", names.get(1));
		assertEquals("李四", names.get(2));
		assertEquals("张三", names.get(3));
		// both "#" entries (a digit and an empty name), even side by side, end up last
		assertEquals(2, names.subList(4, 6).size());
		// Only membership is checked, so the test accepts either order within the trailing pair.
		assertEquals(true, names.subList(4, 6).contains("1号店") && names.subList(4, 6).contains(""));
	}
}
