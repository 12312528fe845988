/*
 * Holds the reply about one linked record, exposed only through getters: whether it still exists,
 * which entity it belongs to (by name in entity and by the prefix of entityId), and the account
 * and contact it sits under.
 */
package com.velnorel.tubaobao.model;

/**
 * mobileApp/getRelateRecordInfo 的回复：一条记录所关联的记录是否还在，及其实体、编号和所属客户/联系人。
 * entityId 的前缀区分实体：002- 客户，003- 联系人，004- 活动，011- 审批，027- 用户。
 */
public class RelateRecordInfo {

	private boolean hasRecord;
	private String entityId;
	private String entity; // 实体名
	private String accountId;
	private String accountName;
	private String contactName;
	private String systemType;

	public boolean getHasRecord() {
		return hasRecord;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getEntity() {
		return entity;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getContactName() {
		return contactName;
	}

	public String getSystemType() {
		return systemType;
	}
}
