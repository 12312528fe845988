/*
 * Places a view of the record's existing comments on the screen and sends new text through the
 * static post helper, which other screens can call too. A sending flag blocks a second send until
 * the first reply or failure arrives. Only a valid reply without an error closes the screen with
 * RESULT_OK. Other outcomes show a toast and keep the typed text so the user can retry.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountEventCommentView;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.apache.http.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论一条记录：列出该记录已有的评论，输入内容后发送，成功后以 RESULT_OK 返回。
 * extras：objectId（记录id）、entityName（记录的实体），replyId（回复的评论id，""为直接评论）
 */
public class GenericCommentActivity extends BaseActivity {

	private EditText contentEdit;
	private String objectId;
	private String replyId;
	/**
	 * True from the moment a request is sent until its success or failure callback runs.
	 */
	private boolean sending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_comment_activity);
		objectId = getIntent().getStringExtra("objectId");
		replyId = getIntent().getStringExtra("replyId");

		contentEdit = (EditText) findViewById(R.id.generic_comment_activity_content_et);
		findViewById(R.id.generic_comment_activity_back).setOnClickListener(this);
		findViewById(R.id.generic_comment_activity_send_btn).setOnClickListener(this);

		LinearLayout commentsLayout = (LinearLayout) findViewById(R.id.generic_comment_activity_comments_lay);
		// Single quotes in the record id are doubled to keep it inside the literal. Comments are
		// listed oldest first.
		String criteria = String.format(" (objectId='%s') order by createdOn asc ", objectId.replace("'", "''"));
		commentsLayout.addView(new AccountEventCommentView(this, criteria, "Comment").createView());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.generic_comment_activity_back:
			finish();
			// The exit transition is applied right after finish so it replaces the default closing
			// animation.
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		case R.id.generic_comment_activity_send_btn:
			sendComment();
			break;
		default:
			break;
		}
	}

	private void sendComment() {
		String content = contentEdit.getText().toString().trim();
		// The text is trimmed first, so whitespace-only input counts as empty and is never sent.
		if (TextUtils.isEmpty(content)) {
			ToastUtils.showToast(this, R.string.generic_comment_empty);
			return;
		}
		// Checked after the empty check, so the empty-text toast can still appear while a send is
		// running.
		if (sending) {
			return;
		}
		sending = true;
		post(objectId, content, replyId, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Cleared in both callbacks, so a reply that fails validation still allows another
				// try.
				sending = false;
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(GenericCommentActivity.this, R.string.request_data_wrong);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(GenericCommentActivity.this, JsonUtil.getErrorMessage(response));
				} else {
					ToastUtils.showToast(GenericCommentActivity.this, R.string.generic_comment_sent);
					setResult(Activity.RESULT_OK);
					finish();
					ActivityTransitionUtils.applyExitTransition(GenericCommentActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				sending = false;
				ToastUtils.showToast(GenericCommentActivity.this, R.string.request_data_wrong);
			}
		});
	}

	/** Posts a comment on objectId (a reply to replyId when given) as a Comment record. */
	public static void post(String objectId, String content, String replyId, JsonResponseHandler handler) {
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("objectId", objectId);
		entityData.put("content", content);
		// A null or empty replyId leaves parentCommentId out and makes a top-level comment. For
		// example, replyId "" posts only objectId and content.
		if (!TextUtils.isEmpty(replyId)) {
			entityData.put("parentCommentId", replyId);
		}
		RequestParams params = new RequestParams();
		params.put("entityName", "Comment");
		params.put("entityData", JsonUtil.toJson(entityData));
		// The caller's handler gets the raw reply and must check it itself, as sendComment does.
		HttpUtils.post("mobileApp/create", params, handler);
	}
}
