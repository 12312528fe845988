/*
 * Walks a tree of lookup records one level at a time, fetching each level from
 * mobileApp/lookupShowListSearch with a cascadeQuery built from the chosen parent. path holds the
 * chain of opened records, and currentItems holds the rows on screen. Both change only in the
 * success callback, so a failed request leaves the previous level shown. Reaching a leaf and
 * pressing confirm both end in finishWithSelection, which writes extras into the launching Intent
 * and returns code 2001. Back re-requests the previous parent's children and lets openLevel trim
 * path.
 */
package com.velnorel.tubaobao.activity.crm.lookup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItemField;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分级引用（科目Subject、地区Area）的逐级选择：先列出顶级记录（parentId为空，或按relationField过滤），
 * 点一条记录列出它的下级，没有下级时即选中它；"确定"选中当前这一级的上级记录，返回键回到上一级。
 * 与LookupEntityListActivity一样以结果码2001返回idValue、fieldValue、field、entityName和回填数据backfillData
 * （调用者传入的其他参数如editLayoutId原样带回）
 */
public class MultiLinkageLookupActivity extends BaseActivity {

	private String fieldName;
	private String lookupEntity;
	private String lookupShowFields;
	private String relationField;
	/**
	 * Maps a source field name to a target field name. When absent, every field is backfilled
	 * under its own name.
	 */
	private HashMap<String, String> fieldMapping;

	private TextView titleText;
	private ArrayAdapter<String> adapter;
	/**
	 * Parallel to the adapter rows by position; the click handler indexes into it.
	 */
	private List<LookupListItem> currentItems = new ArrayList<LookupListItem>();
	/** 已进入的各级记录，最后一项是当前列表的上级 */
	private List<LookupListItem> path = new ArrayList<LookupListItem>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_multiple_list_activity);

		Intent intent = getIntent();
		fieldName = intent.getStringExtra("field");
		lookupEntity = intent.getStringExtra("lookupEntity");
		lookupShowFields = intent.getStringExtra("lookupShowFields");
		relationField = intent.getStringExtra("relationField");
		fieldMapping = (HashMap<String, String>) intent.getSerializableExtra("fieldMapping");

		findViewById(R.id.lookup_multiple_back_btn).setOnClickListener(this);
		findViewById(R.id.lookup_multiple_confirm_btn).setOnClickListener(this);
		findViewById(R.id.lookup_multiple_search_box).setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.lookup_multiple_title_tv);

		ListView listView = (ListView) findViewById(R.id.lookup_multiple_listview);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every click sends a request. The record is selected only if that request returns
				// no children.
				openLevel(currentItems.get(position));
			}
		});
		openLevel(null);
	}

	/**
	 * 列出parent的下级（parent为null时列出顶级）；parent没有下级时选中parent
	 */
	private void openLevel(final LookupListItem parent) {
		String cascadeQuery;
		if (parent != null) {
			// Doubles single quotes so an ID containing one stays inside the quoted literal:
			// O'Neil becomes parentId='O''Neil'.
			cascadeQuery = "parentId='" + getFieldValue(parent, true).replace("'", "''") + "'";
		} else if (relationField != null && !"".equals(relationField)) {
			// For the top level, a non-empty relationField is sent as the whole filter instead of
			// the parentId condition.
			cascadeQuery = relationField;
		} else {
			cascadeQuery = "parentId=''";
		}
		RequestParams params = new RequestParams();
		params.put("lookupEntity", lookupEntity);
		params.put("lookupShowFields", lookupShowFields);
		params.put("cascadeQuery", cascadeQuery);
		params.put("searchText", "");
		params.put("firstResult", "0");
		// Only the first 100 rows of a level are requested; a level with more rows shows just
		// those.
		params.put("maxResults", "100");
		HttpUtils.request("mobileApp/lookupShowListSearch", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(MultiLinkageLookupActivity.this, "数据获取失败");
					return;
				}
				List<LookupListItem> items = JsonUtil.fromJson(response, new TypeToken<List<LookupListItem>>() {
				});
				// An empty child list for a real parent marks it as a leaf: it is returned at
				// once, and path and the list stay as they were. At the top level, an empty result
				// just shows an empty list.
				if (parent != null && items.isEmpty()) {
					finishWithSelection(parent);
					return;
				}
				// Top level clears path, and a parent already in path (reached by going back)
				// truncates everything after it. Any other parent is appended. Example: path [A,
				// B, C] and back opens B, so the path becomes [A, B].
				if (parent == null) {
					path.clear();
				} else if (path.contains(parent)) {
					path.subList(path.indexOf(parent) + 1, path.size()).clear();
				} else {
					path.add(parent);
				}
				showItems(items);
			}
		});
	}

	private void showItems(List<LookupListItem> items) {
		currentItems = items;
		adapter.clear();
		for (LookupListItem item : items) {
			adapter.add(getFieldValue(item, false));
		}
		// The title is the show name of the deepest opened record, or the prompt when at the top
		// level.
		titleText.setText(path.isEmpty() ? getString(R.string.please_select)
				: getFieldValue(path.get(path.size() - 1), false));
	}

	/** 记录的ID（primaryKey为true）或显示名 */
	private static String getFieldValue(LookupListItem item, boolean primaryKey) {
		// Returns the first field carrying the requested flag. A null value or no such field gives
		// "", so callers never get null.
		if (item.getFields() != null) {
			for (LookupListItemField field : item.getFields()) {
				if (primaryKey ? field.getIsEntityPrimaryKey() : field.getIsShowField()) {
					return field.getFieldValue() == null ? "" : field.getFieldValue();
				}
			}
		}
		return "";
	}

	/**
	 * 返回所选记录；回填数据同LookupEntityListActivity：有字段映射时只含映射的字段（以目标字段名），
	 * 否则含记录的全部字段（引用字段另有"-value"为ID），但不含本字段
	 */
	private void finishWithSelection(LookupListItem item) {
		HashMap<String, String> backfillData = new HashMap<String, String>();
		if (item.getFields() != null) {
			for (LookupListItemField field : item.getFields()) {
				String target = field.getFieldName();
				if (fieldMapping != null) {
					// With a mapping, fields that have no target are skipped entirely.
					target = fieldMapping.get(field.getFieldName());
					if (target == null) {
						continue;
					}
				}
				backfillData.put(target, field.getFieldValue());
				if (field.getIsRefField()) {
					// Reference fields also store their ID under the target name plus "-value",
					// e.g. "owner-value".
					backfillData.put(target + "-value", field.getIdValue());
				}
			}
		}
		if (fieldMapping == null) {
			// The lookup field itself is dropped only in the unmapped case; a mapping may still
			// target it.
			backfillData.remove(fieldName);
		}

		// Reusing the launching Intent carries back every extra the caller passed. entityName is
		// copied from the caller's "EntityName" extra.
		Intent data = getIntent();
		data.putExtra("idValue", getFieldValue(item, true));
		data.putExtra("fieldValue", getFieldValue(item, false));
		data.putExtra("field", fieldName);
		data.putExtra("backfillData", backfillData);
		data.putExtra("entityName", data.getStringExtra("EntityName"));
		setResult(2001, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lookup_multiple_back_btn) {
			onBackPressed();
		} else if (v.getId() == R.id.lookup_multiple_confirm_btn) {
			// At the top level no parent exists, so confirm only prompts. Otherwise it picks the
			// record whose children are listed.
			if (path.isEmpty()) {
				ToastUtils.showToast(this, R.string.please_select);
			} else {
				finishWithSelection(path.get(path.size() - 1));
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (path.isEmpty()) {
			finish();
			return;
		}
		// With one opened record this returns to the top level; otherwise it reopens the previous
		// parent, and openLevel truncates path to end at it.
		openLevel(path.size() < 2 ? null : path.get(path.size() - 2));
	}
}
