/*
 * Records the current approver's decision on one approval and posts it as an update. suggest is
 * read once from the intent and decides the title, whether the next-approver row is shown, and
 * which finished value submit writes. The next approver comes back through onActivityResult under
 * SELECT_APPROVER. A submitting flag, set before the post and cleared in both callbacks, ignores
 * repeated saves.
 */
package com.velnorel.tubaobao.activity.crm.approval;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.apache.http.Header;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审批人处理一条待审批（approvalId）：suggest 为 "agree" 同意、"refuse" 拒绝、"wait" 再议，可填意见。
 * 同意时可选下一位审批人：选了则审批转给他，仍待审批；不选则审批通过。拒绝则审批被拒；再议则仍待审批。
 * 保存成功以 resultCode 2008 返回。
 */
public class SendToNextApproverActivity extends BaseActivity {

	/**
	 * Request code that marks the contact-picker result in onActivityResult.
	 */
	private static final int SELECT_APPROVER = 1015;

	private String approvalId;
	private String suggest;
	/**
	 * Null until a contact is picked; only a picked one turns an agreement into a hand-off.
	 */
	private String nextApproverId;
	private EditText opinionEdit;
	private TextView nextApproverText;
	private boolean submitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_to_next_approver_activity);
		approvalId = getIntent().getStringExtra("approvalId");
		suggest = getIntent().getStringExtra("suggest");
		opinionEdit = (EditText) findViewById(R.id.send_to_next_approver_opinion_et);
		nextApproverText = (TextView) findViewById(R.id.send_to_next_approver_next_tv);
		TextView titleText = (TextView) findViewById(R.id.send_to_next_approver_title_tv);
		if ("agree".equals(suggest)) {
			titleText.setText(R.string.agree_approval);
		} else if ("refuse".equals(suggest)) {
			titleText.setText(R.string.refuse_approval);
		} else {
			titleText.setText(R.string.reconsider_approval);
		}
		// 只有同意时可转给下一位审批人
		findViewById(R.id.send_to_next_approver_next_layout).setVisibility(
				"agree".equals(suggest) ? View.VISIBLE : View.GONE);
		findViewById(R.id.send_to_next_approver_back_iv).setOnClickListener(this);
		findViewById(R.id.send_to_next_approver_next_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendToNextApproverActivity.this, SelectAddressBookContactActivity.class);
				intent.putExtra("selectfromActivity", "EventActivity");
				intent.putExtra("selectParam", "SingleSelection");
				startActivityForResult(intent, SELECT_APPROVER);
			}
		});
		findViewById(R.id.send_to_next_approver_save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	// 返回
	@Override
	public void onClick(View v) {
		// Only the back view is registered with this listener; the picker and save views use their
		// own.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty list keeps any earlier choice.
		if (requestCode == SELECT_APPROVER && resultCode == RESULT_OK && data != null) {
			List<ContactBean> approvers = JsonUtil.fromJson(data.getStringExtra("list"),
					new TypeToken<List<ContactBean>>() {
					});
			if (approvers != null && !approvers.isEmpty()) {
				nextApproverId = approvers.get(0).getUserId();
				nextApproverText.setText(approvers.get(0).getDisplayName());
			}
		}
	}

	private void submit() {
		// A second tap while a request is pending is ignored.
		if (submitting) {
			return;
		}
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("approvalId", approvalId);
		// Mapping: agree with a next approver sends that approverId and finished 0; agree alone
		// sends 1; refuse sends -1; anything else sends 0 and leaves the approver unchanged. These
		// codes match the status text in ApprovalDetailActivity.
		if ("agree".equals(suggest)) {
			// 转给下一位审批人时仍待审批
			if (nextApproverId != null) {
				entityData.put("approverId", nextApproverId);
				entityData.put("finished", "0");
			} else {
				entityData.put("finished", "1");
			}
		} else if ("refuse".equals(suggest)) {
			entityData.put("finished", "-1");
		} else {
			entityData.put("finished", "0");
		}
		// The opinion is sent untrimmed and even when empty.
		entityData.put("opinion", opinionEdit.getText().toString());
		RequestParams rp = new RequestParams();
		rp.put("entityName", "Approval");
		rp.put("entityData", JsonUtil.toJson(entityData));
		submitting = true;
		HttpUtils.post("mobileApp/update", rp, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				submitting = false;
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(SendToNextApproverActivity.this, JsonUtil.getErrorMessage(response));
					return;
				}
				// Returns code 2008 with no data intent. An error response instead shows its
				// message and keeps the screen open.
				setResult(2008);
				finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A transport failure clears the flag so the user can save again.
				submitting = false;
				ToastUtils.showToast(SendToNextApproverActivity.this, R.string.save_failed);
			}
		});
	}
}
