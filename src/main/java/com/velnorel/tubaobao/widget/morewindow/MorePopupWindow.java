/*
 * Shows the given strings as a white, full-width list in a popup whose height follows the list.
 * Touching outside dismisses it, and because it is focusable it takes key input while shown.
 */
package com.velnorel.tubaobao.widget.morewindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * 下拉选项窗口：在锚点下方展开一列文字选项，点击选项由调用方处理（含关闭窗口）
 */
public class MorePopupWindow extends PopupWindow {

	private ListView listView;

	public MorePopupWindow(Context context, List<String> items) {
		super(context);
		listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		// Items use the platform simple_list_item_1 layout; clicks go only to the listener
		// installed through setOnItemClickListener.
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
