/*
 * Holds one picture address in a single private field.
 */
package com.velnorel.tubaobao.model;

import java.io.Serializable;

/**
 * 布局单元格里图片字段已有的一张图片的地址
 */
public class PictureUrl implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
}
