/*
 * Per-record home page settings from the server, read-only: tabs, create menu, and several lookup
 * maps keyed by entity name or by label.
 */
package com.velnorel.tubaobao.model;

import java.util.List;
import java.util.Map;

/**
 * mobileApp/getCustomMenu 的返回：记录主页的标签页、新建菜单及关联信息。
 * showMenuCriteria 的值是带一个 %s（记录id）的查询条件模板；relateItemsMap 为 标签→实体名；
 * referenceFieldNameMap 为 实体名→指向本记录的字段名；recordMenuShowFields 为 实体名→"字段1,字段2"
 */
public class RecordCustomMenuEntity {

	private boolean deleted;
	private String entityLabel;
	private String showLabel;
	private String entityIdName;
	private String detailEntityName;
	private List<Menu> showMenu;
	private Map<String, String> showMenuCriteria;
	/**
	 * Keyed by label rather than by entity name, so turning a tab label into its entity takes a
	 * single lookup.
	 */
	private Map<String, String> relateItemsMap;
	private List<RecordMenu> recordMenu;
	/**
	 * Values are lists, so one entity can point at this record through several fields.
	 */
	private Map<String, List<String>> referenceFieldNameMap;
	/**
	 * Same shape as referenceFieldNameMap: entity name to a list of field names.
	 */
	private Map<String, List<String>> accountReferenceFieldNameMap;
	/**
	 * The field names arrive as one comma-joined string, such as "a,b", which the reader must
	 * split.
	 */
	private Map<String, String> recordMenuShowFields;

	public boolean isDeleted() {
		return deleted;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getShowLabel() {
		return showLabel;
	}

	public String getEntityIdName() {
		return entityIdName;
	}

	public String getDetailEntityName() {
		return detailEntityName;
	}

	public List<Menu> getShowMenu() {
		return showMenu;
	}

	public Map<String, String> getShowMenuCriteria() {
		return showMenuCriteria;
	}

	public Map<String, String> getRelateItemsMap() {
		return relateItemsMap;
	}

	public List<RecordMenu> getRecordMenu() {
		return recordMenu;
	}

	public Map<String, List<String>> getReferenceFieldNameMap() {
		return referenceFieldNameMap;
	}

	public Map<String, List<String>> getAccountReferenceFieldNameMap() {
		return accountReferenceFieldNameMap;
	}

	public Map<String, String> getRecordMenuShowFields() {
		return recordMenuShowFields;
	}
}
