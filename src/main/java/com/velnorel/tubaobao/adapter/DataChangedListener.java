/*
 * The callback carries the changed control's layout id.
 */
package com.velnorel.tubaobao.adapter;

/**
 * 数值控件的值改变后的回调，参数为控件所在行（或部分）的布局ID
 */
public interface DataChangedListener {
	void onDataChanged(int layoutId);
}
