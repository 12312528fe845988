/*
 * Lets the user pick one related record from the JSON list the caller passes in relateRecordList.
 * All records are parsed once. On every text change they are filtered by content substring into
 * shownRecords, and each kept record is mirrored as a display line in the adapter, so list
 * positions index shownRecords directly. A tap returns that record's content, entity label and id
 * with result code 4002 and closes the screen.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.model.crm.account.RelateRecordEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择关联记录：列出调用方传来的可关联记录（relateRecordList，getRelateRecordList的原始JSON），可按内容搜索，
 * 点选一条后以4002返回 relateRecordContent、relateRecordEntityLabel、relateRecordId
 */
public class RelateRecordSearchActivity extends BaseActivity {

	private List<RelateRecordEntity> records;
	/**
	 * Kept in step with the adapter's rows: same order and same length.
	 */
	private final List<RelateRecordEntity> shownRecords = new ArrayList<RelateRecordEntity>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relate_record_search_activity);
		records = JsonUtil.fromJson(getIntent().getStringExtra("relateRecordList"),
				new TypeToken<List<RelateRecordEntity>>() {
				});
		// A null parse result becomes an empty list.
		if (records == null) {
			records = new ArrayList<RelateRecordEntity>();
		}
		findViewById(R.id.relate_record_search_back_iv).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.relate_record_search_lv);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes shownRecords, which holds because showRecords fills it and
				// the adapter together.
				RelateRecordEntity record = shownRecords.get(position);
				Intent data = new Intent();
				data.putExtra("relateRecordContent", record.getContent());
				data.putExtra("relateRecordEntityLabel", record.getEntityLabel());
				data.putExtra("relateRecordId", record.getId());
				setResult(4002, data);
				finish();
				ActivityTransitionUtils.applyExitTransition(RelateRecordSearchActivity.this);
			}
		});
		((EditText) findViewById(R.id.relate_record_search_input_et)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Surrounding spaces are ignored; matching is case-sensitive, as String.contains
				// is.
				showRecords(s.toString().trim());
			}
		});
		// An empty keyword matches every record with non-null content, since contains("") is true.
		showRecords("");
	}

	// 只显示内容包含关键字的记录
	private void showRecords(String keyword) {
		shownRecords.clear();
		adapter.clear();
		for (RelateRecordEntity record : records) {
			// Records with null content never appear, whatever the keyword.
			if (record.getContent() != null && record.getContent().contains(keyword)) {
				shownRecords.add(record);
				// A record with label L and content C shows as L - C.
				adapter.add(record.getEntityLabel() + " - " + record.getContent());
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.relate_record_search_back_iv) {
			finish();
			// Other clicks do nothing here.
			ActivityTransitionUtils.applyExitTransition(this);
		}
	}
}
