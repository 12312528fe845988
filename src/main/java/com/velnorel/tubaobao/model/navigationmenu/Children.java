/*
 * Mutable bean for one navigation menu entry: a URL, name, icon, label and isSystem value, plus a
 * list of entries of the same type, so nested lists form a menu tree. Fields start null, and the
 * setters store values without checks.
 */
package com.velnorel.tubaobao.model.navigationmenu;

import java.util.List;

public class Children {
	
	/**
	 *	   {
	 *		    "menuName": "HomeNavMenu",
	 *		    "menuLabel": "首页",
	 *		    "menuIcon": "fa fa-home",
	 *		    "menuURL": "index"
	 *		 },
	 */
	
	private List<Children> children;
	private String menuURL;
	private String menuName;
	private String menuIcon;
	private String menuLabel;
	/**
	 * Kept as a String rather than a boolean; the sample object above has no isSystem key.
	 */
	private String isSystem;
	
	public void setIsSystem(String isSystem) {
		this.isSystem = isSystem;
	}
	public String getIsSystem() {
		return isSystem;
	}
	
	public void setChildren(List<Children> children) {
		this.children = children;
	}
	public List<Children> getChildren() {
		return children;
	}
	public void setMenuURL(String menuURL) {
		this.menuURL = menuURL;
	}
	public String getMenuURL() {
		return menuURL;
	}
	public void setMenuIcon(String menuIcon) {
		this.menuIcon = menuIcon;
	}
	public String getMenuIcon() {
		return menuIcon;
	}
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	public String getMenuName() {
		return menuName;
	}
	public void setMenuLabel(String menuLabel) {
		this.menuLabel = menuLabel;
	}
	public String getMenuLabel() {
		return menuLabel;
	}
	
}
