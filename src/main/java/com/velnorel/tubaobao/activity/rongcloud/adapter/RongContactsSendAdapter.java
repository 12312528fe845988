/*
 * Marks preselected contacts before the parent adapter receives the list. After the parent builds
 * each row, it sets the check box's visibility from checkable. Selection state after that is the
 * parent's.
 */
package com.velnorel.tubaobao.activity.rongcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.account.QuickAlphabeticBar;
import com.velnorel.tubaobao.adapter.crm.account.SelectContactsToSendAdapter;
import com.velnorel.tubaobao.model.crm.account.ContactBean;

import java.util.List;

/**
 * 选人发送列表：同SelectContactsToSendAdapter（按拼音分组、静态isSelected记录勾选），
 * selectedIds中的用户一开始即为选中；checkable为false时不显示勾选框
 */
public class RongContactsSendAdapter extends SelectContactsToSendAdapter {

	private boolean checkable;

	public RongContactsSendAdapter(Context context, List<ContactBean> contacts, QuickAlphabeticBar alphabeticBar,
			boolean isAssign, List<String> selectedIds, boolean checkable) {
		// markSelected runs on the argument before super() and so must be static, since no
		// instance exists yet.
		super(context, markSelected(contacts, selectedIds), alphabeticBar, isAssign);
		this.checkable = checkable;
	}

	/**
	 * Sets selected to 1 on the given beans in place and returns the same list. It never clears a
	 * mark, and a null id list leaves every bean unchanged.
	 */
	private static List<ContactBean> markSelected(List<ContactBean> contacts, List<String> selectedIds) {
		if (selectedIds != null) {
			for (ContactBean contact : contacts) {
				if (selectedIds.contains(contact.getUserId())) {
					contact.setSelected(1);
				}
			}
		}
		return contacts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Set on every call, since convertView may be recycled from a row with a different state.
		view.findViewById(R.id.select_contacts_to_send_list_item_check).setVisibility(
				checkable ? View.VISIBLE : View.GONE);
		return view;
	}
}
