/*
 * Lists duplicate records and lets the user toggle selection by tapping rows. getView rebuilds
 * each row's label/value lines in the iteration order of titles and restores the checkbox from
 * selectedIds. The click listener updates selectedIds and reports a copy to the callback.
 * Selection is tracked by record id, not position, so it survives view recycling.
 */
package com.velnorel.tubaobao.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 重复记录列表：每行按 title 的顺序显示"显示名 值"，点一行勾选或取消，选中记录的 idKey 值
 * 按勾选顺序回调给页面
 */
public class AllRepeatCustomInfoAdapter extends BaseAdapter {

	public interface RepeatEntityCallback {
		void onSelectedIdsChanged(List<String> ids);
	}

	private Context context;
	private Map<String, String> titles;
	private List<Map<String, String>> records;
	private String idKey;
	private RepeatEntityCallback callback;
	/**
	 * Keeps ids in the order they were tapped.
	 */
	private List<String> selectedIds = new ArrayList<String>();

	public AllRepeatCustomInfoAdapter(Context context, Map<String, String> titles,
			List<Map<String, String>> records, String idKey, RepeatEntityCallback callback) {
		this.context = context;
		this.titles = titles;
		this.records = records;
		this.idKey = idKey;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.repeat_custom_info_list_item, parent, false);
		}
		final String id = records.get(position).get(idKey);
		LinearLayout fieldsLayout = (LinearLayout) convertView.findViewById(R.id.repeat_custom_info_list_item_fields);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.repeat_custom_info_list_item_check);
		// 复用的行先清掉原来的字段
		fieldsLayout.removeAllViews();
		// Keys of titles are field names and their values are display labels. Each record's value
		// for a key fills the value cell.
		for (String fieldName : titles.keySet()) {
			View fieldView = LayoutInflater.from(context).inflate(
					R.layout.multi_update_record_list_item_checkbox_text_build_layout, fieldsLayout, false);
			((TextView) fieldView.findViewById(R.id.multi_update_record_list_item_checkbox_text_label_tv))
					.setText(titles.get(fieldName));
			((TextView) fieldView.findViewById(R.id.multi_update_record_list_item_checkbox_text_value_tv))
					.setText(records.get(position).get(fieldName));
			fieldsLayout.addView(fieldView);
		}
		// Resets the check state on recycled rows, which may still show another record's state.
		checkBox.setChecked(selectedIds.contains(id));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap toggles selection. A record without an idKey value is never added, so
				// its checkbox stays unchecked.
				if (selectedIds.contains(id)) {
					selectedIds.remove(id);
				} else if (id != null) {
					selectedIds.add(id);
				}
				checkBox.setChecked(selectedIds.contains(id));
				// The callback gets a copy, so the page cannot change the adapter's selection
				// through it.
				callback.onSelectedIdsChanged(new ArrayList<String>(selectedIds));
			}
		});
		return convertView;
	}
}
