/*
 * Immutable: a row count and its tab type, both final and set once in the constructor.
 */
package com.velnorel.tubaobao.model;

/**
 * 客户/联系人主页的固定页签的行数，经EventBus发出。type：1 活动，3 联系人，4 附件。
 */
public class HomeEventNumber {

	private final int dataNum;
	private final int type;

	public HomeEventNumber(int dataNum, int type) {
		this.dataNum = dataNum;
		this.type = type;
	}

	public int getDataNum() {
		return dataNum;
	}

	public int getType() {
		return type;
	}
}
