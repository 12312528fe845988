/*
 * Wraps a Map so it can be serialized; the map itself must also be serializable, such as a
 * HashMap, or writing fails.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入Intent/Bundle的Map：新建页面的初始表单数据（字段名 → 值，引用字段另有"字段-value"）
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, String> map;

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}
}
