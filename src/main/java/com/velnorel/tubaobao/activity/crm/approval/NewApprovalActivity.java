/*
 * Builds a new-approval form whose visible inputs depend on approvalType, then posts the entered
 * values as one JSON entityData map. The visibility set in onCreate also decides what submit
 * sends, because putIfShown copies only visible inputs. The approver can come from the intent or
 * be picked from contacts under request code 1 through onActivityResult. submit requires content
 * and an approver. A submitting flag, cleared in both response callbacks, blocks a second post
 * while one is pending.
 */
package com.velnorel.tubaobao.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateTimePickerHelper;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建审批。approvalType：1普通 2请假 3加班 4出差 5报销 6报价 7合同；请假、加班、出差填起止时间，
 * 请假、加班填时长，出差填城市，出差、报销、报价、合同填金额。可带入审批人（approverId/approverName）、
 * 所属客户/联系人（accountId/contactId/accountName/contactName）或相关记录（relateId 及其显示文字
 * recordMenuShowFields）。提交成功以 resultCode 1106 返回 {entityId, systemType, message: 审批内容,
 * criteria: "我的申请"的查询条件}。
 */
public class NewApprovalActivity extends BaseActivity {

	/**
	 * Indexed by approvalType minus one, in the same order ApprovalDetailActivity uses to decode
	 * systemTypeCode.
	 */
	private static final int[] TYPE_LABELS = { R.string.normal_approval, R.string.leave_approval,
			R.string.overtime_approval, R.string.travel_approval, R.string.expense_approval,
			R.string.quote_approval, R.string.offer_approval };

	/**
	 * Always within 1..7 after onCreate clamps it, so TYPE_LABELS[approvalType - 1] stays in
	 * bounds.
	 */
	private int approvalType;
	private String approverId;
	private String relateId;
	private String relateRecordContent;
	private String accountId;
	private String contactId;
	/**
	 * Set just before the post and cleared in onSuccess and onFailure, so taps while a request is
	 * pending do nothing.
	 */
	private boolean submitting = false;

	private EditText contentEdit;
	private TextView approverText;
	private EditText beginTimeEdit;
	private EditText endTimeEdit;
	private EditText hoursEdit;
	private EditText cityEdit;
	private EditText amountEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_approval_activity);
		Intent intent = getIntent();
		approvalType = intent.getIntExtra("approvalType", 1);
		// A missing extra already defaults to 1; out-of-range values such as 0 or 8 are also
		// forced to 1, the normal approval.
		if (approvalType < 1 || approvalType > TYPE_LABELS.length) {
			approvalType = 1;
		}
		approverId = intent.getStringExtra("approverId");
		relateId = intent.getStringExtra("relateId");
		relateRecordContent = intent.getStringExtra("recordMenuShowFields");
		accountId = intent.getStringExtra("accountId");
		contactId = intent.getStringExtra("contactId");

		((TextView) findViewById(R.id.new_approval_activity_title_tv)).setText(TYPE_LABELS[approvalType - 1]);
		contentEdit = (EditText) findViewById(R.id.new_approval_activity_content_et);
		approverText = (TextView) findViewById(R.id.new_approval_activity_approver_tv);
		beginTimeEdit = (EditText) findViewById(R.id.new_approval_activity_begin_time_et);
		endTimeEdit = (EditText) findViewById(R.id.new_approval_activity_end_time_et);
		hoursEdit = (EditText) findViewById(R.id.new_approval_activity_hours_et);
		cityEdit = (EditText) findViewById(R.id.new_approval_activity_city_et);
		amountEdit = (EditText) findViewById(R.id.new_approval_activity_amount_et);
		TextView relateText = (TextView) findViewById(R.id.new_approval_activity_relate_tv);

		approverText.setText(intent.getStringExtra("approverName"));
		// Types 2–4 show the time fields, types 2 and 3 show hours, type 4 shows city, and types
		// 4–7 show amount. Example: type 5 shows only the amount input besides content and
		// approver.
		boolean timed = approvalType >= 2 && approvalType <= 4;
		beginTimeEdit.setVisibility(timed ? View.VISIBLE : View.GONE);
		endTimeEdit.setVisibility(timed ? View.VISIBLE : View.GONE);
		hoursEdit.setVisibility(approvalType == 2 || approvalType == 3 ? View.VISIBLE : View.GONE);
		cityEdit.setVisibility(approvalType == 4 ? View.VISIBLE : View.GONE);
		amountEdit.setVisibility(approvalType >= 4 ? View.VISIBLE : View.GONE);

		// A related-record label takes precedence; otherwise the account and contact names are
		// joined.
		String relateLabel = relateRecordContent;
		if (TextUtils.isEmpty(relateLabel)) {
			relateLabel = join(intent.getStringExtra("accountName"), intent.getStringExtra("contactName"));
		}
		relateText.setText(relateLabel);

		findViewById(R.id.new_approval_activity_back).setOnClickListener(this);
		findViewById(R.id.new_approval_activity_submit_tv).setOnClickListener(this);
		approverText.setOnClickListener(this);
		beginTimeEdit.setOnClickListener(this);
		endTimeEdit.setOnClickListener(this);
	}

	/**
	 * Examples: ("A", "B") gives "A-B", ("A", "") gives "A", and an empty first value returns the
	 * second unchanged, even if that is null.
	 */
	private static String join(String first, String second) {
		if (TextUtils.isEmpty(first)) {
			return second;
		}
		return TextUtils.isEmpty(second) ? first : first + "-" + second;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.new_approval_activity_back:
			finish();
			ActivityTransitionUtils.applyBackTransition(this);
			break;
		case R.id.new_approval_activity_approver_tv:
			Intent intent = new Intent(this, SelectAddressBookContactActivity.class);
			intent.putExtra("selectfromActivity", "EventActivity");
			intent.putExtra("selectParam", "SingleSelection");
			// Request code 1 ties the picked contact back to onActivityResult below.
			startActivityForResult(intent, 1);
			ActivityTransitionUtils.applyEnterAnimation(this);
			break;
		case R.id.new_approval_activity_begin_time_et:
		case R.id.new_approval_activity_end_time_et:
			// Both time inputs share the picker, which writes into whichever EditText was tapped.
			DateTimePickerHelper.showDateTimeIntoEdit(this, true, (EditText) v);
			break;
		case R.id.new_approval_activity_submit_tv:
			submit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty list keeps the previously chosen approver. Only the first
		// selected contact is used.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			List<ContactBean> approvers = JsonUtil.fromJson(data.getStringExtra("list"),
					new TypeToken<List<ContactBean>>() {
					});
			if (approvers != null && !approvers.isEmpty()) {
				approverId = approvers.get(0).getUserId();
				approverText.setText(approvers.get(0).getDisplayName());
			}
		}
	}

	private void submit() {
		final String content = contentEdit.getText().toString().trim();
		// Validation runs before the in-flight check, so missing-input toasts still appear while a
		// request is pending.
		if (content.length() == 0) {
			ToastUtils.showToast(this, "请先填写审批内容");
			return;
		}
		if (TextUtils.isEmpty(approverId)) {
			ToastUtils.showToast(this, "请先填写审批人");
			return;
		}
		if (submitting) {
			return;
		}
		submitting = true;
		Map<String, String> data = new HashMap<String, String>();
		// The type goes out as a string code, and finished "0" is the pending status that
		// ApprovalDetailActivity shows as 待审批.
		data.put("systemTypeCode", String.valueOf(approvalType));
		data.put("content", content);
		data.put("approverId", approverId);
		data.put("finished", "0");
		data.put("isPrivate", "0");
		// A visible but blank input is still sent, as an empty string.
		putIfShown(data, "beginTime", beginTimeEdit);
		putIfShown(data, "endTime", endTimeEdit);
		putIfShown(data, "approvalHours", hoursEdit);
		putIfShown(data, "travelCity", cityEdit);
		putIfShown(data, "approvalAmount", amountEdit);
		// Null or empty intent extras add no key at all.
		putIfSet(data, "accountId", accountId);
		putIfSet(data, "contactId", contactId);
		putIfSet(data, "relateId", relateId);
		putIfSet(data, "relateRecordContent", relateRecordContent);

		RequestParams params = new RequestParams();
		params.put("entityName", "Approval");
		params.put("entityData", JsonUtil.toJson(data));
		HttpUtils.post("mobileApp/newCreate", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Reset first so any outcome allows another attempt.
				submitting = false;
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(NewApprovalActivity.this, R.string.request_data_wrong);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(NewApprovalActivity.this, JsonUtil.getErrorMessage(response));
				} else {
					Intent result = new Intent();
					result.putExtra("entityId", JsonUtil.getValue(response, "entityId"));
					result.putExtra("systemType", approvalType);
					result.putExtra("message", content);
					// The criteria string is returned unformatted, with its %s placeholder still
					// in place.
					result.putExtra("criteria", "(createdBy = '%s') order by modifiedOn desc");
					// Code 1106 is set only on this success path; the error paths keep the form
					// open with its input.
					setResult(1106, result);
					finish();
					ActivityTransitionUtils.applyBackTransition(NewApprovalActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody,
					Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				submitting = false;
				ToastUtils.showToast(NewApprovalActivity.this, R.string.request_data_wrong);
			}
		});
	}

	private static void putIfShown(Map<String, String> data, String key, EditText edit) {
		// Only the visibility set in onCreate counts; the input's content does not.
		if (edit.getVisibility() == View.VISIBLE) {
			data.put(key, edit.getText().toString().trim());
		}
	}

	private static void putIfSet(Map<String, String> data, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			data.put(key, value);
		}
	}
}
