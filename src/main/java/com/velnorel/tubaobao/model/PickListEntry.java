/*
 * One option of a pick list as Gson reads it; value is an int, so a non-numeric value in the JSON
 * makes parsing fail.
 */
package com.velnorel.tubaobao.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 选项列表的一项（如跟进进度）：显示文本与取值
 */
public class PickListEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	// the 工序撤回 screen renames the keys to _label/_value before parsing
	@SerializedName(value = "label", alternate = "_label")
	private String label;
	/**
	 * If both "value" and "_value" are present, Gson keeps the last one it processes.
	 */
	@SerializedName(value = "value", alternate = "_value")
	private int value;
	// 新建时默认选中的一项
	private boolean isDefault;

	public String getLabel() {
		return label;
	}

	public int getValue() {
		return value;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
