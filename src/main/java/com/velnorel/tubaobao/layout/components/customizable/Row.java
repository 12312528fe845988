/*
 * Holds one layout row's cells; getCells may return null, which
 * CustomizableLayoutSection.obtainCells skips.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import java.io.Serializable;
import java.util.List;

/**
 * 布局中的一行：从左到右的单元格
 */
public class Row implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Cell> cells;

	public List<Cell> getCells() {
		return cells;
	}
}
