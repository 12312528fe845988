package com.velnorel.tubaobao.model.crm;

/**
 * 实体的一个字段（ResultCustomRecordBean 的列表与映射中的元素）
 */
public class ResultCustomFieldBean {
}
