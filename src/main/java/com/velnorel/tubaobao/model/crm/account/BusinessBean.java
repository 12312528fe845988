/*
 * A selectable department with a getter and a setter for every field, so the picker can fill it in
 * and the selection can go to JSON and back.
 */
package com.velnorel.tubaobao.model.crm.account;

/**
 * 选部门列表中的一个部门。选择页把选中的部门以 JSON 数组（Gson）交给分享页。
 */
public class BusinessBean {

	private String businessUnitId;
	private String name;
	private String unitCode;
	private String sortKey; // 名称拼音，排序和字母索引用

	public String getBusinessUnitId() {
		return businessUnitId;
	}

	public void setBusinessUnitId(String businessUnitId) {
		this.businessUnitId = businessUnitId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnitCode() {
		return unitCode;
	}

	public void setUnitCode(String unitCode) {
		this.unitCode = unitCode;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public String toString() {
		// Shows only the ID and name; unitCode and sortKey are left out of the text.
		return "BusinessBean [businessUnitId=" + businessUnitId + ", name=" + name + "]";
	}
}
