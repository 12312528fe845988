/*
 * Fetches up to 500 Attachment rows in one queryListView request with no filter and lists each
 * one's file name and creation time. Tapping a row passes its URL and name to
 * FileFragmentDownloadActivity. The files field is filled only when a response succeeds, and
 * showFiles reads it.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * 文档：列出可见的附件（文件名、上传时间），点一个下载并打开（FileFragmentDownloadActivity）
 */
public class FileActivity extends BaseActivity {

	/**
	 * Everything is fetched in one request, so rows past this count are not shown.
	 */
	private static final int MAX_RESULTS = 500;

	private List<Map<String, String>> files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w3a_list_activity);
		((TextView) findViewById(R.id.w3a_list_activity_title_tv)).setText(R.string.w3a_file_title);
		findViewById(R.id.w3a_list_activity_back_iv).setOnClickListener(this);
		loadFiles();
	}

	private void loadFiles() {
		RequestParams params = new RequestParams();
		params.put("entityName", "Attachment");
		// Only the URL and file name are used when a row is tapped; attachmentId is fetched but
		// not read here.
		params.put("fieldNames", "attachmentId@@@attachmentFileName@@@attachmentFileUrl@@@createdOn");
		params.put("criteria", "(1=1)");
		params.put("firstResult", "0");
		params.put("maxResults", String.valueOf(MAX_RESULTS));
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error response, files stays unset and the list is not built.
				if (JsonUtil.hasError(response)) {
					Toast.makeText(FileActivity.this, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
					return;
				}
				files = JsonUtil.parseListViewEntity(response).getData();
				showFiles();
			}
		});
	}

	private void showFiles() {
		// The empty-state text is shown only when the parsed list has no rows.
		findViewById(R.id.w3a_list_activity_empty_tv).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
		ListView listView = (ListView) findViewById(R.id.w3a_list_activity_lv);
		// Each successful load installs a new adapter over the current files list.
		listView.setAdapter(new SimpleAdapter(this, files, android.R.layout.simple_list_item_2,
				new String[] { "attachmentFileName", "createdOn" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(FileActivity.this, FileFragmentDownloadActivity.class);
				// A plain ListView has no header rows here, so the click position indexes files
				// directly.
				intent.putExtra("downloadFileUrl", files.get(position).get("attachmentFileUrl"));
				intent.putExtra("downloadFileName", files.get(position).get("attachmentFileName"));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the back icon is registered with this listener.
		if (v.getId() == R.id.w3a_list_activity_back_iv) {
			finish();
		}
	}
}
