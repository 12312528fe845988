/*
 * Plain holder of a tab's name and label with no setters, so both keep the values read from the
 * reply.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;

/**
 * 记录主页的一个标签页菜单（mobileApp/getCustomMenu 的 showMenu 项）：menuName 为实体名或 "info"（详情页）
 */
public class Menu implements Serializable {

	private String menuName;
	private String menuLabel;

	public String getMenuName() {
		return menuName;
	}

	public String getMenuLabel() {
		return menuLabel;
	}
}
