/*
 * Holds one record as a map from field name to value. get gives null for a missing key, set
 * replaces any earlier value, and setColumns keeps the caller's map itself, so later changes to
 * either map show in both.
 */
package com.velnorel.tubaobao.model.workteam;

import java.util.HashMap;
import java.util.Map;

/**
 * 以字段名存取值的记录
 */
public class Record {

	private Map<String, Object> columns = new HashMap<String, Object>();

	public Object get(String key) {
		return columns.get(key);
	}

	public void set(String key, Object value) {
		columns.put(key, value);
	}

	public Map<String, Object> getColumns() {
		return columns;
	}

	public void setColumns(Map<String, Object> columns) {
		this.columns = columns;
	}
}
