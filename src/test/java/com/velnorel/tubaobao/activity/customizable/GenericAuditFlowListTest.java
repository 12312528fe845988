/*
 * Robolectric tests drive the audit screen of record "801-0001" of "e__xbk" and read back what the
 * test server stored after each step. openAudit logs in, builds the record's home page, clicks its
 * audit bar and builds the audit activity from the intent that click started, storing it in audit;
 * every other helper reads that field, so openAudit must run first. submit picks the first flow in
 * the dialog, and save types a remark, presses save and waits for the success toast. The tests
 * follow the record's "state-value" through "0", "1" and "2", along with the label of the one
 * agree button.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GenericAuditFlowListTest extends AppTestBase {

	/**
	 * Stays null until openAudit sets it, so any helper called before openAudit fails with a
	 * NullPointerException.
	 */
	private GenericAuditFlowListActivity audit;

	/** Opens the audit screen from the record's home page, by its audit bar. */
	private void openAudit() throws Exception {
		// Logs in as admin and waits for the screen the login starts before the home page is
		// built.
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), GenericHomePageActivity.class)
				.putExtra("entityName", "e__xbk").putExtra("entityId", "801-0001");
		final GenericHomePageActivity home = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
		final View bar = home.findViewById(R.id.generic_home_page_activity_audit_flow_layout);
		// waitFor polls until the bar is visible, so the click comes only after the page has shown
		// it.
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		bar.performClick();
		// The audit screen is built from the very intent the home page started, so it gets the
		// extras the home page put on it.
		Intent auditIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(GenericAuditFlowListActivity.class.getName(), auditIntent.getComponent().getClassName());
		audit = Robolectric.buildActivity(GenericAuditFlowListActivity.class, auditIntent).setup().get();
	}

	/**
	 * One button changes its label with the flow's state: "提交" before submitting, "同意" once in a
	 * flow, "撤销流程" after the flow ends, and "重新提交" after a revoke.
	 */
	private TextView agree() {
		return (TextView) audit.findViewById(R.id.generic_audit_flow_list_activity_approval_state_agree);
	}

	private View view(int id) {
		return audit.findViewById(id);
	}

	/** Submits the record to its flow through 提交 and waits for its first step. */
	private void submit() throws Exception {
		// Precondition: the record is not yet in a flow, or the button would not read "提交".
		assertEquals("提交", agree().getText().toString());
		agree().performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// find searches the dialog's view tree for its ListView of flows.
		ListView flows = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		assertEquals("寻宝卡审批", flows.getAdapter().getItem(0));
		flows.performItemClick(flows.getAdapter().getView(0, null, flows), 0, 0);
		// Waits for both the server's state "0" and the relabelled button, so the record has
		// entered the flow and the screen has redrawn.
		waitFor(() -> "0".equals(record().get("state-value").getAsString()) && "同意".equals(agree().getText().toString()));
	}

	/**
	 * Callers must choose an approval state first; without one, save shows "请先选择审批状态" and the
	 * success toast never comes.
	 */
	private void save(String remark) throws Exception {
		((EditText) view(R.id.generic_audit_flow_list_activity_approval_describe)).setText(remark);
		view(R.id.generic_audit_flow_list_activity_save_btn).performClick();
		waitForToast("审批流程审核成功");
	}

	/**
	 * Reads the first e__xbk record anew on each call, so assertions see the server's latest
	 * state.
	 */
	private JsonObject record() {
		return server.data().getAsJsonObject("records").getAsJsonArray("e__xbk").get(0).getAsJsonObject();
	}

	@Test
	public void submitsTheRecordTheAuditerApprovesAndTheSubmitterRevokes() throws Exception {
		openAudit();
		submit();
		agree().performClick();
		view(R.id.generic_audit_flow_list_activity_canClose_flow_img).performClick(); // the first step may end the flow
		// With close picked, saving ends the flow, which the state "1" below shows.
		save("可以发放");
		assertEquals("1", record().get("state-value").getAsString());
		assertEquals("可以发放", server.data().getAsJsonArray("auditHistories").get(1).getAsJsonObject().get("remark").getAsString());
		// the flow has ended: its submitter may revoke it, and then submit it again
		waitFor(() -> "撤销流程".equals(agree().getText().toString()));
		agree().performClick();
		waitForToast("撤销审核成功");
		// A revoke moves the state on to "2", and the button then offers to submit again.
		assertEquals("2", record().get("state-value").getAsString());
		waitFor(() -> "重新提交".equals(agree().getText().toString()));

		audit.findViewById(R.id.generic_audit_flow_list_activity_back_btn).performClick();
		// Leaving by the back button hands RESULT_OK to the home page that opened this screen.
		assertEquals(Activity.RESULT_OK, shadowOf(audit).getResultCode());
	}

	@Test
	public void anAuditNeedsAStateAndARemark() throws Exception {
		openAudit();
		submit();
		// Nothing has been chosen yet, so the state check fails first.
		audit.findViewById(R.id.generic_audit_flow_list_activity_save_btn).performClick();
		assertEquals("请先选择审批状态", ShadowToast.getTextOfLatestToast());
		// Picking refused with an empty remark gets past the state check to the remark check.
		audit.findViewById(R.id.generic_audit_flow_list_activity_approval_state_refused).performClick();
		((EditText) audit.findViewById(R.id.generic_audit_flow_list_activity_approval_describe)).setText("");
		audit.findViewById(R.id.generic_audit_flow_list_activity_save_btn).performClick();
		assertEquals("请先填写审批意见", ShadowToast.getTextOfLatestToast());
		// Neither rejected attempt changed the server's state.
		assertEquals("0", record().get("state-value").getAsString());
	}

	@Test
	public void agreesToTheAuditersPickedForTheNextStepWhoMaySendItBack() throws Exception {
		openAudit();
		submit();
		// 主管审批: the next step's own auditer, who may be changed in the picker for that step
		final TextView auditers = (TextView) view(R.id.generic_audit_flow_list_activity_approver_content_tv);
		assertEquals("admin", auditers.getText().toString());
		// Send-back stays hidden on the flow's first step.
		assertEquals(View.GONE, view(R.id.generic_audit_flow_list_activity_approval_state_send_back).getVisibility());
		view(R.id.generic_audit_flow_list_activity_approver_layout).performClick();
		// Clicking the approver row starts the picker, filtered to the next step by "step-xbk-2".
		Intent pick = shadowOf(audit).getNextStartedActivity();
		assertEquals("step-xbk-2", pick.getStringExtra("auditFlowFilterId"));
		AuditFlowNextAuditersActivity picker = Robolectric.buildActivity(AuditFlowNextAuditersActivity.class, pick).setup().get();
		final ListView users = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
		// The picker loads its users from the server, so the wait ends only when all three are
		// listed.
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 3);
		users.performItemClick(users.getAdapter().getView(1, null, users), 1, 1); // lisi
		picker.findViewById(R.id.btn_done).performClick();
		// Hands the picker's result back as the system would when the picker finishes.
		shadowOf(audit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("admin,lisi", auditers.getText().toString());
		agree().performClick();
		save("同意");

		// 财务审批 by admin and lisi, the last step: it may be sent back to the agree of 主管审批
		final View sendBack = view(R.id.generic_audit_flow_list_activity_approval_state_send_back);
		waitFor(() -> sendBack.getVisibility() == View.VISIBLE);
		// On the last step the approver picker is hidden and send-back is shown.
		assertEquals(View.GONE, view(R.id.generic_audit_flow_list_activity_approver_layout).getVisibility());
		ListView histories = (ListView) view(R.id.generic_audit_flow_list_activity_audit_flow_lv);
		assertEquals("财务审批 admin,lisi", ((TextView) histories.getAdapter().getView(1, null, histories)
				.findViewById(R.id.audit_flow_history_item_view_next_step)).getText().toString());
		sendBack.performClick();
		// Clicking the backward control in history row 1 chooses where the record is sent back to.
		histories.getAdapter().getView(1, null, histories).findViewById(R.id.audit_flow_history_item_view_backward).performClick();
		save("金额有误");
		// After the send-back the auditer list returns to "admin" and send-back hides again; the
		// server shows state "0" and auditStep "0".
		waitFor(() -> "admin".equals(auditers.getText().toString()) && sendBack.getVisibility() == View.GONE);
		assertEquals("0", record().get("state-value").getAsString());
		assertEquals("0", record().get("auditStep").getAsString());
	}
}
