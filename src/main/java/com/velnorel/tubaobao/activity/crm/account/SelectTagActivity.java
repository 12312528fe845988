/*
 * Builds a checkable tag list from the tags passed in, which start checked, and the tags
 * remembered for this entity kind, which start unchecked, and lets the user add more. On confirm
 * it returns the checked tags joined by commas with result code 2005. It also stores the whole
 * list, checked or not, in the tagHistory preferences under the entity name, to seed the next
 * visit. Going back returns nothing and stores nothing.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择标签：列出当前的标签（extra tags，已勾选）和本实体（extra entityName）用过的标签，可添加新标签；
 * 确定后以2005返回勾选的标签（tags，逗号分隔），并记住这些标签供下次选择
 */
public class SelectTagActivity extends BaseActivity {

	private static final String SEPARATOR = ",";

	private String entityName;
	/**
	 * The adapter is built on this list itself, so changes here show after notifyDataSetChanged.
	 */
	private final List<String> tagList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView listView;
	private EditText inputEdit;
	private SharedPreferences tagHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_tag_activity);
		entityName = getIntent().getStringExtra("entityName");
		tagHistory = getSharedPreferences("tagHistory", MODE_PRIVATE);
		listView = (ListView) findViewById(R.id.select_tag_lv);
		inputEdit = (EditText) findViewById(R.id.select_tag_input_et);
		findViewById(R.id.select_tag_back_iv).setOnClickListener(this);
		findViewById(R.id.select_tag_ok_tv).setOnClickListener(this);
		findViewById(R.id.select_tag_add_btn).setOnClickListener(this);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, tagList);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (String tag : split(getIntent().getStringExtra("tags"))) {
			addTag(tag);
		}
		// String.valueOf turns a missing entity name into the key null, the same key used when
		// saving.
		for (String tag : split(tagHistory.getString(String.valueOf(entityName), ""))) {
			if (!tagList.contains(tag)) {
				tagList.add(tag);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private static List<String> split(String tags) {
		// Example: ' a, ,b ' gives [a, b], because each part is trimmed and blank parts are
		// dropped.
		List<String> result = new ArrayList<String>();
		if (tags != null) {
			for (String tag : tags.split(SEPARATOR)) {
				if (tag.trim().length() > 0) {
					result.add(tag.trim());
				}
			}
		}
		return result;
	}

	// 加入并勾选一个标签
	private void addTag(String tag) {
		if (!tagList.contains(tag)) {
			tagList.add(tag);
			adapter.notifyDataSetChanged();
		}
		// A tag already in the list is not added twice but is still checked at its existing
		// position.
		listView.setItemChecked(tagList.indexOf(tag), true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_tag_add_btn:
			// Commas become spaces so that a new tag cannot split into several when the list is
			// joined and read back.
			String tag = inputEdit.getText().toString().replace(SEPARATOR, " ").trim();
			if (tag.length() > 0) {
				addTag(tag);
				inputEdit.setText("");
			}
			break;
		case R.id.select_tag_ok_tv:
			List<String> checked = new ArrayList<String>();
			for (int i = 0; i < tagList.size(); i++) {
				if (listView.isItemChecked(i)) {
					checked.add(tagList.get(i));
				}
			}
			// Every tag in the list is saved, unchecked ones included, so a tag once added keeps
			// appearing for this entity.
			tagHistory.edit().putString(String.valueOf(entityName), TextUtils.join(SEPARATOR, tagList)).apply();
			Intent data = new Intent();
			data.putExtra("tags", TextUtils.join(SEPARATOR, checked));
			setResult(2005, data);
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		case R.id.select_tag_back_iv:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		default:
			break;
		}
	}
}
