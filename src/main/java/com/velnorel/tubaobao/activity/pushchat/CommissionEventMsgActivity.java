/*
 * Shows the unfinished tasks of system type 4, soonest end time first, and opens the tapped one in
 * EventViewGraphActivity. The list is requested again in every onResume, so it also refreshes when
 * the user comes back from a task page. Each good reply replaces rows. That list backs the adapter
 * and is also read by the click handler, so a row's position maps to the same entry in rows.
 */
package com.velnorel.tubaobao.activity.pushchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * 待办：列出未完成的任务（按截止时间），点一项打开该任务
 */
public class CommissionEventMsgActivity extends BaseActivity {

	private ListView listView;
	private TextView emptyText;
	private List<Map<String, String>> rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_activity);
		((TextView) findViewById(R.id.message_list_activity_title_tv)).setText("待办");
		// The back view is the only view this class registers with its own onClick, which closes
		// the page.
		findViewById(R.id.message_list_activity_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.message_list_activity_lv);
		emptyText = (TextView) findViewById(R.id.message_list_activity_empty_tv);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CommissionEventMsgActivity.this, EventViewGraphActivity.class);
				// rows is the list given to the adapter, so position picks the map that row shows.
				// Its activityId is read under the field name requested in loadTasks.
				intent.putExtra("activityId", rows.get(position).get("activityId"));
				// 4 is the same system type code that the list query filters on.
				intent.putExtra("systemType", 4);
				intent.putExtra("eventMsgParam", "eventMsgParam");
				startActivity(intent);
				ActivityTransitionUtils.applyEnterAnimation(CommissionEventMsgActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadTasks();
	}

	private void loadTasks() {
		RequestParams params = new RequestParams();
		// Only the first page is requested: rows 0 to 49. A 51st open task is not listed.
		params.put("firstResult", "0");
		params.put("maxResults", "50");
		params.put("entityName", "Activity");
		// The field names are joined by @@@. The returned rows are read by these same names:
		// content and endTime for display, and activityId on click.
		params.put("fieldNames", "activityId@@@content@@@endTime");
		params.put("criteria", "(systemTypeCode=4) and (finished='0') order by endTime");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On a malformed or error reply only a toast appears. rows, the adapter and the
				// empty text keep their previous state.
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(CommissionEventMsgActivity.this, R.string.request_data_wrong);
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
				rows = entity.getData();
				// The empty text shows only when the reply holds zero rows.
				emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
				listView.setAdapter(new SimpleAdapter(CommissionEventMsgActivity.this, rows,
						android.R.layout.simple_list_item_2, new String[] { "content", "endTime" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		finish();
		ActivityTransitionUtils.applyBackTransition(this);
	}
}
