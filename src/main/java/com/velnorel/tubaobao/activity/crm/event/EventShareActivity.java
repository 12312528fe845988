/*
 * Picks the users and business units to share with, using two fragments in one container that are
 * shown and hidden rather than replaced. The activity owns the selection. The fragments report
 * additions through setSelectedContactsJson and updateSelectedBusinessUnits, removals through the
 * remove methods, and the all-users row through setAllSelected. Earlier choices from the extras
 * are loaded before the fragments are created, because each fragment receives its already-selected
 * list as an argument. On done, both maps are split into parallel id and name lists and returned
 * with result code 1100.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactFragment;
import com.velnorel.tubaobao.activity.addressbook.SelectBusinessunitFragment;
import com.velnorel.tubaobao.model.crm.account.BusinessBean;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择分享对象：“同事”“部门”两页（SelectAddressBookContactFragment、SelectBusinessunitFragment），
 * 已选的（extras userIdsList/displayNameList、bizUnitIdsList/bizUnitNameList）预先勾上。
 * 点确定以 resultCode 1100 返回 {userIdsList, displayNameList, bizUnitIdsList, bizUnitNameList,
 * shareAllUser（选了“所有人”时为其名称，否则为""）}。
 */
public class EventShareActivity extends FragmentActivity implements View.OnClickListener {

	// 已选的人：userId -> 姓名；已选的部门：部门id -> 名称（按选择顺序）
	private Map<String, String> selectedUsers = new LinkedHashMap<String, String>();
	private Map<String, String> selectedUnits = new LinkedHashMap<String, String>();
	/**
	 * Set only through setAllSelected; it decides whether shareAllUser carries the all-users label
	 * or an empty string.
	 */
	private boolean allSelected;
	private Fragment usersFragment;
	private Fragment unitsFragment;
	private TextView usersTab;
	private TextView unitsTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((WiseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.event_share_activity);
		Intent intent = getIntent();
		// Pairs ids with names by position; done splits the maps the same way, so the returned
		// lists stay aligned.
		putAll(selectedUsers, intent.getStringArrayListExtra("userIdsList"),
				intent.getStringArrayListExtra("displayNameList"));
		putAll(selectedUnits, intent.getStringArrayListExtra("bizUnitIdsList"),
				intent.getStringArrayListExtra("bizUnitNameList"));

		usersTab = (TextView) findViewById(R.id.event_share_activity_tab_users);
		unitsTab = (TextView) findViewById(R.id.event_share_activity_tab_units);
		usersTab.setOnClickListener(this);
		unitsTab.setOnClickListener(this);
		findViewById(R.id.event_share_activity_back).setOnClickListener(this);
		findViewById(R.id.event_share_activity_done).setOnClickListener(this);

		// The contact page is told the selected users by display name, while the unit page is told
		// the selected units by id.
		usersFragment = new SelectAddressBookContactFragment();
		usersFragment.setArguments(pageArguments(" (1=1) order by userName ",
				new ArrayList<String>(selectedUsers.values())));
		unitsFragment = new SelectBusinessunitFragment();
		unitsFragment.setArguments(pageArguments(" (1=1) order by name ",
				new ArrayList<String>(selectedUnits.keySet())));
		// Both pages are added once, with the units page hidden; tab switches only toggle
		// visibility, so each page keeps its state.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.event_share_activity_container, usersFragment)
				.add(R.id.event_share_activity_container, unitsFragment)
				.hide(unitsFragment).commit();
		showTab(true);
	}

	/**
	 * Null on either side adds nothing. With unequal lengths only the common prefix is paired, so
	 * 3 ids and 2 names add 2 entries. A repeated id keeps its first position but takes the later
	 * name.
	 */
	private static void putAll(Map<String, String> map, List<String> ids, List<String> names) {
		if (ids == null || names == null) {
			return;
		}
		for (int i = 0; i < ids.size() && i < names.size(); i++) {
			map.put(ids.get(i), names.get(i));
		}
	}

	// criteria: 查询条件；alreadySelected: 已选的人（姓名）或部门（id）
	private static Bundle pageArguments(String criteria, ArrayList<String> alreadySelected) {
		Bundle args = new Bundle();
		args.putString("criteria", criteria);
		args.putStringArrayList("alreadySelected", alreadySelected);
		return args;
	}

	private void showTab(boolean users) {
		getSupportFragmentManager().beginTransaction()
				.show(users ? usersFragment : unitsFragment)
				.hide(users ? unitsFragment : usersFragment).commit();
		// The active tab uses the title bar color and the other uses grey.
		int active = getResources().getColor(R.color.title_bar);
		int inactive = getResources().getColor(R.color.text_grey);
		usersTab.setTextColor(users ? active : inactive);
		unitsTab.setTextColor(users ? inactive : active);
	}

	@Override
	public void onClick(View v) {
		// Tab clicks only switch pages and never finish the screen.
		if (v == usersTab || v == unitsTab) {
			showTab(v == usersTab);
			return;
		}
		if (v.getId() == R.id.event_share_activity_done) {
			Intent data = new Intent();
			// keySet and values of one LinkedHashMap iterate in the same order, so index i of both
			// lists refers to the same entry.
			data.putStringArrayListExtra("userIdsList", new ArrayList<String>(selectedUsers.keySet()));
			data.putStringArrayListExtra("displayNameList", new ArrayList<String>(selectedUsers.values()));
			data.putStringArrayListExtra("bizUnitIdsList", new ArrayList<String>(selectedUnits.keySet()));
			data.putStringArrayListExtra("bizUnitNameList", new ArrayList<String>(selectedUnits.values()));
			data.putExtra("shareAllUser", allSelected ? getString(R.string.event_share_all_user) : "");
			setResult(1100, data);
		}
		// Any other click, back included, finishes without setting a result.
		finish();
		ActivityTransitionUtils.applyBackTransition(this);
	}

	// “所有人”一行的勾选
	public void setAllSelected(boolean selected) {
		allSelected = selected;
	}

	// 同事页本次勾选的全部人（JSON 数组）
	public void setSelectedContactsJson(String json) {
		// Each entry is added or renamed by user id; users missing from the JSON are kept, so
		// deselection has to come through removeSelectedContact.
		List<ContactBean> contacts = new Gson().fromJson(json, new TypeToken<List<ContactBean>>() {
		}.getType());
		for (ContactBean contact : contacts) {
			selectedUsers.put(contact.getUserId(), contact.getDisplayName());
		}
	}

	public void removeSelectedContact(ContactBean contact) {
		// Removal matches by user id only.
		selectedUsers.remove(contact.getUserId());
	}

	// 部门页本次勾选的全部部门（JSON 数组）
	public void updateSelectedBusinessUnits(String json) {
		// The same merge as for contacts, keyed by business unit id; units missing from the JSON
		// stay selected.
		List<BusinessBean> units = new Gson().fromJson(json, new TypeToken<List<BusinessBean>>() {
		}.getType());
		for (BusinessBean unit : units) {
			selectedUnits.put(unit.getBusinessUnitId(), unit.getName());
		}
	}

	public void removeSelectedBusinessUnit(BusinessBean unit) {
		selectedUnits.remove(unit.getBusinessUnitId());
	}
}
