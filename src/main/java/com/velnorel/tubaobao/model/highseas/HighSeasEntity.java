/*
 * A pool's ID and name, read-only; the same type serves both list replies.
 */
package com.velnorel.tubaobao.model.highseas;

/**
 * 一个公海（客户池）：mobileAccountPool/getOwnHighSeas 与 mobileApp/getHighSea 的列表项
 */
public class HighSeasEntity {

	private String highSeaId;
	private String highSeaName;

	public String getHighSeaId() {
		return highSeaId;
	}

	public String getHighSeaName() {
		return highSeaName;
	}
}
