/*
 * Searches events by content text and lists up to 50 matches, newest created first. The query
 * starts from the caller's defaultCriteria, or from an always-true condition when that is blank,
 * and adds a content filter when text is entered. It is posted to mobileApp/queryListView for
 * either the Task or the Activity entity. Row building, field names and opening a tapped row are
 * delegated to EventListInformationFragment, so this screen owns only the query and the result
 * list.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.common.EventListInformationFragment;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按内容搜索事件。extras：searchTitleTV（标题里的类型名），defaultCriteria（列表的默认条件），
 * type（"task" 查任务实体Task，否则查Activity）。点结果打开事件详情。
 */
public class EventSearchActivity extends BaseActivity {

	/**
	 * Sent as maxResults with firstResult 0, so only the first page of matches is fetched.
	 */
	private static final int MAX_RESULTS = 50;

	private EditText inputView;
	private TextView emptyView;
	private String defaultCriteria;
	private String entityName;
	/**
	 * Shared with the adapter and refilled in place after each successful search, so the adapter's
	 * reference stays valid.
	 */
	private List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_search_activity);
		String title = getIntent().getStringExtra("searchTitleTV");
		defaultCriteria = getIntent().getStringExtra("defaultCriteria");
		if (defaultCriteria == null || defaultCriteria.trim().length() == 0) {
			// (1=1) keeps the later and-clause well-formed when no default is given.
			defaultCriteria = " (1=1) ";
		}
		// Any type other than exactly task, including none, searches Activity.
		entityName = "task".equals(getIntent().getStringExtra("type")) ? "Task" : "Activity";

		((TextView) findViewById(R.id.event_search_activity_title_tv)).setText("搜索" + (title == null ? "" : title));
		inputView = (EditText) findViewById(R.id.event_search_activity_input_et);
		emptyView = (TextView) findViewById(R.id.event_search_activity_empty_tv);
		ListView listView = (ListView) findViewById(R.id.event_search_activity_lv);
		adapter = EventListInformationFragment.createListAdapter(this, results);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventListInformationFragment.openEvent(EventSearchActivity.this, results.get(position));
			}
		});
		inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the same query as the button and consumes the
				// event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.event_search_activity_search_btn).setOnClickListener(this);
		findViewById(R.id.event_search_activity_back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class sees the click first; only the two ids below are handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.event_search_activity_search_btn:
			search();
			break;
		case R.id.event_search_activity_back_btn:
			finish();
			break;
		default:
			break;
		}
	}

	private void search() {
		String text = inputView.getText().toString().trim();
		String criteria = defaultCriteria;
		// An empty box searches with the default criteria alone, listing the newest events.
		if (text.length() > 0) {
			// Single quotes are doubled so the text stays inside the quoted literal; for the text
			// ab the clause becomes and (content like '%ab%').
			criteria += " and (content like '%" + text.replace("'", "''") + "%')";
		}
		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", String.valueOf(MAX_RESULTS));
		params.put("entityName", entityName);
		params.put("fieldNames", EventListInformationFragment.FIELD_NAMES);
		// The ordering is appended to the criteria string itself rather than sent as a separate
		// parameter.
		params.put("criteria", criteria + " order by createdOn desc");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error the previous results stay on screen.
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(EventSearchActivity.this, JsonUtil.getErrorMessage(response));
					return;
				}
				results.clear();
				results.addAll(EventListInformationFragment.prepareRows(
						JsonUtil.parseDataCollection(response).getData()));
				adapter.notifyDataSetChanged();
				// The empty hint appears only after a successful search that returned no rows.
				emptyView.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
}
