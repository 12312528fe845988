/*
 * One create-menu entry; the constructor sets id, label, parent ID and the group flag, so
 * eventTypeCode keeps its default of 0 for entries built that way.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;

/**
 * 记录主页"新建"菜单的一项（mobileApp/getCustomMenu 的 recordMenu 项）。parentId 为 "fresh"（活动）
 * 或 "korrelat"（关联记录），parent 为 true 的项只是分组标题；eventTypeCode 为活动类型
 */
public class RecordMenu implements Serializable {

	private String menuId;
	private String menuLabel;
	private String parentId;
	private boolean parent;
	/**
	 * An int, so an unset value reads as 0 rather than null.
	 */
	private int eventTypeCode;

	public RecordMenu(String menuId, String menuLabel, String parentId, boolean parent) {
		this.menuId = menuId;
		this.menuLabel = menuLabel;
		this.parentId = parentId;
		this.parent = parent;
	}

	public String getMenuId() {
		return menuId;
	}

	public String getMenuLabel() {
		return menuLabel;
	}

	public String getParentId() {
		return parentId;
	}

	public boolean isParent() {
		return parent;
	}

	public int getEventTypeCode() {
		return eventTypeCode;
	}
}
