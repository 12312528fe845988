/*
 * Bean pairing a system-level menu key and label with two separate lists: MobilePanelMenu submenus
 * and ShowMenus display entries. All four fields start null, and the setters store the references
 * as given.
 */
package com.velnorel.tubaobao.model.navigationmenu;

import com.velnorel.tubaobao.model.MobilePanelMenu;

import java.util.List;

public class SystemNavigationMenu {
	/**
	 * 系统级菜单
	 */
	private String key; 				// 系统级菜单的name
	private String label;				// 系统级菜单的label
	private List<MobilePanelMenu> panelList;	// 系统级菜单的子菜单
	/**
	 * Not filled from panelList; each list must be set on its own.
	 */
	private List<ShowMenus> showMenus;
	
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	
	public void setPanelList(List<MobilePanelMenu> panelList) {
		this.panelList = panelList;
	}

	public List<MobilePanelMenu> getPanelList() {
		return panelList;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setShowMenus(List<ShowMenus> showMenus) {
		this.showMenus = showMenus;
	}

	public List<ShowMenus> getShowMenus() {
		return showMenus;
	}
	
}
