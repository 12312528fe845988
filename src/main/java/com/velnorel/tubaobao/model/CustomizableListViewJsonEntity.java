/*
 * Holds one page of a customizable list: the entity the rows belong to, the layout section used to
 * draw each row as a card, and the rows themselves as string maps.
 */
package com.velnorel.tubaobao.model;

import com.velnorel.tubaobao.layout.components.customizable.CustomizableLayoutSection;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 自定义列表（mobileApp/queryCustomizableListView）的结果：实体、列表卡片的布局section，
 * 以及记录行dataList（字段名 → 值，另有"字段-dValue"、附件的"字段-size"和审核状态字段）
 */
public class CustomizableListViewJsonEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityName;
	private String entityLabel;
	private String idFieldName;
	private boolean useAuditFlow;
	private CustomizableLayoutSection section;
	private List<Map<String, String>> dataList;

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public boolean getUseAuditFlow() {
		return useAuditFlow;
	}

	public CustomizableLayoutSection getSection() {
		return section;
	}

	public List<Map<String, String>> getDataList() {
		return dataList;
	}

	/**
	 * dataList is the only field with a setter, so callers may replace the rows while the entity,
	 * layout and audit flag keep their parsed values.
	 */
	public void setDataList(List<Map<String, String>> dataList) {
		this.dataList = dataList;
	}
}
