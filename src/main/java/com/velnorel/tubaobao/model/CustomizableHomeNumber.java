/*
 * An immutable pair of a row count and a menu name, both final and set once by the constructor.
 */
package com.velnorel.tubaobao.model;

/**
 * 记录主页上某个相关列表加载完成后的行数，经EventBus发给主页以更新页签上的数量。
 * entityName 为该列表的菜单名。
 */
public class CustomizableHomeNumber {

	private final int dataNum;
	private final String entityName;

	public CustomizableHomeNumber(int dataNum, String entityName) {
		this.dataNum = dataNum;
		this.entityName = entityName;
	}

	public int getDataNum() {
		return dataNum;
	}

	public String getEntityName() {
		return entityName;
	}
}
