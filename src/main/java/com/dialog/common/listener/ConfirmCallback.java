/*
 * Callback with one no-argument method, run when a dialog's confirm button is pressed.
 */
package com.dialog.common.listener;

/**
 * 对话框按钮的回调
 */
public interface ConfirmCallback {
	void onConfirm();
}
