/*
 * Lists, adds and deletes the current user's quick phrases for one entity kind, all through server
 * calls. loadWords fills two parallel lists: wordIds holds the record ids and the adapter holds
 * the text, so a list position maps to the record to delete. Each successful add or delete calls
 * loadWords again instead of editing the lists locally, so the screen shows the server's list
 * after each change. The entity kind comes from the launching intent and is read once in onCreate,
 * before any request is sent.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dialog.common.listener.ConfirmCallback;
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
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 快捷短语设置：列出当前用户为某实体（extra entityName：Activity/Task/Feed）建的快捷短语，可添加，点一条可删除
 */
public class ManageQuickWordActivity extends BaseActivity {

	private String entityName;
	/**
	 * Record ids in the same order as the adapter's rows; index i here is the id of row i, which
	 * the delete confirmation relies on.
	 */
	private final List<String> wordIds = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private EditText inputEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_quick_word_activity);
		// May be null if the extra is missing; quote turns null into an empty string inside the
		// query, and addWord sends the value unchanged.
		entityName = getIntent().getStringExtra("entityName");
		inputEdit = (EditText) findViewById(R.id.manage_quick_word_input_et);
		findViewById(R.id.manage_quick_word_back_iv).setOnClickListener(this);
		findViewById(R.id.manage_quick_word_add_btn).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.manage_quick_word_lv);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Deletion happens only from the dialog's confirm callback; the position is final
				// so the callback can still look up the id when the user confirms.
				ConfirmDialog.show(ManageQuickWordActivity.this, getString(R.string.manage_quick_word_delete), 16,
						getString(R.string.manage_quick_word_delete_ok), getString(R.string.manage_quick_word_delete_cancel),
						new ConfirmCallback() {
							@Override
							public void onConfirm() {
								deleteWord(wordIds.get(position));
							}
						}, null);
			}
		});
		loadWords();
	}

	private void loadWords() {
		RequestParams params = new RequestParams();
		// Only the first 100 phrases are fetched, newest first by createdOn.
		params.put("firstResult", 0);
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		// Both values are placed inside quoted text in the criteria, so each passes through quote
		// first; for example O'Neil becomes O''Neil and stays inside its quotes.
		params.put("criteria", String.format(" entityName = '%s' and createdBy='%s' order by createdOn desc ",
				quote(entityName), quote(WiseApplication.getCurrentUserId())));
		HttpUtils.sendRequest("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(ManageQuickWordActivity.this, R.string.request_data_wrong);
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
				// Both lists are cleared together and refilled in the same loop to keep them
				// aligned; a null entity or null data leaves the list empty.
				wordIds.clear();
				adapter.clear();
				if (entity != null && entity.getData() != null) {
					for (Map<String, String> row : entity.getData()) {
						wordIds.add(row.get("quickWordId"));
						adapter.add(row.get("content"));
					}
				}
			}
		});
	}

	// 单引号加倍，值留在条件的引号内
	private static String quote(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	private void addWord(String content) {
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("content", content);
		entityData.put("entityName", entityName);
		entityData.put("applyToAll", "0");
		RequestParams params = new RequestParams();
		params.put("entityName", "QuickWord");
		params.put("entityData", JsonUtil.toJson(entityData));
		HttpUtils.sendRequest("mobileApp/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(ManageQuickWordActivity.this, R.string.please_try_again);
				} else {
					// The input is cleared only after the server accepts the phrase, so a failed
					// add keeps the text for another try.
					inputEdit.setText("");
					loadWords();
				}
			}
		});
	}

	private void deleteWord(String wordId) {
		RequestParams params = new RequestParams();
		params.put("entityId", wordId);
		HttpUtils.sendRequest("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(ManageQuickWordActivity.this, R.string.please_try_again);
				} else {
					loadWords();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manage_quick_word_add_btn:
			// Input made only of whitespace trims to empty and sends nothing.
			String content = inputEdit.getText().toString().trim();
			if (content.length() > 0) {
				addWord(content);
			}
			break;
		case R.id.manage_quick_word_back_iv:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		default:
			break;
		}
	}
}
