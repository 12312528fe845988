/*
 * Duplicate records arranged for display as a table.
 */
package com.velnorel.tubaobao.model.crm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 重复的记录：title 为 字段名 -> 显示名（按显示顺序），data 的每项是一条记录（字段名 -> 值，另有 recordId）
 */
public class AllRepeatCustomInfoBean {
	/**
	 * LinkedHashMap keeps insertion order, so iterating title yields the columns in the order they
	 * were put in.
	 */
	private Map<String, String> title = new LinkedHashMap<String, String>();
	/**
	 * Starts as an empty list rather than null.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	public Map<String, String> getTitle() {
		return title;
	}

	public List<Map<String, String>> getData() {
		return data;
	}
}
