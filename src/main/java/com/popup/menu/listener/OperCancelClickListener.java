/*
 * Single-method callback that receives the clicked view when a popup menu's cancel button is
 * pressed.
 */
package com.popup.menu.listener;

import android.view.View;

/**
 * 弹出菜单的取消按钮回调
 */
public interface OperCancelClickListener {
	void OnOperCancelClick(View view);
}
