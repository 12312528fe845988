/*
 * Pairs a list view's column definitions with its rows: fieldList describes the fields, and data
 * holds one string map per row.
 */
package com.velnorel.tubaobao.model;

import java.util.List;
import java.util.Map;

/**
 * 列表视图（queryListView）返回的字段与数据
 */
public class DynamicListViewJsonEntity {

	private List<ListViewField> fieldList;
	private List<Map<String, String>> data;

	public List<ListViewField> getFieldList() {
		return fieldList;
	}

	public List<Map<String, String>> getData() {
		return data;
	}

	public void setData(List<Map<String, String>> data) {
		this.data = data;
	}
}
