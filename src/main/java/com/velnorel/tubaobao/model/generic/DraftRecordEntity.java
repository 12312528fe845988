/*
 * A saved draft, read-only: its identity and labels, a time, the main form still as JSON text, and
 * detail rows already split into string maps.
 */
package com.velnorel.tubaobao.model.generic;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 一条草稿记录：草稿ID、实体名（entityName）、实体名称、记录名、修改时间，主记录数据和明细行
 */
public class DraftRecordEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String draftId;
	private String entityName;
	private String entityLabel;
	private String recordName;
	/**
	 * The time is kept as text, to be shown or parsed by the caller.
	 */
	private String modifiedOn;
	private DraftRecordData mainData;
	/**
	 * Detail rows are already maps, unlike mainData, whose form is still a JSON string.
	 */
	private List<Map<String, String>> detailData;

	public String getDraftId() {
		return draftId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getRecordName() {
		return recordName;
	}

	public String getModifiedOn() {
		return modifiedOn;
	}

	public DraftRecordData getMainData() {
		return mainData;
	}

	public List<Map<String, String>> getDetailData() {
		return detailData;
	}
}
