/*
 * One candidate as an ID and a display name, both read-only.
 */
package com.velnorel.tubaobao.model.crm.lookup;

/**
 * 级联回填的候选记录：ID与显示名
 */
public class CascadeResultItem {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
