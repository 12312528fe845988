/*
 * Groups layout rows under an optional title with two string flags; obtainCells flattens the rows
 * into one cell list for the form.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 布局中的一个分组。title为空时不显示分组头；isSpread为"true"时分组初始为收起状态；
 * isShowFieldName为"true"时列表卡片显示字段名
 */
public class CustomizableLayoutSection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String isSpread;
	private String isShowFieldName;
	private List<Row> rows;

	public String getTitle() {
		return title;
	}

	public String getIsSpread() {
		return isSpread;
	}

	public String getIsShowFieldName() {
		return isShowFieldName;
	}

	public List<Row> getRows() {
		return rows;
	}

	/**
	 * 按行、行内从左到右的顺序取出所有单元格，表单逐个显示它们
	 */
	public List<Cell> obtainCells() {
		List<Cell> cells = new ArrayList<Cell>();
		// A null rows list or a row with null cells is skipped, so the result is empty rather than
		// null; each call returns a new list.
		if (rows != null) {
			for (Row row : rows) {
				if (row.getCells() != null) {
					cells.addAll(row.getCells());
				}
			}
		}
		return cells;
	}
}
