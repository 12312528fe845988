/*
 * Holds attachment rows as string maps with no setter, so data keeps its parsed value, and a key
 * absent from a row reads as null.
 */
package com.velnorel.tubaobao.model;

import java.util.List;
import java.util.Map;

/**
 * 附件列表查询（mobileApp/queryListView，entityName=Attachment）的结果：
 * data的每一项有attachmentFileName、attachmentFileUrl、attachmentFileSize
 */
public class DetailEditAttachInfoEntity {

	private List<Map<String, String>> data;

	public List<Map<String, String>> getData() {
		return data;
	}
}
