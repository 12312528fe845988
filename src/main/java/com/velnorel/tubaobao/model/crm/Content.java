/*
 * One home component's content; type decides which other fields carry data, and the rest stay at
 * their defaults, null or false.
 */
package com.velnorel.tubaobao.model.crm;

import com.velnorel.tubaobao.model.CreateEventItemInfo;

import java.util.List;

/**
 * 首页组件的内容。type：SPECIAL（key区分日历、公告、扫码等）、NUMBER（计数，按filterSql打开列表）、
 * MODULE（打开实体）、QUICK（新建，privilege为能否新建，menu为事件类新建菜单）、CHART（specificType为TABLE时是明细表）
 */
public class Content {

	private String type;
	private String key;
	private String specificType;
	private String componentId;
	private String name;
	private String icon;
	private String entityName;
	private String filterSql;
	/**
	 * A boolean, so an absent value reads as false, which means no right to create.
	 */
	private boolean privilege;
	private List<CreateEventItemInfo> menu;

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getSpecificType() {
		return specificType;
	}

	public String getComponentId() {
		return componentId;
	}

	public String getName() {
		return name;
	}

	/**
	 * name, entityName and filterSql are the only fields with setters, so a component can be
	 * relabelled or pointed at another list in place.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFilterSql() {
		return filterSql;
	}

	public void setFilterSql(String filterSql) {
		this.filterSql = filterSql;
	}

	public boolean getPrivilege() {
		return privilege;
	}

	public List<CreateEventItemInfo> getMenu() {
		return menu;
	}
}
