/*
 * Lists the detail records of one master record with a generic list adapter, using the layout and
 * rows from a single queryCustomizableListView request. If the reply carries no rows, rows passed
 * in by the caller are shown instead, and an empty result shows the empty hint. Tapping a row
 * opens its single-detail page; when that page reports a change, the list reloads and is marked
 * updated. Leaving then returns the current rows with result 3103, while an unchanged list sets no
 * result.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.adapter.CustomizableListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主记录（masterEntityName的masterIdValue）的明细列表（明细实体entityName，mobileApp/queryCustomizableListView）。
 * 点一条明细打开它的查看页；明细被修改过时，返回以结果码3103带回明细数据dataList和masterIdValue
 */
public class GenericDetailListActivity extends BaseActivity {

	private String entityName;
	private String masterIdValue;
	private ListView listView;
	/**
	 * The current rows. They start as the caller's dataList and are replaced by any non-null
	 * server list.
	 */
	private List<Map<String, String>> dataList;
	/**
	 * Set once a child page reports a change; it decides whether onBackPressed sets a result.
	 */
	private boolean updated = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_detail_list_activity);

		entityName = getIntent().getStringExtra("entityName");
		masterIdValue = getIntent().getStringExtra("masterIdValue");
		dataList = (List<Map<String, String>>) getIntent().getSerializableExtra("dataList");

		findViewById(R.id.generic_detail_list_back_btn).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.generic_detail_list_listview);
		loadDetails();
	}

	private void loadDetails() {
		RequestParams params = new RequestParams();
		params.put("entityName", entityName);
		params.put("criteria", String.format("$masterDetailId$='%s'", masterIdValue));
		// Starts at the first record with a page size of 99999, so the list comes back in one
		// page.
		params.put("firstResult", "0");
		params.put("maxResults", "99999");
		HttpUtils.request("mobileApp/queryCustomizableListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(GenericDetailListActivity.this, R.string.backend_data_request_fail);
					return;
				}
				final CustomizableListViewJsonEntity entity = JsonUtil.parseCustomizableListView(response);
				((TextView) findViewById(R.id.generic_detail_list_title_tv)).setText(entity.getEntityLabel());
				// A null server list keeps the caller's rows, so the screen can still show the
				// data it was given.
				if (entity.getDataList() != null) {
					dataList = entity.getDataList();
				}
				if (dataList == null || dataList.isEmpty()) {
					listView.setVisibility(View.GONE);
					findViewById(R.id.generic_detail_list_empty_tv).setVisibility(View.VISIBLE);
					return;
				}
				// The adapter reads rows from the entity, so the chosen rows are written back into
				// it first.
				entity.setDataList(dataList);
				// Column names are shown only when the section exists and its flag is the string
				// "true".
				boolean isShowHeader = entity.getSection() != null
						&& "true".equals(entity.getSection().getIsShowFieldName());
				listView.setAdapter(new CustomizableListViewAdapter(GenericDetailListActivity.this, entity,
						new ItemClickListener() {
							@Override
							public void onClick(View view, Map<String, String> dataRecord) {
								Intent intent = new Intent(GenericDetailListActivity.this, GenericSingleDetailActivity.class);
								intent.putExtra("detailEntityName", entity.getEntityName());
								// The row's id is read under the id field name that the layout
								// reports.
								intent.putExtra("detailIdValue", dataRecord.get(entity.getIdFieldName()));
								intent.putExtra("mainEntityName", getIntent().getStringExtra("masterEntityName"));
								intent.putExtra("mainIdValue", masterIdValue);
								intent.putExtra("mainIdFieldName", getIntent().getStringExtra("masterIdName"));
								// Request code 9999 is the one onActivityResult checks.
								startActivityForResult(intent, 9999);
							}
						}, null, false, isShowHeader));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 明细查看页返回3103，isUpdate表示其中的明细被修改过
		if (requestCode == 9999 && resultCode == 3103 && data != null && data.getBooleanExtra("isUpdate", false)) {
			// Reloads so that dataList reflects the edit before it is returned.
			updated = true;
			loadDetails();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.generic_detail_list_back_btn) {
			// Routed through onBackPressed so the on-screen back button and the system back key
			// return the same result.
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (updated) {
			Intent data = new Intent();
			// Copied into an ArrayList so that a Serializable list goes into the extra.
			data.putExtra("dataList", (Serializable) new ArrayList<Map<String, String>>(dataList));
			data.putExtra("masterIdValue", masterIdValue);
			setResult(3103, data);
		}
		finish();
	}
}
