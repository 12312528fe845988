/*
 * Shows one record read-only. It joins the names from getFields and queries
 * mobileApp/queryListView for the record whose id field equals the id extra. It then adds a
 * label/value row for each non-empty field, in field order. Layout, title, entity, id field and
 * fields are protected hooks read during onCreate and loadEvent, so a subclass can reuse the whole
 * flow for another entity by overriding them.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.Map;

/**
 * 事件详情（只读）：按 activityId 取一条记录，逐行显示有值的字段。extras：activityId（必需），
 * systemType、eventMsgParam（来源，不影响显示）。动态详情（FreshDetailActivity）沿用此页，换实体和字段。
 */
public class EventViewGraphActivity extends BaseActivity {

	// 显示的字段及其标签，按此顺序
	private static final String[][] FIELDS = { { "content", "内容" }, { "beginTime", "开始时间" },
			{ "endTime", "结束时间" }, { "location", "地点" }, { "principalId", "负责人" },
			{ "createdBy", "创建人" }, { "createdOn", "创建时间" }, { "finished", "完成状态" } };

	private LinearLayout contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hooks run inside onCreate, so an override must not rely on subclass state that is
		// set after super.onCreate returns.
		setContentView(getLayoutId());
		((TextView) findViewById(R.id.record_detail_view_activity_title)).setText(getScreenTitle());
		contentLayout = (LinearLayout) findViewById(R.id.record_detail_view_activity_content_lay);
		ImageView backButton = (ImageView) findViewById(R.id.record_detail_view_activity_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The id field's name is also the extra's name; a missing extra reaches loadEvent as null.
		loadEvent(getIntent().getStringExtra(getIdFieldName()));
	}

	// 页面布局，需有 record_detail_view_activity 的标题、返回和内容区
	protected int getLayoutId() {
		return R.layout.record_detail_view_activity;
	}

	protected String getScreenTitle() {
		return "事件详情";
	}

	protected String getEntityName() {
		return "Activity";
	}

	// 记录的 id 字段，也是传入 id 的 extra 名
	protected String getIdFieldName() {
		return "activityId";
	}

	// 显示的字段名及标签
	protected String[][] getFields() {
		return FIELDS;
	}

	protected void loadEvent(String activityId) {
		StringBuilder fieldNames = new StringBuilder();
		for (String[] field : getFields()) {
			// Names are joined with @@@, so the default fields start
			// content@@@beginTime@@@endTime.
			fieldNames.append(fieldNames.length() > 0 ? "@@@" : "").append(field[0]);
		}
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		// Only the first match is requested.
		params.put("maxResults", 1);
		params.put("entityName", getEntityName());
		params.put("fieldNames", fieldNames.toString());
		// String.valueOf turns a null id into the text null, and doubled quotes keep the id inside
		// the literal; for id 42 the criteria is (activityId='42').
		params.put("criteria", "(" + getIdFieldName() + "='" + String.valueOf(activityId).replace("'", "''") + "')");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// An error shows a generic message and an empty result shows the not-found
				// message; otherwise only the first row is displayed.
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(EventViewGraphActivity.this, R.string.request_data_wrong);
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseDynamicList(response);
				if (entity.getData() == null || entity.getData().isEmpty()) {
					ToastUtils.showToast(EventViewGraphActivity.this, "该记录不存在或已删除");
					return;
				}
				showFields(entity.getData().get(0));
			}
		});
	}

	/**
	 * Rows are appended rather than replaced, so every call adds to what is already shown.
	 */
	protected void showFields(Map<String, String> record) {
		for (String[] field : getFields()) {
			String value = record.get(field[0]);
			// Null or empty values are skipped, so the screen can show fewer rows than there are
			// fields.
			if (value == null || value.length() == 0) {
				continue;
			}
			View row = LayoutInflater.from(this).inflate(
					R.layout.scan_qrcode_result_hint_activity_under_deposit_item_cell_build_layout, contentLayout, false);
			((TextView) row.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_label_tv))
					.setText(field[1]);
			((TextView) row.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_value_tv))
					.setText(value);
			contentLayout.addView(row);
		}
	}
}
