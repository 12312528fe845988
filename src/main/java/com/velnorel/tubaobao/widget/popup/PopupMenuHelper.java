package com.velnorel.tubaobao.widget.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.popup.menu.listener.OperItemClickListener;

import java.util.ArrayList;

/**
 * 选项菜单：在锚点所在的窗口上弹出一列文字选项（可带标题），点一项即关闭并回调其位置
 */
public class PopupMenuHelper {

	public static void show(Context context, View anchor, ArrayList<String> items, String title,
			OperItemClickListener listener) {
		showWithSelection(context, anchor, items, title, null, listener);
	}

	/**
	 * 同show，文字等于selected的选项显示为已选中（selected为null时不带选中标记）
	 */
	public static void showWithSelection(Context context, View anchor, ArrayList<String> items, String title,
			String selected, final OperItemClickListener listener) {
		ListView listView = new ListView(context);
		listView.setAdapter(new ArrayAdapter<String>(context, selected == null ? android.R.layout.simple_list_item_1
				: android.R.layout.simple_list_item_single_choice, items));
		if (selected != null) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			int index = items.indexOf(selected);
			if (index >= 0) {
				listView.setItemChecked(index, true);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(listView);
		if (title != null) {
			builder.setTitle(title);
		}
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (listener != null) {
					listener.onOperItemClick(parent, view, position, id);
				}
			}
		});
		dialog.show();
	}
}
