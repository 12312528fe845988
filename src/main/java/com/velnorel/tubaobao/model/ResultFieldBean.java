/*
 * A name-value pair whose value is an Object, so it can hold any type.
 */
package com.velnorel.tubaobao.model;

/**
 * 记录的一个字段：字段名与值（ResultRecordBean 的元素）
 */
public class ResultFieldBean {
	private String fieldName;
	private Object value;

	/**
	 * The empty constructor leaves both fields null.
	 */
	public ResultFieldBean() {
	}

	public ResultFieldBean(String fieldName, Object value) {
		this.fieldName = fieldName;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getValue() {
		return value;
	}
}
