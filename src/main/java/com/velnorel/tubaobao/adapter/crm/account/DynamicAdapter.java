/*
 * Shows lookup search results, one row per item, built from the item's fields. The show field
 * becomes the title, and every other non-key field with a non-empty value is joined into a detail
 * line. The caller's list is kept as is, not copied, so the caller must notify the adapter after
 * changing it.
 */
package com.velnorel.tubaobao.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItemField;

import java.util.List;

/**
 * 引用查找列表：每行的标题为显示字段的值，其下为其余非主键字段的值（以" | "分隔）。
 * 列表即调用方的list，调用方改动后通知刷新
 */
public class DynamicAdapter extends BaseAdapter {

	private Context context;
	private List<LookupListItem> items;

	public DynamicAdapter(Context context, List<LookupListItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.lookup_entity_list_item, parent, false);
		}
		String title = "";
		StringBuilder details = new StringBuilder();
		List<LookupListItemField> fields = items.get(position).getFields();
		if (fields != null) {
			for (LookupListItemField field : fields) {
				// If more than one field is marked as the show field, the last one wins; if none
				// is, the title stays empty.
				if (field.getIsShowField()) {
					title = field.getFieldValue();
				} else if (!field.getIsEntityPrimaryKey() && field.getFieldValue() != null
						&& !"".equals(field.getFieldValue())) {
					// The separator goes only between values. Example: values "Beijing", "" and
					// "Sales" give "Beijing | Sales", because the empty value is skipped.
					if (details.length() > 0) {
						details.append(" | ");
					}
					details.append(field.getFieldValue());
				}
			}
		}
		((TextView) convertView.findViewById(R.id.lookup_entity_list_item_title_tv)).setText(title);
		TextView detailView = (TextView) convertView.findViewById(R.id.lookup_entity_list_item_detail_tv);
		detailView.setText(details.toString());
		// With no detail values the line is hidden, so the row shows only its title.
		detailView.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
