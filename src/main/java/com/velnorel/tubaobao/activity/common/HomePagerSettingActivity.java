/*
 * Lets the user reorder home-page menus and move them between a shown group and a hidden group in
 * a drag-sort list. The caller supplies both groups as extras. loadMenus merges them into one list
 * with a "noAdded" divider row between them and records how many come before it. Drop and remove
 * events are sent to HomePagerAddMenuAdapter. Save returns the adapter's selected list as
 * "backFieldsList" with RESULT_OK, while back finishes without setting a result.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mobeta.android.dslv.DragSortListView;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.adapter.HomePagerAddMenuAdapter;
import com.velnorel.tubaobao.model.MobileNavMenu;

import java.util.ArrayList;

public class HomePagerSettingActivity extends BaseActivity {
	private DragSortListView listView;
	private HomePagerAddMenuAdapter adapter;
	/**
	 * Number of menus placed above the divider row, handed to the adapter with the merged list.
	 */
	private int searchFieldCount;
	private ArrayList<MobileNavMenu> menus;
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Dropping an item on its own position changes nothing, so the adapter is only called
			// when the positions differ.
			if (from != to) {
				MobileNavMenu item = adapter.getItem(from);
				adapter.insert(item, from, to);
			}
		}
	};
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			MobileNavMenu item = adapter.getItem(which);
			// The removed row is given to addAndremove with its position, and the list is then
			// redrawn.
			adapter.addAndremove(item, which);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.am_rate_drag);
		// initViews and loadMenus must run before the adapter is built, because it needs the list
		// view, menus and searchFieldCount.
		initViews();
		loadMenus();

		adapter = new HomePagerAddMenuAdapter(this, menus, searchFieldCount);
		listView.setAdapter(adapter);
		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);
		adapter.notifyDataSetChanged();
		listView.setDragEnabled(true);

		ImageView backButton = (ImageView) findViewById(R.id.custom_add_filter_items_back_btn);
		Button addButton = (Button) findViewById(R.id.custom_add_filter_items_activity_save_btn);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HomePagerSettingActivity.this.finish();

			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ArrayList<MobileNavMenu> selectedFieldsList = adapter.getSelectedFieldsList();
				Intent mIntent = new Intent();
				mIntent.putExtra("backFieldsList", selectedFieldsList);
				setResult(RESULT_OK, mIntent);
				finish();

			}
		});

	}

	private void loadMenus() {
		Bundle extras = getIntent().getExtras();
		// Both "searchFieldsList" and "noSearchFieldsList" must be present, since the loops below
		// iterate over them directly.
		ArrayList<MobileNavMenu> searchFields = (ArrayList<MobileNavMenu>) extras.get("searchFieldsList");
		ArrayList<MobileNavMenu> noSearchFields = (ArrayList<MobileNavMenu>) extras.get("noSearchFieldsList");

		menus = new ArrayList<MobileNavMenu>();
		for( MobileNavMenu mobileNavMenu : searchFields){
			menus.add(mobileNavMenu);
		}
		// Divider row with the name "noAdded", placed between the shown and hidden menus. It sits
		// at index searchFieldCount.
		MobileNavMenu menu = new MobileNavMenu("noAdded", "未添加", "","", false);
		menus.add(menu);
		for( MobileNavMenu mobileNavMenu : noSearchFields){
			menus.add(mobileNavMenu);
		}
		searchFieldCount = searchFields.size();
	}


	private void initViews() {
		listView = (DragSortListView) findViewById(R.id.dslvList);
	}

}
