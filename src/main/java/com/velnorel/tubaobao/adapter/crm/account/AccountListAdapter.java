/*
 * Presents accounts as expandable groups with their contacts as children, and hands all row
 * binding to two DynamicListViewAdapter instances. Group data, listeners and section lookup live
 * in accountRows. Children are found in the contacts map under the group row's accountId value.
 * The single contactRows binder is loaded with one account's contacts just before each child row
 * is bound. setNewData swaps both sources and then redraws.
 */
package com.velnorel.tubaobao.adapter.crm.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.crm.account.DynamicAccountExpandableListViewJsonEntity;

import java.util.List;
import java.util.Map;

/**
 * 可展开的客户列表：组为客户行，子项为该客户的联系人（contacts中键为该客户accountId的行）。
 * 客户行与联系人行都交给DynamicListViewAdapter绑定（idPrefix + "tv" + 字段名，分组标题，行点击、
 * 行内控件点击与ItemViewBinder都作用于客户行，回调传入的是数据列表中的那个行对象）；
 * 联系人行用account_contact_list_activity_account_listview_child_item_view，不可点。
 */
public class AccountListAdapter extends BaseExpandableListAdapter {

	/**
	 * Holds the account rows; a group position is the same as that row's position here.
	 */
	private final DynamicListViewAdapter accountRows;
	/**
	 * One binder shared by all child rows; its data is whichever account's contacts getChildView
	 * loaded last.
	 */
	private final DynamicListViewAdapter contactRows;
	/**
	 * May be null, in which case every group reports zero children.
	 */
	private Map<String, List<Map<String, String>>> contacts;

	public AccountListAdapter(Context context, DynamicAccountExpandableListViewJsonEntity entity,
			String idPrefix, int layoutId, String sortField, String sortLetterViewName) {
		accountRows = new DynamicListViewAdapter(context, entity, idPrefix, layoutId, sortField,
				sortLetterViewName);
		// Starts with an empty entity because its data is replaced each time a child row is drawn.
		contactRows = new DynamicListViewAdapter(context, new DynamicListViewJsonEntity(), idPrefix,
				R.layout.account_contact_list_activity_account_listview_child_item_view, null, null);
		contacts = entity.getContacts();
	}

	public void setViewBinder(ItemViewBinder viewBinder) {
		accountRows.setOnGetViewListener(viewBinder);
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		accountRows.setOnItemClickListener(listener);
	}

	/**
	 * 键为客户行内控件的 id 名。
	 */
	public void setOnItemControlClickListenerMap(Map<String, ItemClickListener> listeners) {
		accountRows.setOnItemControlClickListenerMap(listeners);
	}

	public void setNewData(List<Map<String, String>> accounts, Map<String, List<Map<String, String>>> contacts) {
		// The map is replaced before the account rows are refreshed and notified, so child counts
		// computed during the redraw use the new contacts.
		this.contacts = contacts;
		accountRows.setNewData(accounts);
		notifyDataSetChanged();
	}

	/**
	 * 第一个组名以 section 开头的客户，没有时为 -1。
	 */
	public int getPositionForSection(char section) {
		return accountRows.getPositionForSection(section);
	}

	private List<Map<String, String>> getContacts(int groupPosition) {
		if (contacts == null) {
			return null;
		}
		// The group row is read as a Map. A row with no accountId, or an id with no entry, yields
		// null and so zero children.
		return contacts.get(((Map<?, ?>) getGroup(groupPosition)).get("accountId"));
	}

	@Override
	public int getGroupCount() {
		return accountRows.getCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Map<String, String>> rows = getContacts(groupPosition);
		return rows == null ? 0 : rows.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return accountRows.getItem(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Throws if the group has no contact list, so it relies on the child position having been
		// counted by getChildrenCount.
		return getContacts(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is only the position within its group, so ids repeat across groups; hasStableIds
		// returns false accordingly.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return accountRows.getView(groupPosition, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// 联系人行的绑定器一次只装一个客户的联系人
		contactRows.setNewData(getContacts(groupPosition));
		// The child position indexes the list loaded on the line above. Without that reload the
		// row would show a contact of whichever account was drawn before.
		return contactRows.getView(childPosition, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Contact rows cannot be selected; only account rows respond to clicks.
		return false;
	}
}
