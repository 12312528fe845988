/*
 * Fills the inherited read-only detail screen with one Exchange record, found by exchangeId, under
 * a fixed title.
 */
package com.velnorel.tubaobao.activity.common;

import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;

/**
 * 交流消息详情（只读）。extra：exchangeId
 */
public class ExchangeMsgActivity extends EventViewGraphActivity {

	/**
	 * Each pair is a field key and the label shown for it, displayed in this order.
	 */
	private static final String[][] FIELDS = { { "subject", "主题" }, { "content", "内容" },
			{ "createdBy", "发送人" }, { "createdOn", "发送时间" } };

	@Override
	protected String getScreenTitle() {
		return "消息详情";
	}

	@Override
	protected String getEntityName() {
		return "Exchange";
	}

	@Override
	protected String getIdFieldName() {
		return "exchangeId";
	}

	@Override
	protected String[][] getFields() {
		return FIELDS;
	}
}
