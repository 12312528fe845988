/*
 * An immutable value whose four fields are set once in the constructor and read through getters.
 * There are no setters, so changing the checked state means building a new item.
 */
package com.velnorel.tubaobao.widget.morewindow;

/**
 * 新建菜单（更多窗口）的一项：tag 为点击时回传给监听的视图标签，label 为显示文字，icon 为
 * 图标字体的十六进制码点（如 "E916"），checked 的项显示为已选中
 */
public class MoreWindowItem {

	private boolean checked;
	private String tag;
	private String label;
	private String icon;

	public MoreWindowItem(boolean checked, String tag, String label, String icon) {
		this.checked = checked;
		this.tag = tag;
		this.label = label;
		this.icon = icon;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getTag() {
		return tag;
	}

	public String getLabel() {
		return label;
	}

	public String getIcon() {
		return icon;
	}
}
