/*
 * Instances come only from newID, because the constructor is private.
 */
package com.velnorel.tubaobao.model;

import java.util.UUID;

/**
 * 客户端生成的临时记录ID，形如"000-<类型>-<随机串>"。以"000-"开头的ID表示尚未保存到服务器的新记录
 */
public class ID {

	private final String value;

	private ID(String value) {
		this.value = value;
	}

	public static ID newID(int typeCode) {
		// The UUID's four hyphens are dropped, leaving 32 hex digits, so typeCode 2 yields
		// "000-2-" followed by those digits.
		return new ID("000-" + typeCode + "-" + UUID.randomUUID().toString().replace("-", ""));
	}

	@Override
	public String toString() {
		return value;
	}
}
