/*
 * Holds one layout cell as read-only getters over serializable fields. The fields say which field
 * of which entity the form shows and how: type, precision, rows, required flag, permissions and
 * picture options.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import com.velnorel.tubaobao.model.PictureUrl;

import java.io.Serializable;
import java.util.List;

/**
 * 布局中的一个单元格：显示实体entity的字段name。type为单元格类型（date、datetime、picklist、picture、
 * attachment、location、textarea等）；length为日期精度（1=年 … 3=年月日 … 6=到秒）；rows为多行文本的行数；
 * req非空表示必填；defaultValue可为"$NOW$"（当前时间）
 */
public class Cell implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entity;
	private String name;
	private String label;
	private String type;
	/**
	 * Stays 0 when not set; DatePickerComponent treats any length outside 1 to 6 as unset and
	 * falls back on the field's dateType.
	 */
	private int length;
	private int rows;
	private String defaultValue;
	/**
	 * Kept as a String; no getter here turns it into a boolean.
	 */
	private String req;
	private boolean canCreate;
	private boolean canUpdate;
	private boolean compute;
	private boolean readable;
	private boolean allowPhotograph;
	private boolean allowUpload;
	private boolean autoLocation;
	/**
	 * Null unless set; getPictures returns this same list, so edits made through it change the
	 * cell.
	 */
	private List<PictureUrl> pictures;

	public String getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getRows() {
		return rows;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getReq() {
		return req;
	}

	public boolean isCanCreate() {
		return canCreate;
	}

	public boolean isCanUpdate() {
		return canUpdate;
	}

	public boolean isCompute() {
		return compute;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isAllowPhotograph() {
		return allowPhotograph;
	}

	public boolean isAllowUpload() {
		return allowUpload;
	}

	public boolean isAutoLocation() {
		return autoLocation;
	}

	public List<PictureUrl> getPictures() {
		return pictures;
	}
}
