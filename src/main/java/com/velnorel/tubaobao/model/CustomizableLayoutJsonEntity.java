/*
 * Holds the parsed layout response as getters only: entity names, the layout, field metadata, one
 * record's field map or a list of row maps, and two feature flags.
 */
package com.velnorel.tubaobao.model;

import com.velnorel.tubaobao.layout.components.customizable.CustomizableLayout;

import java.util.List;
import java.util.Map;

/**
 * 自定义布局（mobileApp/queryCustomizableLayout、queryCustomizableEditListLayout）的结果：实体、布局、
 * 字段元数据，记录数据data（字段名 → 值，引用/选项另有"字段-value"为取值、"字段-dValue"为显示值），
 * 明细布局的dataList（每行一个同样的Map），以及实体是否启用审核流程和评论
 */
public class CustomizableLayoutJsonEntity {

	private String entityName;
	private String entityLabel;
	private String idFieldName;
	private CustomizableLayout layout;
	private List<CustomizableLayoutField> fields;
	/**
	 * Every value is a String, so numeric and boolean field values are held as text.
	 */
	private Map<String, String> data;
	private List<Map<String, String>> dataList;
	private boolean useAuditFlow;
	private boolean useComment;

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public CustomizableLayout getLayout() {
		return layout;
	}

	public List<CustomizableLayoutField> getFields() {
		return fields;
	}

	public Map<String, String> getData() {
		return data;
	}

	public List<Map<String, String>> getDataList() {
		return dataList;
	}

	/**
	 * Both flags default to false when never set.
	 */
	public boolean getUseAuditFlow() {
		return useAuditFlow;
	}

	public boolean getUseComment() {
		return useComment;
	}
}
