/*
 * Lists business units for selection, sorted by the letter section of sortKey and then by sortKey,
 * with a letter header on the first row of each section. The constructor also fills the static
 * isSelected and allNameIndex maps and gives the alphabet bar the first row of each letter.
 * Building an instance therefore resets both static maps to describe only the latest list, with
 * every row unchecked. Each row's checkbox is read from isSelected when the row is bound.
 */
package com.velnorel.tubaobao.adapter.crm.account;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.model.crm.account.BusinessBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选部门列表：按名称拼音（sortKey）排序、按首字母分组，每行有名称、部门编码和勾选框。
 * 勾选状态在静态的 isSelected（行下标 -> 是否选中）里，由选择页读写；
 * allNameIndex 为部门id -> 行下标。
 */
public class SelectBusinessToSendAdapter extends BaseAdapter {

	/**
	 * Keys are row indexes after sorting, not positions in the caller's list.
	 */
	public static Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	/**
	 * If two units share an id, the later row's index is kept.
	 */
	public static Map<String, Integer> allNameIndex = new HashMap<String, Integer>();

	private Context context;
	private List<BusinessBean> units;

	public SelectBusinessToSendAdapter(Context context, List<BusinessBean> list,
			QuickAlphabeticBar alphabeticBar) {
		this.context = context;
		// Sorts a copy, so the caller's list keeps its order.
		units = new ArrayList<BusinessBean>(list);
		Collections.sort(units, new Comparator<BusinessBean>() {
			@Override
			public int compare(BusinessBean a, BusinessBean b) {
				// "#"组排在最后
				int c = getSection(a).replace("#", "[").compareTo(getSection(b).replace("#", "["));
				if (c != 0) {
					return c;
				}
				// 同组内按 sortKey 排序
				String ka = a.getSortKey();
				String kb = b.getSortKey();
				// A null sortKey sorts before any non-null one. Since a null key always falls in
				// the "#" section, this only orders rows within "#".
				return ka == null ? (kb == null ? 0 : -1) : (kb == null ? 1 : ka.compareTo(kb));
			}
		});
		isSelected.clear();
		allNameIndex.clear();
		Map<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < units.size(); i++) {
			BusinessBean unit = units.get(i);
			isSelected.put(i, false);
			allNameIndex.put(unit.getBusinessUnitId(), i);
			// Records only the first index of each section. After the sort, that is the row where
			// the section's header appears.
			if (!alphaIndexer.containsKey(getSection(unit))) {
				alphaIndexer.put(getSection(unit), i);
			}
		}
		alphabeticBar.setAlphaIndexer(alphaIndexer);
	}

	// 分组字母：同联系人列表
	private static String getSection(BusinessBean unit) {
		return SelectContactsToSendAdapter.sectionOf(unit.getSortKey());
	}

	@Override
	public int getCount() {
		return units.size();
	}

	@Override
	public Object getItem(int position) {
		return units.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.select_contacts_to_send_list_item_view, parent, false);
			// The avatar is hidden once at inflation, and recycled views keep it hidden.
			convertView.findViewById(R.id.select_contacts_to_send_list_item_avatar)
					.setVisibility(View.GONE);
		}
		BusinessBean unit = units.get(position);
		TextView alphaText = (TextView) convertView
				.findViewById(R.id.select_contacts_to_send_list_item_alpha);
		String section = getSection(unit);
		// A header shows when the section differs from the row above. Example: sections B, B, C
		// show headers on the first B and on C.
		if (position == 0 || !section.equals(getSection(units.get(position - 1)))) {
			alphaText.setText(section);
			alphaText.setVisibility(View.VISIBLE);
		} else {
			alphaText.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.select_contacts_to_send_list_item_name))
				.setText(unit.getName());
		TextView codeText = (TextView) convertView
				.findViewById(R.id.select_contacts_to_send_list_item_detail);
		codeText.setText(unit.getUnitCode());
		codeText.setVisibility(TextUtils.isEmpty(unit.getUnitCode()) ? View.GONE : View.VISIBLE);
		// A position with no entry counts as unchecked.
		Boolean selected = isSelected.get(position);
		((CheckBox) convertView.findViewById(R.id.select_contacts_to_send_list_item_check))
				.setChecked(selected != null && selected);
		return convertView;
	}
}
