/*
 * A list column's field name and readable flag, both exposed through getters only.
 */
package com.velnorel.tubaobao.model;

/**
 * 列表视图的一个字段
 */
public class ListViewField {

	private String fieldName;
	private boolean readable;

	public String getFieldName() {
		return fieldName;
	}

	public boolean isReadable() {
		return readable;
	}
}
