/*
 * Holds a menu label and an int code named menuURL, both exposed only through getters.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;

/**
 * 新建菜单项（服务器返回）：menuLabel 为显示文字，menuURL 为要新建的类型编码
 * （活动的 systemTypeCode、审批类型等）
 */
public class CreateEventItemInfo implements Serializable {

	private String menuLabel;
	private int menuURL;

	public String getMenuLabel() {
		return menuLabel;
	}

	public int getMenuURL() {
		return menuURL;
	}
}
