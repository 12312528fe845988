/*
 * Serializable menu entry tree: each node holds a name, label, URL, icon and isSystem string, plus
 * a list of child nodes of the same type. Nodes are filled either through the constructors or
 * through the setters. Nothing is validated, so any field may stay null.
 */
package com.velnorel.tubaobao.model.navigationmenu;

import java.io.Serializable;
import java.util.List;

public class ShowMenus implements Serializable {
	/**
	 *	   {
	 *		    "menuName": "HomeNavMenu",
	 *		    "menuLabel": "首页",
	 *		    "menuIcon": "fa fa-home"
	 *		    "menuURL": "index"
	 *		    "isSystem": "false"
	 *		 },
	 */
	
	public ShowMenus(String name, String label, String url, String icon,
			String isSystem) {
		// Parameters arrive as name, label, url, icon, isSystem and are matched to fields by name,
		// not by their order in the field list; children is left null.
		this.menuName = name;
		this.menuLabel = label;
		this.menuURL = url;
		this.isSystem = isSystem;
		this.menuIcon = icon;
	}

	public ShowMenus(String name, String label, String url, String icon,
			String isSystem, List<ShowMenus> childlist) {
		this.menuName = name;
		this.menuLabel = label;
		this.menuURL = url;
		this.menuIcon = icon;
		this.isSystem = isSystem;
		// Stores the caller's list itself, so later changes to that list show up in this node.
		this.children = childlist;

	}

	public ShowMenus() {
	}

	private String menuName;
	private String menuLabel;
	private String menuURL;
	private String isSystem;
	private String menuIcon;
	private List<ShowMenus> children;
	
	public void setIsSystem(String isSystem) {
		this.isSystem = isSystem;
	}
	public String getIsSystem() {
		return isSystem;
	}
	
	
	public void setChildren(List<ShowMenus> children) {
		this.children = children;
	}
	public List<ShowMenus> getChildren() {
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
	
	/**
	 * Prints the five scalar fields under the prefix MobileNavMenu and leaves out children, so
	 * nested nodes are not walked.
	 */
	@Override
	public String toString() {
		return "MobileNavMenu [menuName=" + menuName + ", menuLabel="
				+ menuLabel + ", menuURL=" + menuURL + ", menuIcon=" + menuIcon
				+ ", isSystem=" + isSystem + "]";
	}
	
	
}
