/*
 * Collects ConfirmDialog factories under several names. Some return a dialog for the caller to
 * show, and others call ConfirmDialog's own show methods. A name does not always tell which:
 * showConfirm only builds its dialog, while showMessageDialog shows one with two buttons.
 */
package com.velnorel.tubaobao.activity.pushchat.widget.dialog;

import android.content.Context;

import com.dialog.common.listener.ConfirmCallback;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;

/**
 * 消息提示框：一个按钮的提示和两个按钮的确认，均为ConfirmDialog
 */
public class MessageDialogHelper {

	/**
	 * 一个按钮的提示框（不显示），cancelable为false时返回键不能关闭
	 */
	public static ConfirmDialog create(Context context, String message, String buttonText, int textSize,
			boolean cancelable, ConfirmCallback callback) {
		// Built with the constructor rather than a show helper, so setCancelable is applied before
		// the caller shows it.
		ConfirmDialog dialog = new ConfirmDialog(context, message, textSize, buttonText, callback, null, null);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * Forwards to create with the same arguments.
	 */
	public static ConfirmDialog createMessageDialog(Context context, String message, String buttonText,
			int textSize, boolean cancelable, ConfirmCallback callback) {
		return create(context, message, buttonText, textSize, cancelable, callback);
	}

	/**
	 * 一个按钮、不能取消的提示框，直接显示
	 */
	public static void showMessage(Context context, String message, String buttonText, int textSize,
			ConfirmCallback callback) {
		// This path never receives a cancelable flag; ConfirmDialog's own helper decides.
		ConfirmDialog.showSingleButtonDialog(context, message, buttonText, textSize, callback);
	}

	/**
	 * 两个按钮的确认框（不显示）
	 */
	public static ConfirmDialog showConfirm(Context context, String message, int textSize, String okText,
			String cancelText, ConfirmCallback okCallback, ConfirmCallback cancelCallback) {
		return ConfirmDialog.createTwoButtonDialog(context, message, textSize, okText, cancelText, okCallback,
				cancelCallback);
	}

	/**
	 * 两个按钮的确认框，直接显示
	 */
	public static void showConfirmDialog(Context context, String message, int textSize, String okText,
			String cancelText, ConfirmCallback okCallback, ConfirmCallback cancelCallback) {
		ConfirmDialog.show(context, message, textSize, okText, cancelText, okCallback, cancelCallback);
	}

	public static void showMessageDialog(Context context, String message, int textSize, String okText,
			String cancelText, ConfirmCallback okCallback, ConfirmCallback cancelCallback) {
		// Shows a two-button confirm dialog by forwarding to showConfirmDialog.
		showConfirmDialog(context, message, textSize, okText, cancelText, okCallback, cancelCallback);
	}
}
