/*
 * Shows the current user's drafts, fetched from draft/getDraftList, in a list whose adapter starts
 * empty. Tapping a draft opens the generic create page with the whole draft entity as an extra and
 * waits for it to return. Whatever the result, coming back from that page fetches the list again,
 * so saved or changed drafts show as they now are.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.adapter.crm.DraftRecordAdapter;
import com.velnorel.tubaobao.model.generic.DraftRecordEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 草稿箱：列出当前用户保存的草稿（draft/getDraftList）。点一条以该草稿打开新建页，
 * 新建页保存或再存为草稿后返回时重新加载。
 */
public class DraftRecordListActivity extends BaseActivity {

	/**
	 * Request code for the create page opened from a draft; onActivityResult reacts only to this
	 * code.
	 */
	private static final int REQUEST_OPEN_DRAFT = 1;

	private DraftRecordAdapter adapter;
	private View emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draft_record_list_activity);
		emptyView = findViewById(R.id.draft_record_list_activity_empty_tv);
		findViewById(R.id.draft_record_list_activity_back_btn).setOnClickListener(this);
		adapter = new DraftRecordAdapter(this, new ArrayList<DraftRecordEntity>());
		adapter.setOnItemClickListener(new DraftRecordAdapter.DraftRecordItemClickListener() {
			@Override
			public void onItemClick2(View v, DraftRecordEntity entity) {
				Intent intent = new Intent(DraftRecordListActivity.this, GenericActivity.class);
				intent.putExtra("entityName", entity.getEntityName());
				// Opened as a new-record page, with the draft passed along under draftRecordData.
				intent.putExtra("pageStatus", "NEWPAGE");
				intent.putExtra("draftRecordData", entity);
				startActivityForResult(intent, REQUEST_OPEN_DRAFT);
			}
		});
		((ListView) findViewById(R.id.draft_record_list_activity_lv)).setAdapter(adapter);
		loadDrafts();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.draft_record_list_activity_back_btn) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_OPEN_DRAFT) {
			// Reloads for any result code, including a plain back press.
			loadDrafts();
		}
	}

	private void loadDrafts() {
		HttpUtils.post("draft/getDraftList", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(DraftRecordListActivity.this, JsonUtil.getErrorMessage(response));
					return;
				}
				List<DraftRecordEntity> drafts = JsonUtil.fromJson(response,
						new TypeToken<List<DraftRecordEntity>>() {
						});
				// A reply that parses to null counts as no drafts, so the empty view still shows.
				if (drafts == null) {
					drafts = new ArrayList<DraftRecordEntity>();
				}
				adapter.refresh(drafts);
				// The empty hint is shown only when there are no drafts and is hidden otherwise.
				emptyView.setVisibility(drafts.size() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
}
