/*
 * Multi-select list backed by the lookup search endpoint and re-queried on every edit of the
 * search box. Each response rebuilds rowIds and the adapter in parallel, then restores check marks
 * from selected. selected survives searches and alone supplies the result. loadSeq tags each
 * request so only the newest response is applied. Confirm returns the chosen IDs and names as two
 * parallel lists under code 2031; back finishes without a result.
 */
package com.velnorel.tubaobao.activity.crm.lookup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多选引用字段（referencelist）的选择列表：列出被引用实体lookupEntity的记录（可搜索，按relationField过滤），
 * 勾选多条后确定，以结果码2031返回字段名field、所选记录的ID列表idValue和名称列表fieldValue，以及表单实体entityName
 */
public class MultipleReferenceListActiviry extends BaseActivity {

	private String fieldName;
	private String lookupEntity;
	private String lookupShowFields;
	private String relationField;
	private String entityName;

	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * rowIds[i] is the record ID of adapter row i; the click handler maps a position to a record
	 * through it.
	 */
	private List<String> rowIds = new ArrayList<String>();
	/** 已勾选的记录：ID → 名称，按勾选顺序；换一个搜索词后仍然保留 */
	private Map<String, String> selected = new LinkedHashMap<String, String>();
	/** 最近一次发出的查询序号，只显示与之对应的返回结果 */
	private int loadSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lookup_multiple_list_activity);

		Intent intent = getIntent();
		fieldName = intent.getStringExtra("field");
		lookupEntity = intent.getStringExtra("lookupEntity");
		lookupShowFields = intent.getStringExtra("lookupShowFields");
		relationField = intent.getStringExtra("relationField");
		entityName = intent.getStringExtra("EntityName");

		findViewById(R.id.lookup_multiple_back_btn).setOnClickListener(this);
		findViewById(R.id.lookup_multiple_confirm_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.lookup_multiple_title_tv)).setText(R.string.please_select);

		listView = (ListView) findViewById(R.id.lookup_multiple_listview);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String recordId = rowIds.get(position);
				// In CHOICE_MODE_MULTIPLE the ListView toggles the row's check before calling this
				// listener, so isItemChecked already reports the new state.
				if (listView.isItemChecked(position)) {
					// Keyed by record ID, so a record picked again under another search is stored
					// once, with the name taken from its row.
					selected.put(recordId, adapter.getItem(position));
				} else {
					selected.remove(recordId);
				}
			}
		});

		EditText searchBox = (EditText) findViewById(R.id.lookup_multiple_search_box);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke sends a request. Trimming makes a whitespace-only box behave like
				// an empty one.
				loadRecords(s.toString().trim());
			}
		});
		loadRecords("");
	}

	private void loadRecords(String searchText) {
		RequestParams params = new RequestParams();
		params.put("lookupEntity", lookupEntity);
		params.put("lookupShowFields", lookupShowFields);
		params.put("cascadeQuery", relationField);
		params.put("searchText", searchText);
		params.put("firstResult", "0");
		params.put("maxResults", "100");
		// The initial load is 1; typing "a" then "ab" sends 2 and 3. If the reply to 2 arrives
		// after the reply to 3, 2 differs from loadSeq and is dropped.
		final int seq = ++loadSeq;
		HttpUtils.request("mobileApp/lookupShowListSearch", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The staleness check runs before validation, so an outdated failing reply shows
				// no toast either.
				if (seq != loadSeq) {
					return;
				}
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					ToastUtils.showToast(MultipleReferenceListActiviry.this, "数据获取失败");
					return;
				}
				List<LookupListItem> items = JsonUtil.fromJson(response, new TypeToken<List<LookupListItem>>() {
				});
				showRecords(items);
			}
		});
	}

	private void showRecords(List<LookupListItem> items) {
		adapter.clear();
		rowIds.clear();
		// New rows reuse old positions, so old check marks must be cleared or they would land on
		// different records.
		listView.clearChoices();
		for (LookupListItem item : items) {
			String recordId = "";
			String name = "";
			if (item.getFields() != null) {
				for (LookupListItemField field : item.getFields()) {
					// If several fields carry a flag, the last one wins; with none flagged, the ID
					// or name stays "".
					if (field.getIsEntityPrimaryKey()) {
						recordId = field.getFieldValue();
					}
					if (field.getIsShowField()) {
						name = field.getFieldValue();
					}
				}
			}
			rowIds.add(recordId);
			adapter.add(name);
		}
		for (int i = 0; i < rowIds.size(); i++) {
			// Rows whose ID is already in selected are checked again, so earlier picks stay marked
			// when they reappear in new results.
			listView.setItemChecked(i, selected.containsKey(rowIds.get(i)));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lookup_multiple_back_btn) {
			finish();
		} else if (v.getId() == R.id.lookup_multiple_confirm_btn) {
			Intent data = new Intent();
			data.putExtra("field", fieldName);
			// A LinkedHashMap's keySet and values iterate in the same insertion order, so
			// idValue[i] and fieldValue[i] describe the same record. Picks hidden by the current
			// search are still included.
			data.putStringArrayListExtra("idValue", new ArrayList<String>(selected.keySet()));
			data.putStringArrayListExtra("fieldValue", new ArrayList<String>(selected.values()));
			data.putExtra("entityName", entityName);
			setResult(2031, data);
			finish();
		}
	}
}
