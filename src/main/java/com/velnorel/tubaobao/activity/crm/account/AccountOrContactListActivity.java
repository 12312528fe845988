/*
 * Lists accounts or contacts for a home counter. The homeFilterSql extra is the query criteria and
 * homeFilterName is the title. loadRows fetches up to 500 matching records, then showRows builds a
 * two-line list, and tapping a row opens that record's home page.
 */
package com.velnorel.tubaobao.activity.crm.account;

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
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * 首页计数组件打开的客户或联系人列表：extras entityName（Account/Contact）、homeFilterSql（查询条件）、
 * homeFilterName（标题）。点一行打开该客户或联系人的主页
 */
public class AccountOrContactListActivity extends BaseActivity {

	/**
	 * At most this many records are requested, so larger counts show only the first 500.
	 */
	private static final int MAX_RESULTS = 500;

	private boolean isAccount;
	private List<Map<String, String>> rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w3a_list_activity);
		// Any entityName other than "Account", including a missing one, is treated as Contact.
		isAccount = "Account".equals(getIntent().getStringExtra("entityName"));
		((TextView) findViewById(R.id.w3a_list_activity_title_tv)).setText(getIntent().getStringExtra("homeFilterName"));
		findViewById(R.id.w3a_list_activity_back_iv).setOnClickListener(this);
		loadRows(getIntent().getStringExtra("homeFilterSql"));
	}

	private void loadRows(String criteria) {
		RequestParams params = new RequestParams();
		params.put("entityName", isAccount ? "Account" : "Contact");
		params.put("fieldNames", isAccount ? "accountId@@@accountName@@@phone" : "contactId@@@contactName@@@accountId@@@mobilePhone");
		// With an empty filter, "(1=1)" is sent and every record of the entity is matched, up to
		// the cap.
		params.put("criteria", StringUtils.isEmpty(criteria) ? "(1=1)" : criteria);
		params.put("firstResult", "0");
		params.put("maxResults", String.valueOf(MAX_RESULTS));
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					// The server's own error message is shown and the list is not built.
					Toast.makeText(AccountOrContactListActivity.this, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
					return;
				}
				rows = JsonUtil.parseListViewEntity(response).getData();
				showRows();
			}
		});
	}

	private void showRows() {
		// The empty message is visible only when the response held no rows.
		findViewById(R.id.w3a_list_activity_empty_tv).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		ListView listView = (ListView) findViewById(R.id.w3a_list_activity_lv);
		// Account rows show name and phone, and contact rows show name and mobile phone, in text1
		// and text2.
		String[] from = isAccount ? new String[] { "accountName", "phone" } : new String[] { "contactName", "mobilePhone" };
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, from,
				new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is built on this same list, so the clicked position indexes rows
				// directly.
				Map<String, String> row = rows.get(position);
				Intent intent;
				if (isAccount) {
					intent = new Intent(AccountOrContactListActivity.this, AccountHomePageActivity.class);
					intent.putExtra("accountId", row.get("accountId"));
					intent.putExtra("accountName", row.get("accountName"));
				} else {
					intent = new Intent(AccountOrContactListActivity.this, ContactHomePageActivity.class);
					intent.putExtra("contactId", row.get("contactId"));
					// For contacts, the accountId field holds the account's display name and
					// accountId-value holds its ID, hence the swapped keys.
					intent.putExtra("accountId", row.get("accountId-value"));
					intent.putExtra("accountName", row.get("accountId"));
				}
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.w3a_list_activity_back_iv) {
			// The back button closes the page without a transition animation.
			finish();
		}
	}
}
