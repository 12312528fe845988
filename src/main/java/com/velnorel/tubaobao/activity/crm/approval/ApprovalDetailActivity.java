/*
 * Loads one approval by the id from the intent and shows it as a single block of text: the type
 * label, a status line, then each non-empty field in FIELDS order. The back view and the delete
 * view both go through onClick. Delete asks for confirmation first. Only a successful delete
 * response sets the result and closes the screen; an invalid or error response shows a toast and
 * leaves the screen open.
 */
package com.velnorel.tubaobao.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.Map;

/**
 * 审批详情（extra approvalId）：显示审批的类型、状态和各项内容；删除后以 resultCode 1102 返回
 * {approvalId}
 */
public class ApprovalDetailActivity extends BaseActivity {

	/**
	 * Indexed by systemTypeCode minus one, so code 1 gives the first label and code 7 the last.
	 * NewApprovalActivity indexes the same list by its approvalType, so both arrays must keep the
	 * same order.
	 */
	private static final int[] TYPE_LABELS = { R.string.normal_approval, R.string.leave_approval,
			R.string.overtime_approval, R.string.travel_approval, R.string.expense_approval,
			R.string.quote_approval, R.string.offer_approval };

	// 显示的字段及其名称，按显示顺序
	private static final String[][] FIELDS = { { "content", "内容" }, { "approverId", "审批人" },
			{ "beginTime", "开始时间" }, { "endTime", "结束时间" }, { "approvalHours", "时长（小时）" },
			{ "travelCity", "出差城市" }, { "approvalAmount", "金额" }, { "relateRecordContent", "相关记录" },
			{ "owningUser", "申请人" }, { "createdOn", "申请时间" } };

	/**
	 * Comes from the intent extra, is sent as entityId for both loading and deleting, and is
	 * handed back in the delete result.
	 */
	private String approvalId;
	private TextView contentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval_detail_activity);
		approvalId = getIntent().getStringExtra("approvalId");
		contentText = (TextView) findViewById(R.id.approval_detail_activity_content_tv);
		findViewById(R.id.approval_detail_activity_back).setOnClickListener(this);
		findViewById(R.id.approval_detail_activity_delete_tv).setOnClickListener(this);
		loadApproval();
	}

	private void loadApproval() {
		RequestParams params = new RequestParams();
		params.put("entityName", "Approval");
		params.put("entityId", approvalId);
		params.put("isView", true);
		params.put("historyId", "");
		params.put("layoutType", "");
		HttpUtils.post("mobileApp/queryCustomizableLayout", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The checks run in order: unparsable JSON, then a server-reported error, then an
				// empty record.
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(ApprovalDetailActivity.this, R.string.request_data_wrong);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(ApprovalDetailActivity.this, JsonUtil.getErrorMessage(response));
				} else {
					Map<String, String> data = JsonUtil.parseToMap(JsonUtil.getValue(response, "data"));
					// A null or empty data map is taken to mean the record was deleted, so nothing
					// is rendered and the text view keeps whatever the layout gave it.
					if (data == null || data.isEmpty()) {
						ToastUtils.showToast(ApprovalDetailActivity.this, R.string.current_record_is_delete);
					} else {
						showApproval(data);
					}
				}
			}
		});
	}

	private void showApproval(Map<String, String> data) {
		StringBuilder text = new StringBuilder();
		int type = 0;
		// Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
		// so a missing code also ends up as 0.
		try {
			type = Integer.parseInt(data.get("systemTypeCode"));
		} catch (NumberFormatException e) {
			type = 0;
		}
		// Codes outside 1..7, such as 0 or 8, add no label line, and the status becomes the first
		// line. Example: "5" selects TYPE_LABELS[4].
		if (type >= 1 && type <= TYPE_LABELS.length) {
			text.append(getString(TYPE_LABELS[type - 1])).append('\n');
		}
		String finished = data.get("finished");
		// "1" reads as agreed and "-1" as refused; anything else, including a missing value, reads
		// as pending.
		text.append("状态：").append("1".equals(finished) ? "已同意" : "-1".equals(finished) ? "已拒绝" : "待审批");
		for (String[] field : FIELDS) {
			// 引用字段（如审批人）的显示名在"<字段>-value"里
			String value = data.get(field[0]);
			// Only keys ending in "Id" look for a "-value" companion, so approverId shows the
			// display name when one is present and the raw id when it is not. owningUser is always
			// shown as it comes.
			if (field[0].endsWith("Id") && data.get(field[0] + "-value") != null) {
				value = data.get(field[0] + "-value");
			}
			// Each kept field starts with a newline, so the text never ends with a blank line.
			if (!TextUtils.isEmpty(value)) {
				text.append('\n').append(field[1]).append("：").append(value);
			}
		}
		contentText.setText(text);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.approval_detail_activity_back:
			finish();
			ActivityTransitionUtils.applyBackTransition(this);
			break;
		case R.id.approval_detail_activity_delete_tv:
			DialogUtils.showConfirmDialog(this, "确定删除？", null, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteApproval();
				}
			}).show();
			break;
		default:
			break;
		}
	}

	private void deleteApproval() {
		RequestParams params = new RequestParams();
		params.put("entityId", approvalId);
		HttpUtils.post("mobileApp/delete", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(ApprovalDetailActivity.this, R.string.delete_data_fail);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(ApprovalDetailActivity.this, JsonUtil.getErrorMessage(response));
				} else {
					ToastUtils.showToast(ApprovalDetailActivity.this, R.string.delete_data_success);
					Intent intent = new Intent();
					intent.putExtra("approvalId", approvalId);
					// The approvalId goes back with code 1102 so the caller knows which approval
					// was removed.
					setResult(1102, intent);
					finish();
					ActivityTransitionUtils.applyBackTransition(ApprovalDetailActivity.this);
				}
			}
		});
	}
}
