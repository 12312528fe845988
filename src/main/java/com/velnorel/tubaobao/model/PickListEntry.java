package com.velnorel.tubaobao.model;

/**
 * 选项列表的一项（如跟进进度）：显示文本与取值
 */
public class PickListEntry {

	private String label;
	private int value;

	public String getLabel() {
		return label;
	}

	public int getValue() {
		return value;
	}
}
