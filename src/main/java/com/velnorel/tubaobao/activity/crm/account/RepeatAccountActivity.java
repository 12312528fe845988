/*
 * Shows the duplicate records from a create request's response as a multi-choice list and returns
 * the user's decision to the caller. onCreate parses the records, splits each into a hidden id and
 * a display line, and stores the ids in recordIds at the same index as the list row. onClick then
 * returns the create-new code, gathers the checked rows' ids for the cover code, or closes without
 * setting a result. Each action button is hidden unless the caller granted the matching privilege.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.model.ResultFieldBean;
import com.velnorel.tubaobao.model.crm.account.RepeatAccountInfoBean;
import com.velnorel.tubaobao.model.crm.account.RepeatAccountResult;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建客户/联系人查到重复记录时的选择页。extra repeatAccount 为新建请求的应答（"repeat"键下为重复记录），
 * idFieldName 为记录ID的字段名（没有该字段时取第一个字段），createPrivilege 允许仍然新建（结果码4040），
 * repeatPrivilege 允许覆盖勾选的记录（结果码4050，extra ids 为以逗号分隔的记录ID）
 */
public class RepeatAccountActivity extends BaseActivity {

	private static final int RESULT_CREATE_NEW = 4040;
	private static final int RESULT_COVER = 4050;

	private ListView listView;
	/**
	 * Parallel to the adapter's rows: recordIds.get(i) is the id of list row i.
	 */
	private List<String> recordIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeat_account_activity);
		String idFieldName = getIntent().getStringExtra("idFieldName");
		boolean createPrivilege = getIntent().getBooleanExtra("createPrivilege", false);
		boolean repeatPrivilege = getIntent().getBooleanExtra("repeatPrivilege", false);

		List<String> rows = new ArrayList<String>();
		String repeat = JsonUtil.getValue(getIntent().getStringExtra("repeatAccount"), "repeat");
		// A missing repeat key yields no result and an empty list, and the hint then reports zero
		// records.
		RepeatAccountResult result = repeat == null ? null
				: JsonUtil.fromJson(repeat, new TypeToken<RepeatAccountResult>() {
				});
		if (result != null && result.getRem() != null) {
			for (RepeatAccountInfoBean info : result.getRem().getData()) {
				List<ResultFieldBean> fields = info.getRrb().getFields();
				// Defaults to the first field when no field name matches; if several fields match,
				// the last one wins.
				int idIndex = 0;
				for (int i = 0; i < fields.size(); i++) {
					if (fields.get(i).getFieldName().equals(idFieldName)) {
						idIndex = i;
					}
				}
				StringBuilder text = new StringBuilder();
				// Example: fields accountId=12, accountName=Acme and an empty phone, with
				// idFieldName accountId, give id 12 and the line Acme, because the id field is
				// skipped and appendValue drops empty values.
				for (int i = 0; i < fields.size(); i++) {
					if (i != idIndex) {
						appendValue(text, fields.get(i).getValue());
					}
				}
				// A record with no fields gets an empty id, so both lists stay the same length.
				recordIds.add(fields.isEmpty() ? "" : String.valueOf(fields.get(idIndex).getValue()));
				rows.add(text.toString());
			}
		}

		listView = (ListView) findViewById(R.id.repeat_account_activity_listview);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
		((TextView) findViewById(R.id.repeat_account_activity_hint_tv))
				.setText(getString(R.string.g3a_repeat_hint, rows.size()));

		View createButton = findViewById(R.id.repeat_account_activity_create_btn);
		View coverButton = findViewById(R.id.repeat_account_activity_cover_btn);
		createButton.setVisibility(createPrivilege ? View.VISIBLE : View.GONE);
		coverButton.setVisibility(repeatPrivilege ? View.VISIBLE : View.GONE);
		createButton.setOnClickListener(this);
		coverButton.setOnClickListener(this);
		findViewById(R.id.repeat_account_activity_back_img).setOnClickListener(this);
	}

	private static void appendValue(StringBuilder text, Object value) {
		// Null values and values whose string form is empty add nothing; two spaces separate the
		// values that remain.
		if (value == null || "".equals(String.valueOf(value))) {
			return;
		}
		if (text.length() > 0) {
			text.append("  ");
		}
		text.append(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.repeat_account_activity_create_btn:
			setResult(RESULT_CREATE_NEW, new Intent());
			close();
			break;
		case R.id.repeat_account_activity_cover_btn:
			StringBuilder ids = new StringBuilder();
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			for (int i = 0; i < recordIds.size(); i++) {
				// Positions run up to recordIds.size(), which covers every row because rows and
				// ids were filled together.
				if (checked.get(i)) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(recordIds.get(i));
				}
			}
			// Pressing cover with nothing checked stays on the page and shows a hint instead of
			// returning an empty id list.
			if (ids.length() == 0) {
				ToastUtils.showToast(this, R.string.g3a_repeat_pick_one);
				return;
			}
			Intent data = new Intent();
			data.putExtra("ids", ids.toString());
			setResult(RESULT_COVER, data);
			close();
			break;
		case R.id.repeat_account_activity_back_img:
			// Back sets no result, so the caller gets the activity's default RESULT_CANCELED.
			close();
			break;
		default:
			break;
		}
	}

	private void close() {
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}
}
