/*
 * Binds a list of audit-history JSON objects to list rows, one row per entry, showing the
 * approver, result, remark, time and next step with its approvers. Any text field whose value is
 * empty is hidden. Two flags decide which row buttons appear: flowRunning, read once from the
 * response at construction, and the refused state, which the page sets. selectedBackwardIndex
 * marks one row's backward button as chosen. After a row is bound it is passed to the optional
 * listener, where the page attaches the click handlers.
 */
package com.velnorel.tubaobao.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 审批历史列表：每行显示审批人、审批结果、审批意见、时间和下一步（步骤名与审批人）。
 * 流程未结束时，服务器标记可收回（canRecorvery）的行显示"收回"；退回状态下（setIsRefusedState(true)）
 * 已同意（auditState 1）的行显示"退向"按钮，选中的行（selectedBackwardIndex）按钮显示为已选。
 * 两个按钮的点击由页面在 HistoryGetViewListener 中绑定。
 */
public class AuditFlowHistoryAdapter extends BaseAdapter {

	/**
	 * Called once per bound row, after all fields and buttons are set, with the same JSON object
	 * the row was built from.
	 */
	public interface HistoryGetViewListener {
		void onGetView(int position, View convertView, ViewGroup parent, JSONObject historyItem);
	}

	private Context context;
	private List<JSONObject> histories;
	/** 流程是否还在进行（有当前步骤） */
	private boolean flowRunning;
	private HistoryGetViewListener onGetViewListener;
	/**
	 * -1 means no row is selected, because positions start at 0 and no row can match it.
	 */
	private int selectedBackwardIndex = -1;
	private boolean isRefusedState = false;

	public AuditFlowHistoryAdapter(Context context, JSONObject auditFlowResponse, List<JSONObject> histories) {
		this.context = context;
		this.histories = histories;
		// Computed only once, so later changes to the response object do not show here. A missing
		// recordCurrStep and a JSON null both give false.
		this.flowRunning = !auditFlowResponse.isNull("recordCurrStep");
	}

	public void setOnGetViewListener(HistoryGetViewListener listener) {
		this.onGetViewListener = listener;
	}

	public int getSelectedBackwardIndex() {
		return selectedBackwardIndex;
	}

	public void setSelectedBackwardIndex(int index) {
		// Does not refresh the list itself, so rows keep their old button state until the list is
		// redrawn.
		this.selectedBackwardIndex = index;
	}

	public void setIsRefusedState(boolean isRefusedState) {
		this.isRefusedState = isRefusedState;
	}

	@Override
	public int getCount() {
		return histories.size();
	}

	@Override
	public Object getItem(int position) {
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled view still holds the previous row's values, which is why every field and
			// button below is reset on each call.
			convertView = LayoutInflater.from(context).inflate(R.layout.audit_flow_history_item_view, parent, false);
		}
		JSONObject item = histories.get(position);
		JSONObject auditer = item.optJSONObject("auditer");
		setText(convertView, R.id.audit_flow_history_item_view_auditer,
				auditer == null ? "" : str(auditer, "userName"));
		setText(convertView, R.id.audit_flow_history_item_view_state, str(item, "auditStateLabel"));
		setText(convertView, R.id.audit_flow_history_item_view_remark, str(item, "remark"));
		setText(convertView, R.id.audit_flow_history_item_view_time, str(item, "auditTime"));
		// Example: step name "Review" with next auditers A and B gives "Review A,B". With no step
		// name, the leading space is removed by trim. If both are empty, setText hides the view.
		String next = str(item, "nextStepName");
		String nextAuditers = joinNames(item.optJSONArray("nextAuditers"));
		if (nextAuditers.length() > 0) {
			next = next + " " + nextAuditers;
		}
		setText(convertView, R.id.audit_flow_history_item_view_next_step, next.trim());

		TextView recorvery = (TextView) convertView.findViewById(R.id.audit_flow_history_item_view_recorvery);
		// optBoolean gives false when the key is missing, so the recovery link appears only when
		// the flow is running and the row is flagged.
		recorvery.setVisibility(flowRunning && item.optBoolean("canRecorvery") ? View.VISIBLE : View.GONE);
		Button backward = (Button) convertView.findViewById(R.id.audit_flow_history_item_view_backward);
		// optInt gives 0 for a missing auditState, so such rows never show the backward button,
		// even in the refused state.
		backward.setVisibility(isRefusedState && item.optInt("auditState") == 1 ? View.VISIBLE : View.GONE);
		backward.setSelected(position == selectedBackwardIndex);
		backward.setText(position == selectedBackwardIndex ? "已选退向" : "退向");

		// Runs last so that handlers attached by the page see a fully bound row.
		if (onGetViewListener != null) {
			onGetViewListener.onGetView(position, convertView, parent, item);
		}
		return convertView;
	}

	private static void setText(View row, int id, String text) {
		TextView view = (TextView) row.findViewById(id);
		view.setText(text);
		// Hiding an empty field and showing a non-empty one both matter, because a recycled view
		// may have been hidden for an earlier row.
		view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	// null 或缺少的值为空串
	private static String str(JSONObject object, String key) {
		return object.isNull(key) ? "" : object.optString(key);
	}

	private static String joinNames(JSONArray users) {
		StringBuilder names = new StringBuilder();
		// A null array gives an empty string. Entries that are not objects are skipped, and a
		// comma is added only before the second and later names.
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			if (user != null) {
				names.append(names.length() > 0 ? "," : "").append(str(user, "userName"));
			}
		}
		return names.toString();
	}
}
