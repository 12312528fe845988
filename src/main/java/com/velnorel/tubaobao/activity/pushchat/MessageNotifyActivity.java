/*
 * Fetches up to 50 notifications, newest first, into a two-line list of content and creation time.
 * After a good reply it resets the message tag through WiseApplication. The list is loaded once,
 * in onCreate, and is not refreshed while the page stays open.
 */
package com.velnorel.tubaobao.activity.pushchat;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * 通知：列出当前用户可见的通知（新的在前）；看过后清除"我的消息"的未读标记
 */
public class MessageNotifyActivity extends BaseActivity {

	private ListView listView;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_activity);
		((TextView) findViewById(R.id.message_list_activity_title_tv)).setText("通知");
		findViewById(R.id.message_list_activity_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.message_list_activity_lv);
		emptyText = (TextView) findViewById(R.id.message_list_activity_empty_tv);
		loadNotifications();
	}

	private void loadNotifications() {
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "50");
		params.put("entityName", "Notification");
		params.put("fieldNames", "subject@@@content@@@createdOn");
		// The criteria adds no condition of its own; it only orders by creation time, newest
		// first.
		params.put("criteria", "(1=1) order by createdOn desc");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A malformed or error reply shows a toast and returns before the tag update, so
				// the unread mark stays as it was.
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(MessageNotifyActivity.this, R.string.request_data_wrong);
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
				List<Map<String, String>> rows = entity.getData();
				emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
				// text1 shows content and text2 shows createdOn, read from each row by the
				// requested field names.
				listView.setAdapter(new SimpleAdapter(MessageNotifyActivity.this, rows,
						android.R.layout.simple_list_item_2, new String[] { "content", "createdOn" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
				// This runs only after the list has been filled from a good reply.
				WiseApplication.updateMessageTag(MessageNotifyActivity.this, "0");
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the back view is registered with this listener, so any click here closes the page.
		finish();
		ActivityTransitionUtils.applyBackTransition(this);
	}
}
