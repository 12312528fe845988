/*
 * Specializes EventViewGraphActivity for a feed record. The overrides supply the layout, title,
 * entity name and field list, and showFields adds an ownership check that shows the edit button.
 * Comments appear below through an AccountEventCommentView built from a criteria string. Sending a
 * comment and returning from the editor with 5007 both call reload, which clears both areas and
 * fetches them again.
 */
package com.velnorel.tubaobao.activity.crm.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.AccountEventCommentView;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.customizable.GenericCommentActivity;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.Map;

/**
 * 动态详情：动态的字段和评论，底部评论框发送评论（mobileApp/create，实体Comment）后重新显示（评论数随之增加）；
 * 自己的动态在标题栏有“编辑”，打开 FreshEditActivity，其保存（5007）后重新显示。
 * extras：activityId（必需），systemType、eventMsgParam（来源，不影响显示）
 */
public class FreshDetailActivity extends EventViewGraphActivity {

	/**
	 * Only a 5007 result under this code triggers reload.
	 */
	private static final int REQUEST_EDIT = 1;

	/**
	 * Handed to the base class through getFields; the order here is the display order.
	 */
	private static final String[][] FIELDS = { { "content", "内容" }, { "owningUser", "发布人" },
			{ "createdOn", "发布时间" }, { "location", "位置" }, { "likeCount", "点赞" },
			{ "commentCount", "评论" } };

	private String activityId;
	private EditText commentEdit;
	private View editButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityId = getIntent().getStringExtra("activityId");
		commentEdit = (EditText) findViewById(R.id.fresh_detail_activity_comment_et);
		editButton = findViewById(R.id.fresh_detail_activity_edit_btn);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FreshDetailActivity.this, FreshEditActivity.class);
				intent.putExtra("activityId", activityId);
				startActivityForResult(intent, REQUEST_EDIT);
			}
		});
		findViewById(R.id.fresh_detail_activity_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		loadComments();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fresh_detail_activity;
	}

	@Override
	protected String getScreenTitle() {
		return "动态详情";
	}

	@Override
	protected String getEntityName() {
		return "Feed";
	}

	@Override
	protected String[][] getFields() {
		return FIELDS;
	}

	@Override
	protected void showFields(Map<String, String> record) {
		super.showFields(record);
		// Compares the current user id, as a string, with the owner's "-value" entry. Example: id
		// 42 matches "42". A missing entry never matches, so the button stays hidden.
		boolean own = String.valueOf(WiseApplication.getCurrentUserId()).equals(record.get("owningUser-value"));
		editButton.setVisibility(own ? View.VISIBLE : View.GONE);
	}

	private void loadComments() {
		LinearLayout commentsLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_comments_lay);
		// Cleared first so repeated loads replace the comment view instead of stacking another
		// one.
		commentsLayout.removeAllViews();
		// activityId must be non-null because replace is called on it. Quotes are doubled, and
		// comments are listed oldest first.
		String criteria = String.format(" (objectId='%s') order by createdOn asc ", activityId.replace("'", "''"));
		commentsLayout.addView(new AccountEventCommentView(this, criteria, "Comment").createView());
	}

	// 重新取动态和评论
	private void reload() {
		((LinearLayout) findViewById(R.id.record_detail_view_activity_content_lay)).removeAllViews();
		// The content area is cleared just above, so the reloaded fields replace the old ones
		// instead of following them.
		loadEvent(activityId);
		loadComments();
	}

	private void sendComment() {
		String content = commentEdit.getText().toString().trim();
		// Blank input shows a toast and sends nothing.
		if (TextUtils.isEmpty(content)) {
			ToastUtils.showToast(this, R.string.generic_comment_empty);
			return;
		}
		GenericCommentActivity.post(activityId, content, null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(FreshDetailActivity.this, JsonUtil.getErrorMessage(response));
					return;
				}
				ToastUtils.showToast(FreshDetailActivity.this, R.string.generic_comment_sent);
				// The box is cleared only on success; after an error the typed text stays for a
				// retry.
				commentEdit.setText("");
				reload();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == 5007) {
			reload();
		}
	}
}
