/*
 * Renders the home page's menu grid and routes taps. getView binds each cell's icon and label and
 * attaches a click listener. A tap on the setting cell opens openSetting; openSetting splits the
 * menus into the selected ones and the remaining navigation entries, then starts
 * HomePagerSettingActivity through the fragment. A tap on any other cell with a non-empty menuName
 * goes to openMenu, which maps the name to an activity and its extras.
 */
package com.velnorel.tubaobao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.CRMActivity;
import com.velnorel.tubaobao.activity.common.CustomizeActivity;
import com.velnorel.tubaobao.activity.common.FileActivity;
import com.velnorel.tubaobao.activity.common.FragmentsStorageActivity;
import com.velnorel.tubaobao.activity.common.HomePagerSettingActivity;
import com.velnorel.tubaobao.activity.common.MainWorkActivity;
import com.velnorel.tubaobao.activity.common.MyMessageActivity;
import com.velnorel.tubaobao.activity.crm.event.CalendarEventActivity;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.model.MobilePanelMenu;
import com.velnorel.tubaobao.widget.GoogleIconTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页的个性化菜单格子：点菜单打开对应模块；"个性化"格子打开HomePagerSettingActivity编辑菜单
 * （结果10001回到fragment，由其保存）；空白格子（补齐3列）不响应
 */
public class GridViewAdapter extends BaseAdapter {

	/**
	 * The setting cell is recognized by this label together with an empty menuName, not by a flag.
	 */
	private static final String SETTING_LABEL = "个性化";

	private Activity activity;
	private ArrayList<MobileNavMenu> menus;
	private Fragment fragment;

	public GridViewAdapter(Activity activity, ArrayList<MobileNavMenu> menus, SharedPreferences prefs, Fragment fragment) {
		this.activity = activity;
		this.menus = menus;
		this.fragment = fragment;
	}

	// panelMenu：菜单所属面板（保存键由fragment按面板区分）
	public GridViewAdapter(Activity activity, ArrayList<MobileNavMenu> menus, SharedPreferences prefs, Fragment fragment,
			MobilePanelMenu panelMenu) {
		this(activity, menus, prefs, fragment);
	}

	public void setData(ArrayList<MobileNavMenu> menus) {
		this.menus = menus;
	}

	@Override
	public int getCount() {
		// A null menu list shows an empty grid.
		return menus == null ? 0 : menus.size();
	}

	@Override
	public Object getItem(int position) {
		return menus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are recycled, so every property set below must be set on each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.home_grid_item, parent, false);
		}
		final MobileNavMenu menu = menus.get(position);
		GoogleIconTextView icon = (GoogleIconTextView) convertView.findViewById(R.id.home_grid_item_icon);
		TextView label = (TextView) convertView.findViewById(R.id.home_grid_item_label);
		String iconValue = menu.getMenuIcon();
		// Without an icon value the text is cleared, so a recycled cell does not keep the previous
		// menu's icon.
		if (iconValue != null && iconValue.length() > 0) {
			icon.setIconValue(iconValue);
		} else {
			icon.setText("");
		}
		label.setText(menu.getMenuLabel());
		// The listener is replaced on each bind and captures this position's menu.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Filler cells with an empty or null menuName match neither branch, so tapping
				// them does nothing.
				if (SETTING_LABEL.equals(menu.getMenuLabel()) && "".equals(menu.getMenuName())) {
					openSetting();
				} else if (menu.getMenuName() != null && menu.getMenuName().length() > 0) {
					openMenu(menu.getMenuName());
				}
			}
		});
		return convertView;
	}

	// 已选菜单（不含个性化和空白格子）与导航中其余的菜单（不含分隔线）
	private void openSetting() {
		// Only cells with a non-empty menuName count as selected; the setting cell and filler
		// cells are left out.
		ArrayList<MobileNavMenu> selected = new ArrayList<MobileNavMenu>();
		List<String> selectedNames = new ArrayList<String>();
		for (MobileNavMenu menu : menus) {
			if (menu.getMenuName() != null && menu.getMenuName().length() > 0) {
				selected.add(menu);
				selectedNames.add(menu.getMenuName());
			}
		}
		ArrayList<MobileNavMenu> others = new ArrayList<MobileNavMenu>();
		List<MobileNavMenu> navMenus = WiseApplication.getNavMenus();
		if (navMenus != null) {
			for (MobileNavMenu menu : navMenus) {
				// The divider entry and menus already selected are excluded, matched by menuName.
				if (!"---分隔线---".equals(menu.getMenuLabel()) && !selectedNames.contains(menu.getMenuName())) {
					others.add(menu);
				}
			}
		}
		Intent intent = new Intent(activity, HomePagerSettingActivity.class);
		intent.putExtra("searchFieldsList", selected);
		intent.putExtra("noSearchFieldsList", others);
		// Starting through the fragment sends the result to the fragment's onActivityResult, not
		// the activity's.
		fragment.startActivityForResult(intent, 10001);
	}

	private void openMenu(String name) {
		Intent intent;
		// Account and Contact share CRMActivity and differ only in the flag extra.
		if ("Account".equals(name) || "Contact".equals(name)) {
			intent = new Intent(activity, CRMActivity.class);
			intent.putExtra("flag", "Account".equals(name) ? "client" : "contacter");
		} else if ("AccountPool".equals(name)) {
			intent = new Intent(activity, CRMActivity.class);
			intent.putExtra("entityName", "AccountPool");
		} else if ("Activity".equals(name) || "Task".equals(name) || "Approval".equals(name) || "Fresh".equals(name)) {
			intent = new Intent(activity, MainWorkActivity.class);
			intent.putExtra("fragment", "Activity".equals(name) ? "EventListInformation" : "Fresh".equals(name) ? "FeedList" : name);
		} else if ("Document".equals(name)) {
			intent = new Intent(activity, FileActivity.class);
		} else if ("Attendance".equals(name) || "User".equals(name)) {
			intent = new Intent(activity, FragmentsStorageActivity.class);
			// Attendance passes flag "2" and User passes "3".
			intent.putExtra("flag", "Attendance".equals(name) ? "2" : "3");
		} else if ("Notification".equals(name)) {
			intent = new Intent(activity, MyMessageActivity.class);
		} else if ("EventCalendar".equals(name)) {
			intent = new Intent(activity, CalendarEventActivity.class);
		} else {
			// Any other name is treated as a custom entity and opens CustomizeActivity with
			// entityName set to that name.
			intent = new Intent(activity, CustomizeActivity.class);
			intent.putExtra("entityName", name);
		}
		activity.startActivity(intent);
	}
}
