/*
 * Carries field-mapping results that can nest: details is a list of rows, and each row is itself a
 * list of this same type, so one result can bring whole detail rows along with it.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 字段映射的一项结果：把引用记录的值回填到目标字段destName（destValue为取值，destLabel为显示文本，
 * 普通字段没有destLabel）。details为要带出的明细行，每行是一组映射结果
 */
public class MappingDataJsonEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String destName;
	private String destValue;
	private String destLabel;
	private ArrayList<ArrayList<MappingDataJsonEntity>> details;

	public String getDestName() {
		return destName;
	}

	public String getDestValue() {
		return destValue;
	}

	public String getDestLabel() {
		return destLabel;
	}

	public ArrayList<ArrayList<MappingDataJsonEntity>> getDetails() {
		return details;
	}
}
