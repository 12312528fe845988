/*
 * Searches approvals by keyword. The search button and the keyboard's search action both trim the
 * input and call search, which posts a list query and swaps in a new adapter built from the
 * response. rows is shared by the response handler and the item click listener, which reads the
 * tapped row's approvalId to open the detail screen. onClick here serves only the back view.
 */
package com.velnorel.tubaobao.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * 搜索审批：按内容中的关键字查出审批（最新修改的在前），每行显示内容和申请人、申请时间，
 * 点一行打开审批详情。
 */
public class ApprovalSearchActivity extends BaseActivity {

	private EditText inputEdit;
	private ListView listView;
	/**
	 * Stays null until the first successful response. No adapter exists before then, so the item
	 * click listener cannot read it early.
	 */
	private List<Map<String, String>> rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval_search_activity);
		findViewById(R.id.approval_search_back_iv).setOnClickListener(this);
		inputEdit = (EditText) findViewById(R.id.approval_search_input_et);
		listView = (ListView) findViewById(R.id.approval_search_lv);
		findViewById(R.id.approval_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(inputEdit.getText().toString().trim());
			}
		});
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(inputEdit.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ApprovalSearchActivity.this, ApprovalDetailActivity.class);
				intent.putExtra("approvalId", rows.get(position).get("approvalId"));
				intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
				startActivity(intent);
			}
		});
	}

	// 返回
	@Override
	public void onClick(View v) {
		finish();
	}

	private void search(String keyword) {
		// An empty or all-blank keyword only shows the hint toast and sends no request.
		if (TextUtils.isEmpty(keyword)) {
			ToastUtils.showToast(this, R.string.approval_search_hint);
			return;
		}
		RequestParams rp = new RequestParams();
		// Asks for the first page of up to 50 rows. The field names are joined with "@@@".
		rp.put("firstResult", "0");
		rp.put("maxResults", "50");
		rp.put("entityName", "Approval");
		rp.put("fieldNames", "approvalId@@@content@@@createdBy@@@createdOn");
		// 条件文本中的单引号写作两个
		rp.put("criteria", "(content like '%" + keyword.replace("'", "''") + "%') order by modifiedOn desc");
		HttpUtils.post("mobileApp/queryListView", rp, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error response the previous list stays on screen.
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(ApprovalSearchActivity.this, JsonUtil.getErrorMessage(response));
					return;
				}
				rows = JsonUtil.parseDynamicList(response).getData();
				for (Map<String, String> row : rows) {
					// Joins creator and time with two spaces for the second line. A missing value
					// appears as the text "null" through string concatenation.
					row.put("subtitle", row.get("createdBy") + "  " + row.get("createdOn"));
				}
				// An empty result still reaches setAdapter below, so earlier rows are cleared
				// along with the toast.
				if (rows.isEmpty()) {
					ToastUtils.showToast(ApprovalSearchActivity.this, R.string.approval_search_no_result);
				}
				// simple_list_item_2 puts content on the first text line and the subtitle on the
				// second.
				listView.setAdapter(new SimpleAdapter(ApprovalSearchActivity.this, rows,
						android.R.layout.simple_list_item_2, new String[] { "content", "subtitle" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		});
	}
}
