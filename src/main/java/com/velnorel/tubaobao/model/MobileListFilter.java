/*
 * Holds a saved scene's display name and its criteria text as received, readable through getters
 * only.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;

/**
 * 列表的一个已保存场景（mobileApp/queryMobileListFilter）：名称和查询条件
 */
public class MobileListFilter implements Serializable {

	private String name;
	private String criteria;

	public String getName() {
		return name;
	}

	public String getCriteria() {
		return criteria;
	}
}
