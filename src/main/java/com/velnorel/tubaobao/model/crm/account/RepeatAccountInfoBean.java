/*
 * Wraps one duplicate's fields; getRrb().getFields().get(0) is its ID, so an empty list has no ID
 * to read.
 */
package com.velnorel.tubaobao.model.crm.account;

import com.velnorel.tubaobao.model.ResultRecordBean;

/**
 * 一条重复记录（rrb：记录的字段，第一项为记录ID）
 */
public class RepeatAccountInfoBean {
	private ResultRecordBean rrb;

	public ResultRecordBean getRrb() {
		return rrb;
	}
}
