/*
 * A home panel's id and name, exposed through getters only and serializable.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;

/**
 * 首页面板，系统导航 panelList 中的一项
 */
public class MobilePanelMenu implements Serializable {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
