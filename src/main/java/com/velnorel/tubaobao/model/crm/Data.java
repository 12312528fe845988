/*
 * Pairs what a component shows with where it sits; both parts are read-only.
 */
package com.velnorel.tubaobao.model.crm;

/**
 * 首页面板中的一个组件：内容及其在12列网格中的位置
 */
public class Data {

	private Content content;
	private Layout layout;

	public Content getContent() {
		return content;
	}

	public Layout getLayout() {
		return layout;
	}
}
