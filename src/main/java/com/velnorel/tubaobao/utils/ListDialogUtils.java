/*
 * Builds and shows a titled AlertDialog of items taken from a list, a string array or an array
 * resource, all through one private show method. Tapping an item dismisses the dialog and, when
 * listener is not null, passes it the dialog, the index and the item text. The shown dialog is
 * returned, so callers can also dismiss it themselves.
 */
package com.velnorel.tubaobao.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * 列表选择对话框：带标题的一列选项，点一项即关闭并回调其位置和文字
 */
public class ListDialogUtils {

	public interface ListDialogItemListener {
		void onItemSelected(DialogInterface dialog, int which, CharSequence text);
	}

	public static AlertDialog showListDialog(Context context, String title, List<String> items,
			ListDialogItemListener listener) {
		// toArray with an array of the list's size fills that array, turning List<String> into the
		// CharSequence[] that setItems takes.
		return show(context, title, items.toArray(new CharSequence[items.size()]), listener);
	}

	public static AlertDialog showListDialog(Context context, int titleRes, String[] items,
			ListDialogItemListener listener) {
		return show(context, context.getString(titleRes), items, listener);
	}

	// 选项取自字符串数组资源
	public static AlertDialog showListDialog(Context context, int titleRes, int arrayRes,
			ListDialogItemListener listener) {
		return show(context, context.getString(titleRes), context.getResources().getTextArray(arrayRes), listener);
	}

	private static AlertDialog show(Context context, String title, final CharSequence[] items,
			final ListDialogItemListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the listener is called, so the listener
						// gets a dialog that is already closing.
						dialog.dismiss();
						if (listener != null) {
							listener.onItemSelected(dialog, which, items[which]);
						}
					}
				}).create();
		dialog.show();
		return dialog;
	}
}
