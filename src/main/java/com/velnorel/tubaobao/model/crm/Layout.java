/*
 * Grid position as ints; for example, left 6 with width 6 fills the right half of the 12 columns.
 */
package com.velnorel.tubaobao.model.crm;

/**
 * 首页组件的位置：top为行，left为起始列，width为所占列数（共12列）
 */
public class Layout {

	private int top;
	private int left;
	private int width;

	public int getTop() {
		return top;
	}

	public int getLeft() {
		return left;
	}

	public int getWidth() {
		return width;
	}
}
