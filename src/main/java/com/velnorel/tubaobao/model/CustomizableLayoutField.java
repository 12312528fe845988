/*
 * Holds one field's metadata with getters for every field. Setters exist only for the display
 * label, the field type and the list entries, so a caller can adjust a copy made by clone before
 * use.
 */
package com.velnorel.tubaobao.model;

import com.velnorel.tubaobao.layout.components.customizable.Option;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 实体字段的元数据：类型（Text、TextArea、Number、percent、Money、Multi、PickList、DatePicker、Bool、
 * Lookup、referencelist、Picture、Location、attachment、phone等）、显示名、默认值，选项和引用设置。
 * fieldMapping：选择引用记录后，把被引用记录的字段（键）回填到本实体的字段（值）
 */
public class CustomizableLayoutField implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String entityName;
	private String fieldName;
	private String fieldType;
	private String displayLabel;
	private String defaultValue;
	private String dateType;
	private String lookupEntity;
	private String lookupShowFields;
	private List<PickListEntry> listEntries;
	private List<Option> optionItems;
	/**
	 * Null unless set; the map is shared with any clone.
	 */
	private Map<String, String> fieldMapping;
	private boolean autoLocation;
	private boolean readable;
	private boolean compute;

	public String getEntityName() {
		return entityName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDateType() {
		return dateType;
	}

	public String getLookupEntity() {
		return lookupEntity;
	}

	public String getLookupShowFields() {
		return lookupShowFields;
	}

	public List<PickListEntry> getListEntries() {
		return listEntries;
	}

	public void setListEntries(List<PickListEntry> listEntries) {
		this.listEntries = listEntries;
	}

	public List<Option> getOptionItems() {
		return optionItems;
	}

	public Map<String, String> getFieldMapping() {
		return fieldMapping;
	}

	public boolean getAutoLocation() {
		return autoLocation;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isCompute() {
		return compute;
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	// 浅拷贝：改副本的显示名不影响原字段
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field references, so the copy and the original share the same
		// listEntries, optionItems and fieldMapping objects. setListEntries on the copy replaces
		// only its own reference, but changing the contents of a shared list or map shows in both.
		// The class implements Cloneable, so this call does not throw.
		return super.clone();
	}
}
