/*
 * A row is just its field list; flags on each field pick out the ID and the name.
 */
package com.velnorel.tubaobao.model.crm.lookup;

import java.util.List;

/**
 * 引用选择列表（mobileApp/lookupShowListSearch）的一行记录：它的各个字段
 */
public class LookupListItem {

	private List<LookupListItemField> fields;

	public List<LookupListItemField> getFields() {
		return fields;
	}
}
