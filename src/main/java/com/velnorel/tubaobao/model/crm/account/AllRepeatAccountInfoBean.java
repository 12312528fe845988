/*
 * Wrapper list of duplicates; data starts as an empty ArrayList, so an untouched instance yields
 * no items rather than null.
 */
package com.velnorel.tubaobao.model.crm.account;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有重复记录：每项的 rrb 是一条重复记录的字段
 */
public class AllRepeatAccountInfoBean {
	private List<RepeatAccountInfoBean> data = new ArrayList<RepeatAccountInfoBean>();

	public List<RepeatAccountInfoBean> getData() {
		return data;
	}
}
