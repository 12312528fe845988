/*
 * Lists contacts for selection, sorted by the letter section of sortKey and then by sortKey
 * ignoring case, with a letter header on each section's first row. setContacts rebuilds all state
 * on construction and on notifyDataChanged: a sorted copy, the static selection map, the static
 * name index and the alphabet bar's letter-to-first-row map. The static maps are shared by every
 * instance, so building or refreshing any instance resets them. In assign mode the second line
 * shows department and role instead of phone. sectionOf is also used by
 * SelectBusinessToSendAdapter.
 */
package com.velnorel.tubaobao.adapter.crm.account;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选人列表：按姓名拼音（sortKey）排序、按首字母分组，每行有头像、姓名、电话（指派时为部门和角色）
 * 和勾选框。勾选状态在静态的 isSelected（行下标 -> 是否选中）里，由选人页读写；
 * allNameIndex 为姓名 -> 行下标。
 */
public class SelectContactsToSendAdapter extends BaseAdapter {

	public static Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	public static Map<String, Integer> allNameIndex = new HashMap<String, Integer>();

	private Context context;
	private List<ContactBean> contacts;
	/**
	 * Kept so each data change can push a fresh letter index to the bar.
	 */
	private QuickAlphabeticBar alphabeticBar;
	private boolean isAssign; // 指派选人：第二行显示部门和角色

	public SelectContactsToSendAdapter(Context context, List<ContactBean> contacts,
			QuickAlphabeticBar alphabeticBar) {
		this(context, contacts, alphabeticBar, false);
	}

	public SelectContactsToSendAdapter(Context context, List<ContactBean> contacts,
			QuickAlphabeticBar alphabeticBar, boolean isAssign) {
		this.context = context;
		this.alphabeticBar = alphabeticBar;
		this.isAssign = isAssign;
		setContacts(contacts);
	}

	// 换成新的数据（刷新、搜索或加载更多后）
	public void notifyDataChanged(List<ContactBean> contacts) {
		setContacts(contacts);
		notifyDataSetChanged();
	}

	private void setContacts(List<ContactBean> list) {
		// Sorts a copy, so the caller's list keeps its order.
		contacts = new ArrayList<ContactBean>(list);
		Collections.sort(contacts, new Comparator<ContactBean>() {
			@Override
			public int compare(ContactBean a, ContactBean b) {
				// "#"组排在最后
				String sa = getSection(a).replace("#", "[");
				String sb = getSection(b).replace("#", "[");
				int result = sa.compareTo(sb);
				if (result != 0) {
					return result;
				}
				// 同组内按 sortKey 排序
				String ka = a.getSortKey() == null ? "" : a.getSortKey();
				String kb = b.getSortKey() == null ? "" : b.getSortKey();
				return ka.compareToIgnoreCase(kb);
			}
		});
		// Clearing here means any rebuild drops checks made on the page, and then seeds each row
		// from its contact's own selected flag.
		isSelected.clear();
		allNameIndex.clear();
		Map<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < contacts.size(); i++) {
			ContactBean contact = contacts.get(i);
			// Only a selected value of 1 pre-checks the row; any other value leaves it unchecked.
			isSelected.put(i, contact.getSelected() == 1);
			// Contacts sharing a display name keep only the later row's index.
			allNameIndex.put(contact.getDisplayName(), i);
			// Stores only the first index of each section, which after sorting is the row carrying
			// that section's header.
			if (!alphaIndexer.containsKey(getSection(contact))) {
				alphaIndexer.put(getSection(contact), i);
			}
		}
		alphabeticBar.setAlphaIndexer(alphaIndexer);
	}

	// 分组字母：sortKey 的首字母，非字母为"#"（排在最后）
	private static String getSection(ContactBean contact) {
		return sectionOf(contact.getSortKey());
	}

	/**
	 * Example: "zhang" gives "Z", "3abc" gives "#", and null or empty gives "#". Any first
	 * character that is not A to Z after upper-casing also falls into "#".
	 */
	static String sectionOf(String key) {
		if (TextUtils.isEmpty(key)) {
			return "#";
		}
		char c = Character.toUpperCase(key.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.select_contacts_to_send_list_item_view, parent, false);
			holder = new ViewHolder();
			holder.alphaText = (TextView) convertView
					.findViewById(R.id.select_contacts_to_send_list_item_alpha);
			holder.avatarImage = (ImageView) convertView
					.findViewById(R.id.select_contacts_to_send_list_item_avatar);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.select_contacts_to_send_list_item_name);
			holder.detailText = (TextView) convertView
					.findViewById(R.id.select_contacts_to_send_list_item_detail);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.select_contacts_to_send_list_item_check);
			// The holder is cached in the tag so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactBean contact = contacts.get(position);
		String section = getSection(contact);
		// A header shows when the section differs from the previous row, so each letter is
		// labelled once.
		if (position == 0 || !section.equals(getSection(contacts.get(position - 1)))) {
			holder.alphaText.setText(section);
			holder.alphaText.setVisibility(View.VISIBLE);
		} else {
			holder.alphaText.setVisibility(View.GONE);
		}
		holder.nameText.setText(contact.getDisplayName());
		String detail = contact.getPhoneNum();
		// In assign mode the phone number is replaced, not appended.
		if (isAssign) {
			detail = join(contact.getDepartmentName(), contact.getRoleName());
		}
		holder.detailText.setText(detail);
		holder.detailText.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
		ImageLoader.loadImage(context, holder.avatarImage, contact.getHeadImg(),
				R.drawable.default_avatar, R.drawable.default_avatar);
		Boolean selected = isSelected.get(position);
		holder.checkBox.setChecked(selected != null && selected);
		return convertView;
	}

	/**
	 * Example: "Sales" and "Manager" give "Sales  Manager" with two spaces, and "" with "Manager"
	 * gives "Manager". When both are empty the second value is returned, and getView then hides
	 * the line.
	 */
	private static String join(String first, String second) {
		if (TextUtils.isEmpty(first)) {
			return second;
		}
		return TextUtils.isEmpty(second) ? first : first + "  " + second;
	}

	private static class ViewHolder {
		TextView alphaText;
		ImageView avatarImage;
		TextView nameText;
		TextView detailText;
		CheckBox checkBox;
	}
}
