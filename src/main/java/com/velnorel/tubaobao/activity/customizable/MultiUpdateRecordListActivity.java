/*
 * Shows a list of records that the launching Intent delivers as JSON, lets the user check one, and
 * returns that record's objectId to the caller together with the flow extras it was started with.
 * onCreate inflates the layout, then initViews wires the save and back controls, then initData
 * reads the extras, parses the "title" and "records" JSON and builds the adapter. initViews has to
 * run first because initData sets the adapter on listView. The flow fields are read once in
 * initData and are only copied into the result Intent, so the caller gets back the values it
 * passed in.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.adapter.crm.MultiUpdateRecordListAdapter;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.click.DebouncedClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiUpdateRecordListActivity extends BaseActivity {

	private String flowEntityName;
	private String flowStepId;
	private String historyId;
	private String layoutType;
	private boolean isShowDetail;
	private boolean returnFrontStep;
	
	private ListView listView;
	private Button saveButton;
	private ImageView backImage;

	private MultiUpdateRecordListAdapter adapter;
	private Map<String, String> titles = new HashMap<String, String>();
	private List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_update_record_list_activity);
		initViews();
		initData();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.multi_update_record_list_activity_listview);
		saveButton = (Button) findViewById(R.id.multi_update_record_list_activity_save_btn);
		backImage = (ImageView) findViewById(R.id.multi_update_record_list_activity_back_img);
		// Save goes through DebouncedClickListener instead of the activity's onClick. It asks the
		// adapter for the checked row; a null or empty map shows a toast and keeps the screen
		// open.
		saveButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void onDebouncedClick(View arg0) {
				HashMap<String, String> data = adapter.getCheckedData();
				if (data == null || data.size() <= 0) {
					Toast.makeText(MultiUpdateRecordListActivity.this, "请至少选择一项记录", Toast.LENGTH_SHORT).show();
				} else {
					// The result carries the checked row's "objectId" plus every flow extra read
					// in initData, unchanged, so the caller can continue the same flow step on
					// RESULT_OK.
					Intent intent = new Intent();
					intent.putExtra("objectId", data.get("objectId"));
					intent.putExtra("flowEntityName", flowEntityName);
	                intent.putExtra("flowStepId", flowStepId);
	                intent.putExtra("historyId", historyId);
	                intent.putExtra("layoutType", layoutType);
	                intent.putExtra("isShowDetail", isShowDetail);
	                intent.putExtra("returnFrontStep", returnFrontStep);
					setResult(RESULT_OK, intent);
					finish();
					// The exit transition is applied right after finish(), as the back path also
					// does.
					ActivityTransitionUtils.applyExitTransition(MultiUpdateRecordListActivity.this);
				}
			}
		});
		// The back image is routed to the shared onClick below. Its back case finishes without
		// setResult, so the caller gets Android's default cancelled result.
		backImage.setOnClickListener(this);
	}

	private void initData() {
		Intent intent = getIntent();
		flowEntityName = intent.getStringExtra("flowEntityName");
		flowStepId = intent.getStringExtra("flowStepId");
		historyId = getIntent().getStringExtra("historyId");
		layoutType = getIntent().getStringExtra("layoutType");
		// When the caller omits these flags, isShowDetail defaults to true and returnFrontStep to
		// false.
		isShowDetail = getIntent().getBooleanExtra("isShowDetail", true);
		returnFrontStep = getIntent().getBooleanExtra("returnFrontStep", false);
		String responseData = intent.getStringExtra("responseData");
		// Both "title" and "records" must be present. Otherwise titles stays the empty map and
		// records the empty list from the field initialisers, and the adapter is still built over
		// an empty list.
		if (JsonUtil.hasKey(responseData, "title") && JsonUtil.hasKey(responseData, "records")) {
			String titleJson = JsonUtil.getValue(responseData, "title");
			// records 是listview 的数据
			String recordsJson = JsonUtil.getValue(responseData, "records");
			// titles becomes a flat string map parsed from the "title" object, and records becomes
			// a list of string maps with one map per row; the adapter receives both.
			titles = JsonUtil.parseToMap(titleJson);
			records = JsonUtil.fromJson(recordsJson, new TypeToken<List<HashMap<String, String>>>() {
			});
			for (int i = 0; i < records.size(); i++) {
			}
		}

		adapter = new MultiUpdateRecordListAdapter(this, records, titles);
		listView.setAdapter(adapter);

		// Tapping a row passes its position to the adapter's setCheckedPosition and calls
		// notifyDataSetChanged, so the visible rows rebind with the new checked state that
		// getCheckedData later reads.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				adapter.setCheckedPosition(position);
				adapter.notifyDataSetChanged();
				HashMap<String, String> data = (HashMap<String, String>) adapter.getItem(position);
			}
		});
	}

	/**
	 * Shared click handler, which lets the base class see the click first via super.onClick. The
	 * save case repeats the debounced save logic, and the back case finishes without setting a
	 * result.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.multi_update_record_list_activity_save_btn:
			HashMap<String, String> data = adapter.getCheckedData();
			if (data == null || data.size() <= 0) {
				Toast.makeText(this, "请至少选择一项记录", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("objectId", data.get("objectId"));
				intent.putExtra("flowEntityName", flowEntityName);
                intent.putExtra("flowStepId", flowStepId);
                intent.putExtra("historyId", historyId);
                intent.putExtra("layoutType", layoutType);
                intent.putExtra("isShowDetail", isShowDetail);
                intent.putExtra("returnFrontStep", returnFrontStep);
				setResult(RESULT_OK, intent);
				finish();
				ActivityTransitionUtils.applyExitTransition(MultiUpdateRecordListActivity.this);
			}
			break;
		case R.id.multi_update_record_list_activity_back_img:
			finish();
			ActivityTransitionUtils.applyExitTransition(MultiUpdateRecordListActivity.this);
			break;
		default:
			break;
		}
	}

}
