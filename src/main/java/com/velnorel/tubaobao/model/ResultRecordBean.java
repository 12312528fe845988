/*
 * The ordered field list of one record.
 */
package com.velnorel.tubaobao.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条记录的字段列表（JSON：{"fields":[{"fieldName":..,"value":..}]}）
 */
public class ResultRecordBean {
	/**
	 * Starts as an empty list, not null; getFields returns this list itself, so any change to it
	 * shows in the record.
	 */
	private List<ResultFieldBean> fields = new ArrayList<ResultFieldBean>();

	public List<ResultFieldBean> getFields() {
		return fields;
	}
}
