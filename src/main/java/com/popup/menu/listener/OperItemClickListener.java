/*
 * Single-method callback that forwards a popup menu item click with the standard AdapterView click
 * arguments.
 */
package com.popup.menu.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * 弹出菜单的选项点击回调：position 为所点选项在菜单列表中的位置
 */
public interface OperItemClickListener {
	void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
