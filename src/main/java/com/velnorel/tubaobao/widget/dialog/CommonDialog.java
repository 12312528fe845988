/*
 * Builds an AlertDialog with a message, a positive button and, when cancelText is not null, a
 * negative button; each button calls its ConfirmCallback if one was given. The message size is
 * applied in onStart, in sp.
 */
package com.velnorel.tubaobao.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.TextView;

import com.dialog.common.listener.ConfirmCallback;

/**
 * 提示对话框：一段消息，一个或两个按钮
 */
public class CommonDialog extends AlertDialog {

	private final int textSize;

	public CommonDialog(Context context, String message, int textSize, String okText, final ConfirmCallback okCallback,
			String cancelText, final ConfirmCallback cancelCallback) {
		super(context);
		this.textSize = textSize;
		setMessage(message);
		setButton(BUTTON_POSITIVE, okText, callbackListener(okCallback));
		if (cancelText != null) {
			setButton(BUTTON_NEGATIVE, cancelText, callbackListener(cancelCallback));
		}
	}

	private static DialogInterface.OnClickListener callbackListener(final ConfirmCallback callback) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.onConfirm();
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The message view is looked up after super.onStart, when the dialog's content is already
		// in place; if it is not found, the default size stays.
		TextView messageView = (TextView) findViewById(android.R.id.message);
		if (messageView != null) {
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
	}
}
