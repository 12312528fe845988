/*
 * Searches accounts or contacts locally. loadRows fetches up to 500 records of the chosen entity
 * once, builds the adapter and applies the current filter. After that, every text change calls
 * showRows, which rebuilds shownRows from rows by substring match and swaps it into the adapter.
 * Tapping a row calls openRecord, which picks the contact, pool-account or account home page from
 * the entity and the row's owningHighSea value.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索客户或联系人（extra entity："Account" 或 "Contact"）：取该实体的记录，按输入的文字
 * 筛选名称（联系人还有所属客户、手机、电话）。点击客户打开客户主页（公海客户打开公海客户主页），
 * 点击联系人打开联系人主页。
 */
public class AccountContactSearchActivity extends BaseActivity {

	private String entity;
	/**
	 * Starts as an empty list so filtering works even if the server returns no data; it is
	 * replaced by the response's data list.
	 */
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	/**
	 * One list is reused for every search and handed to the adapter each time.
	 */
	private final List<Map<String, String>> shownRows = new ArrayList<Map<String, String>>();
	private DynamicListViewAdapter adapter;
	private EditText searchEdit;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_contact_search_activity);
		// Any value other than "Contact", including a missing extra, searches accounts.
		entity = "Contact".equals(getIntent().getStringExtra("entity")) ? "Contact" : "Account";
		searchEdit = (EditText) findViewById(R.id.account_contact_search_input_et);
		searchEdit.setHint("Contact".equals(entity) ? R.string.search_contact_hint : R.string.search_account_hint);
		emptyText = (TextView) findViewById(R.id.account_contact_search_empty_tv);
		findViewById(R.id.account_contact_search_back_iv).setOnClickListener(this);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showRows();
			}
		});
		loadRows((ListView) findViewById(R.id.account_contact_search_lv));
	}

	private void loadRows(final ListView listView) {
		boolean isContact = "Contact".equals(entity);
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		// Only the first 500 records are fetched, so records beyond that can never match a search.
		params.put("maxResults", 500);
		params.put("entityName", entity);
		params.put("fieldNames", isContact ? "contactName@@@accountId@@@mobilePhone@@@phone"
				: "accountName@@@accountId@@@owningHighSea");
		// Rows with a null quickCode sort separately from the others, then rows sort by quickCode
		// and by ID ascending.
		params.put("criteria", isContact ? "(1=1) ORDER BY quickCode {is null},quickCode,contactId asc"
				: "(1=1) ORDER BY quickCode {is null},quickCode,accountId asc");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(AccountContactSearchActivity.this, R.string.request_data_wrong);
					return;
				}
				DynamicListViewJsonEntity result = JsonUtil.parseListViewEntity(response);
				// If data is null, rows stays the empty list; the adapter is still built, and
				// showRows then shows the empty message.
				if (result.getData() != null) {
					rows = result.getData();
				}
				adapter = new DynamicListViewAdapter(AccountContactSearchActivity.this, result,
						"Contact".equals(entity) ? "ContactSearch$" : "AccountSearch$",
						R.layout.account_contact_search_item, null, null);
				adapter.setOnItemClickListener(new ItemClickListener() {
					@Override
					public void onClick(View view, Map<String, String> item) {
						openRecord(item);
					}
				});
				listView.setAdapter(adapter);
				// Applies text the user typed while the request was in flight.
				showRows();
			}
		});
	}

	// 名称（联系人另有所属客户、手机、电话）含搜索文字的行
	private void showRows() {
		// Until the first response builds the adapter, text changes do nothing; the filter runs
		// again from loadRows once the adapter exists.
		if (adapter == null) {
			return;
		}
		// Matching is a case-sensitive substring test. An empty keyword matches every row with at
		// least one non-null searched field, because contains("") is true.
		String keyword = searchEdit.getText().toString().trim();
		String[] fields = "Contact".equals(entity) ? new String[] { "contactName", "accountId", "mobilePhone", "phone" }
				: new String[] { "accountName" };
		shownRows.clear();
		for (Map<String, String> row : rows) {
			for (String field : fields) {
				String value = row.get(field);
				if (value != null && value.contains(keyword)) {
					shownRows.add(row);
					// The break adds a row matching in several fields only once.
					break;
				}
			}
		}
		adapter.setNewData(shownRows);
		emptyText.setText("Contact".equals(entity) ? R.string.no_related_contacts_searched
				: R.string.no_related_accounts_searched);
		// The message text depends on the entity and is shown only when nothing matched.
		emptyText.setVisibility(shownRows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	// 联系人行的accountId为客户名称，accountId-value为客户ID
	private void openRecord(Map<String, String> row) {
		Intent intent;
		if ("Contact".equals(entity)) {
			intent = new Intent(this, ContactHomePageActivity.class);
			intent.putExtra("contactId", row.get("contactId"));
			intent.putExtra("contactName", row.get("contactName"));
			intent.putExtra("accountId", row.get("accountId-value"));
			intent.putExtra("accountName", row.get("accountId"));
		} else if (row.get("owningHighSea") != null && !"".equals(row.get("owningHighSea"))) {
			intent = new Intent(this, GenericHomePageActivity.class);
			intent.putExtra("entityId", row.get("accountId"));
			intent.putExtra("entityName", "AccountPool");
		} else {
			intent = new Intent(this, AccountHomePageActivity.class);
			intent.putExtra("accountId", row.get("accountId"));
			intent.putExtra("accountName", row.get("accountName"));
			// Accounts opened from search start in the read-only page state.
			intent.putExtra("pageStatus", "READONLYPAGE");
		}
		startActivity(intent);
		ActivityTransitionUtils.applyEnterAnimation(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.account_contact_search_back_iv) {
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
		}
	}
}
