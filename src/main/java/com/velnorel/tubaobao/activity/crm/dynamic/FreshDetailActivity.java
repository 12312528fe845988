package com.velnorel.tubaobao.activity.crm.dynamic;

import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;

/**
 * 动态详情（只读）。extras：activityId（必需），systemType、eventMsgParam（来源，不影响显示）
 */
public class FreshDetailActivity extends EventViewGraphActivity {

	private static final String[][] FIELDS = { { "content", "内容" }, { "createdBy", "发布人" },
			{ "createdOn", "发布时间" }, { "location", "位置" }, { "likeCount", "点赞" },
			{ "commentCount", "评论" } };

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
}
