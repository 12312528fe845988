/*
 * Both methods hand every argument, in the same order, to ConfirmDialog.createTwoButtonDialog and
 * return that dialog unchanged. They differ only in name, so either can be called.
 */
package com.velnorel.tubaobao.activity.pushchat.widget.dialog;

import android.content.Context;

import com.dialog.common.listener.ConfirmCallback;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;

/**
 * 两个按钮的确认框（不显示，由调用方show）
 */
public class DialogFactory {

	public static ConfirmDialog createConfirmDialog(Context context, String message, int textSize, String okText,
			String cancelText, ConfirmCallback okCallback, ConfirmCallback cancelCallback) {
		return ConfirmDialog.createTwoButtonDialog(context, message, textSize, okText, cancelText, okCallback,
				cancelCallback);
	}

	/**
	 * Forwards to createConfirmDialog.
	 */
	public static ConfirmDialog create(Context context, String message, int textSize, String okText,
			String cancelText, ConfirmCallback okCallback, ConfirmCallback cancelCallback) {
		return createConfirmDialog(context, message, textSize, okText, cancelText, okCallback, cancelCallback);
	}
}
