/*
 * Builds one flat list for a drag-sort list view: the added fields, then a header item, then the
 * fields not yet added. The adapter gets the count of added fields so it knows where the header
 * sits. Clicks and drops are handed to the adapter, which moves items across or within the groups.
 * Done returns the adapter's selected fields as the result, while back just closes without one.
 * Subclasses change what a click does by overriding onFieldClick.
 */
package com.velnorel.tubaobao.activity.dragsort;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;

import java.util.ArrayList;

/**
 * 选择列表的筛选项：上面是已添加的字段，"未添加"之下是其余字段，点一项即在两组间移动，拖动已添加字段的把手可排序。
 * extras：searchFieldsList（已添加）、noSearchFieldsList（未添加），isAccountPage（原样带回）；
 * 完成时 RESULT_OK 带回 backFieldsList（已添加的字段，按列表顺序）和 isAccountPage
 */
public class CustomAddFilterItemsActivity extends BaseActivity {

	/**
	 * Protected so subclasses can read and change the items.
	 */
	protected AddFilterDragSortAdapter adapter;
	private boolean isAccountPage;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag_sort_items_activity);
		Intent intent = getIntent();
		isAccountPage = intent.getBooleanExtra("isAccountPage", false);
		String title = intent.getStringExtra("topTitle");
		if (title != null) {
			((TextView) findViewById(R.id.drag_sort_items_activity_title_tv)).setText(title);
		}

		ArrayList<CustomizableLayoutField> added = (ArrayList<CustomizableLayoutField>) intent
				.getSerializableExtra("searchFieldsList");
		ArrayList<CustomizableLayoutField> notAdded = (ArrayList<CustomizableLayoutField>) intent
				.getSerializableExtra("noSearchFieldsList");
		ArrayList<CustomizableLayoutField> items = new ArrayList<CustomizableLayoutField>();
		if (added != null) {
			items.addAll(added);
		}
		// 分组标题"未添加"：已添加与未添加的分界
		CustomizableLayoutField header = new CustomizableLayoutField();
		header.setDisplayLabel("未添加");
		// The field type "noAdded" is how the header is told apart from real fields.
		header.setFieldType("noAdded");
		items.add(header);
		if (notAdded != null) {
			items.addAll(notAdded);
		}
		// Example: 2 added and 3 not-added fields give positions 0–1 added, 2 the header and 3–5
		// not added, and 2 is passed as the boundary.
		adapter = new AddFilterDragSortAdapter(this, items, added == null ? 0 : added.size());

		DragSortListView listView = (DragSortListView) findViewById(R.id.drag_sort_items_activity_listview);
		listView.setAdapter(adapter);
		listView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Dropping an item where it started changes nothing and is skipped.
				if (from != to) {
					adapter.insert(adapter.getItem(from), from, to);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onFieldClick(view, position);
			}
		});
		findViewById(R.id.drag_sort_items_activity_back).setOnClickListener(this);
		findViewById(R.id.drag_sort_items_activity_done_btn).setOnClickListener(this);
	}

	/**
	 * 点击一个字段：在已添加和未添加之间移动
	 */
	protected void onFieldClick(View view, int position) {
		adapter.addAndremove(adapter.getItem(position), position);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.drag_sort_items_activity_back:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		case R.id.drag_sort_items_activity_done_btn:
			Intent data = new Intent();
			// The returned list follows the adapter's current order, so any drags are kept.
			data.putExtra("backFieldsList", adapter.getSelectedFieldsList());
			// isAccountPage is returned unchanged so the caller knows which page asked.
			data.putExtra("isAccountPage", isAccountPage);
			setResult(Activity.RESULT_OK, data);
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		default:
			break;
		}
	}
}
