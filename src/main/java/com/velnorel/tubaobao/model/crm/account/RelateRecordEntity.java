/*
 * A candidate for linking, held as three strings readable only through getters.
 */
package com.velnorel.tubaobao.model.crm.account;

/**
 * 可关联的记录（getRelateRecordList的一项）：记录ID、所属实体的显示名、内容
 */
public class RelateRecordEntity {

	private String id;
	private String entityLabel;
	private String content;

	public String getId() {
		return id;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getContent() {
		return content;
	}
}
