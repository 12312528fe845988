/*
 * Describes one field of a lookup row through getters only; to find a row's ID and label, scan its
 * fields for the one with isEntityPrimaryKey and the one with isShowField.
 */
package com.velnorel.tubaobao.model.crm.lookup;

/**
 * 引用选择列表中一行记录的一个字段。isEntityPrimaryKey：值为记录ID；isShowField：值为记录的显示名；
 * isRefField：字段本身是引用，fieldValue为显示名，idValue为被引用记录的ID
 */
public class LookupListItemField {

	private String fieldName;
	private String fieldValue;
	private String idValue;
	private boolean isEntityPrimaryKey;
	private boolean isShowField;
	private boolean isRefField;

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public String getIdValue() {
		return idValue;
	}

	public boolean getIsEntityPrimaryKey() {
		return isEntityPrimaryKey;
	}

	public boolean getIsShowField() {
		return isShowField;
	}

	public boolean getIsRefField() {
		return isRefField;
	}
}
