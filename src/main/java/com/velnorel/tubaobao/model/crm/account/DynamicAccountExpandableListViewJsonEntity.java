/*
 * Adds a map from account ID to contact rows on top of the list-view result; an account ID with no
 * entry gives null from get.
 */
package com.velnorel.tubaobao.model.crm.account;

import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;

import java.util.List;
import java.util.Map;

/**
 * 客户列表查询结果：客户行（data）及各客户的联系人（contacts，键为客户id）。
 */
public class DynamicAccountExpandableListViewJsonEntity extends DynamicListViewJsonEntity {

	private Map<String, List<Map<String, String>>> contacts;

	public Map<String, List<Map<String, String>>> getContacts() {
		return contacts;
	}
}
