/*
 * Adds static helpers over CommonDialog: one shows a single-button dialog that back and outside
 * touches cannot dismiss, and the others build or show a two-button dialog.
 */
package com.velnorel.tubaobao.widget.dialog;

import android.content.Context;

import com.dialog.common.listener.ConfirmCallback;

/**
 * 确认对话框
 */
public class ConfirmDialog extends CommonDialog {

	public ConfirmDialog(Context context, String message, int textSize, String okText, ConfirmCallback okCallback,
			String cancelText, ConfirmCallback cancelCallback) {
		super(context, message, textSize, okText, okCallback, cancelText, cancelCallback);
	}

	/**
	 * 只有一个按钮、不能取消的对话框，直接显示
	 */
	public static void showSingleButtonDialog(Context context, String message, String buttonText, int textSize,
			ConfirmCallback callback) {
		// A null cancelText leaves only the positive button.
		ConfirmDialog dialog = new ConfirmDialog(context, message, textSize, buttonText, callback, null, null);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * The argument order differs from the constructor's: cancelText comes before both callbacks.
	 */
	public static ConfirmDialog createTwoButtonDialog(Context context, String message, int textSize, String okText,
			String cancelText, ConfirmCallback okCallback, ConfirmCallback cancelCallback) {
		return new ConfirmDialog(context, message, textSize, okText, okCallback, cancelText, cancelCallback);
	}

	/**
	 * 两个按钮的对话框，直接显示
	 */
	public static void show(Context context, String message, int textSize, String okText, String cancelText,
			ConfirmCallback okCallback, ConfirmCallback cancelCallback) {
		// Builds and shows in one step, so the caller gets no reference to dismiss the dialog
		// later.
		createTwoButtonDialog(context, message, textSize, okText, cancelText, okCallback, cancelCallback).show();
	}
}
