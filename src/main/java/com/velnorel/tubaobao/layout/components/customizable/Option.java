/*
 * Holds one selectable option's label, read through its only getter.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import java.io.Serializable;

/**
 * 多选字段（Multi）的一个可选项
 */
public class Option implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;

	public String getLabel() {
		return label;
	}
}
