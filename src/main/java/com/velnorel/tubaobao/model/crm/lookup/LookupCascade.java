/*
 * cascade stays null unless it is set, so check it before iterating.
 */
package com.velnorel.tubaobao.model.crm.lookup;

import java.util.List;

/**
 * 级联查询（mobileApp/getCascade）的结果：与所选引用字段相关的级联项
 */
public class LookupCascade {

	private List<CascadeItem> cascade;

	public List<CascadeItem> getCascade() {
		return cascade;
	}
}
