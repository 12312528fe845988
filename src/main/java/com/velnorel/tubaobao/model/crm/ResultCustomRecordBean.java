/*
 * A plain holder for one result record: an entity name plus its custom fields, kept both as an
 * ordered list and as a name-keyed map.
 */
package com.velnorel.tubaobao.model.crm;

import java.util.List;
import java.util.Map;

public class ResultCustomRecordBean {
	private String entityName;
	private List<ResultCustomFieldBean> fields;
	/**
	 * Set independently of fields; nothing here keeps the list and the map in step, so callers
	 * that change one must update the other.
	 */
	private Map<String,ResultCustomFieldBean> fieldsMap;
	
	public ResultCustomRecordBean() {
		super();
	}
	public ResultCustomRecordBean(String entityName) {
		super();
		this.entityName = entityName;
	}
	
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public List<ResultCustomFieldBean> getFields() {
		return fields;
	}
	public void setFields(List<ResultCustomFieldBean> fields) {
		this.fields = fields;
	}
	public Map<String, ResultCustomFieldBean> getFieldsMap() {
		return fieldsMap;
	}
	public void setFieldsMap(Map<String, ResultCustomFieldBean> fieldsMap) {
		this.fieldsMap = fieldsMap;
	}

}
