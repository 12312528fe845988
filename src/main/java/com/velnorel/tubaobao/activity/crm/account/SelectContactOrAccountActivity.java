/*
 * Lets the user pick one contact or one account from server lists, switching between the two with
 * tabs and narrowing the list with a search box. showPage fetches the chosen kind into rows;
 * showRows filters rows by the search text into shownRows and the adapter together; a tap passes
 * the matching shownRows entry to returnRow. The page field is shared by all three steps and
 * decides which name field is read, which label is built and which extras are returned. Each text
 * change re-runs the filter locally, without a new request.
 */
package com.velnorel.tubaobao.activity.crm.account;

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

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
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
 * 选择关联的联系人或客户：两页（extra pagerIndex：0 联系人，1 客户），可搜索。选中后以RESULT_OK返回
 * pageStatus（"contact"，只选客户时为"onlyAccount"）、contactId、contactName、accountId、accountName
 */
public class SelectContactOrAccountActivity extends BaseActivity {

	private static final int PAGE_CONTACT = 0;
	private static final int PAGE_ACCOUNT = 1;

	/**
	 * Current tab, PAGE_CONTACT or PAGE_ACCOUNT; each response is checked against it so that an
	 * answer meant for another tab is ignored.
	 */
	private int page;
	/**
	 * All rows of the current tab as the server returned them; the list is replaced, not cleared,
	 * on each load.
	 */
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	/**
	 * The filtered subset, kept at the same index as the adapter entries so a tapped position
	 * finds its row.
	 */
	private final List<Map<String, String>> shownRows = new ArrayList<Map<String, String>>();
	private ArrayAdapter<String> adapter;
	private EditText searchEdit;
	private TextView contactTab;
	private TextView accountTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contact_or_account_activity);
		contactTab = (TextView) findViewById(R.id.select_contact_or_account_contact_tab);
		accountTab = (TextView) findViewById(R.id.select_contact_or_account_account_tab);
		searchEdit = (EditText) findViewById(R.id.select_contact_or_account_input_et);
		contactTab.setOnClickListener(this);
		accountTab.setOnClickListener(this);
		findViewById(R.id.select_contact_or_account_back_iv).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.select_contact_or_account_lv);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnRow(shownRows.get(position));
			}
		});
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
		// Only an extra of exactly 1 opens the account tab; any other value, or a missing extra,
		// opens contacts.
		showPage(getIntent().getIntExtra("pagerIndex", PAGE_CONTACT) == PAGE_ACCOUNT ? PAGE_ACCOUNT : PAGE_CONTACT);
	}

	private void showPage(final int newPage) {
		page = newPage;
		contactTab.setTextColor(getResources().getColor(page == PAGE_CONTACT ? R.color.title_bar : R.color.text_grey));
		accountTab.setTextColor(getResources().getColor(page == PAGE_ACCOUNT ? R.color.title_bar : R.color.text_grey));
		// Old rows are dropped before the request, so the previous tab's entries disappear at once
		// and the list stays empty until data arrives.
		rows = new ArrayList<Map<String, String>>();
		showRows();
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		// Fetches up to 500 records, newest first, with no filter beyond 1=1.
		params.put("maxResults", 500);
		params.put("entityName", page == PAGE_CONTACT ? "Contact" : "Account");
		params.put("fieldNames", page == PAGE_CONTACT ? "contactName@@@accountId" : "accountName");
		params.put("criteria", " (1=1) order by createdOn desc ");
		HttpUtils.sendRequest("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// If the user switched tabs while this request was pending, its data belongs to
				// the other tab and is dropped.
				if (page != newPage) {
					return;
				}
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(SelectContactOrAccountActivity.this, R.string.request_data_wrong);
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
				// When data is missing the rows stay empty, and showRows still runs so the empty
				// list is shown.
				if (entity != null && entity.getData() != null) {
					rows = entity.getData();
				}
				showRows();
			}
		});
	}

	// 联系人显示为“客户 - 联系人”；只显示名称包含搜索文字的行
	private void showRows() {
		String keyword = searchEdit.getText().toString().trim();
		shownRows.clear();
		adapter.clear();
		for (Map<String, String> row : rows) {
			String name = page == PAGE_CONTACT ? row.get("contactName") : row.get("accountName");
			// An empty keyword matches every name, and rows without a name are never shown;
			// matching is case-sensitive, as String.contains is.
			if (name == null || !name.contains(keyword)) {
				continue;
			}
			String account = row.get("accountId");
			shownRows.add(row);
			// Example: a contact Li whose accountId is Acme shows as Acme - Li; with no account
			// the row shows just Li.
			adapter.add(page == PAGE_CONTACT && account != null && account.length() > 0 ? account + " - " + name : name);
		}
	}

	// 联系人行的accountId为客户名称，accountId-value为客户ID
	private void returnRow(Map<String, String> row) {
		Intent data = new Intent();
		if (page == PAGE_CONTACT) {
			data.putExtra("pageStatus", "contact");
			data.putExtra("contactId", row.get("contactId"));
			data.putExtra("contactName", row.get("contactName"));
			data.putExtra("accountId", row.get("accountId-value"));
			data.putExtra("accountName", row.get("accountId"));
		} else {
			data.putExtra("pageStatus", "onlyAccount");
			data.putExtra("accountId", row.get("accountId"));
			data.putExtra("accountName", row.get("accountName"));
		}
		setResult(RESULT_OK, data);
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_contact_or_account_contact_tab:
			// Tapping the tab that is already current reloads it.
			showPage(PAGE_CONTACT);
			break;
		case R.id.select_contact_or_account_account_tab:
			showPage(PAGE_ACCOUNT);
			break;
		case R.id.select_contact_or_account_back_iv:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		default:
			break;
		}
	}
}
