/*
 * Mirrors a nested JSON shape in which each attribute is wrapped in an object with a value key, so
 * a name is read through getFieldsMap().getName().getValue(), and any link in that chain is null
 * when it was not set.
 */
package com.velnorel.tubaobao.model.crm;

/**
 * 可指派的部门（tbbAssignBizunit 回复的 bizList 的一项）：
 * {"fieldsMap":{"name":{"value":"销售部"},"businessUnitId":{"value":"..."}}}
 */
public class BizList {

	private FieldsMap fieldsMap;

	public FieldsMap getFieldsMap() {
		return fieldsMap;
	}

	public static class FieldsMap {

		private FieldValue name;
		private FieldValue businessUnitId;

		public FieldValue getName() {
			return name;
		}

		public FieldValue getBusinessUnitId() {
			return businessUnitId;
		}
	}

	public static class FieldValue {

		private String value;

		public String getValue() {
			return value;
		}
	}
}
