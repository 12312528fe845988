/*
 * The form data is stored as one JSON string, so callers must parse entityData into a map
 * themselves.
 */
package com.velnorel.tubaobao.model.generic;

import java.io.Serializable;

/**
 * 草稿的主记录：entityData为表单数据的JSON文本（字段名 → 值）
 */
public class DraftRecordData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityData;

	public String getEntityData() {
		return entityData;
	}
}
