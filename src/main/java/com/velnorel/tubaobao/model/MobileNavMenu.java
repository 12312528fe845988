/*
 * Built through its constructor, which sets all five fields; with no setters, an item keeps those
 * values after creation.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;

/**
 * 导航菜单项，由登录返回的 navMenu / allMenu / navMenu3.1 解析而来
 */
public class MobileNavMenu implements Serializable {

	private String menuName;
	private String menuLabel;
	private String menuURL;
	private String menuIcon;
	private boolean isSystem;

	/**
	 * The parameter names are shorter than the fields: name fills menuName, url fills menuURL and
	 * icon fills menuIcon.
	 */
	public MobileNavMenu(String name, String label, String url, String icon, boolean isSystem) {
		this.menuName = name;
		this.menuLabel = label;
		this.menuURL = url;
		this.menuIcon = icon;
		this.isSystem = isSystem;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getMenuLabel() {
		return menuLabel;
	}

	public String getMenuURL() {
		return menuURL;
	}

	public String getMenuIcon() {
		return menuIcon;
	}

	public boolean isSystem() {
		return isSystem;
	}
}
