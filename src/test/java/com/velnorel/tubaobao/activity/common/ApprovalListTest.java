/*
 * Checks the approval list inside MainWorkActivity and the approval forms it opens, against
 * records held by the test server. rows and row hide the XListView's header and footer so that
 * tests count and pick records by index, and listIn finds a dialog menu's list. One test approves
 * a pending approval and follows the decision back into the list. The other creates a leave
 * request through NewApprovalActivity, picks its approver in the address-book picker, and checks
 * the saved record.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.activity.crm.approval.SendToNextApproverActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.model.crm.account.ContactBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ApprovalListTest extends AppTestBase {

	private static int rows(XListView list) {
		// For example, an adapter count of 4 with one header and one footer gives 2 records.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(XListView list, int index) {
		// Offsets by the header count, so index 0 is always the first record.
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	private static ListView listIn(View v) {
		// Depth-first search that returns the first ListView met, checking a view before its
		// children, or null when there is none.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = listIn(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void theApproverAgreesToAPendingApproval() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), MainWorkActivity.class).putExtra("fragment", "Approval");
		MainWorkActivity host = Robolectric.buildActivity(MainWorkActivity.class, intent).setup().get();
		final XListView list = (XListView) host.findViewById(R.id.approval_fragment_approval_information_lv);
		waitFor(() -> list.getAdapter() != null && rows(list) == 2);
		// someone else's approval: only its approver decides
		row(list, 0).findViewById(R.id.approval_fragment_item_approval_state).performClick();
		// The toast is the only effect checked for someone else's approval.
		assertEquals("你没有该项权限", ShadowToast.getTextOfLatestToast());

		// "my approvals": the one pending for admin
		host.findViewById(R.id.approval_fragment_my_approval_rl).performClick();
		// The my-approvals filter leaves one row.
		waitFor(() -> rows(list) == 1);
		final TextView state = (TextView) row(list, 0).findViewById(R.id.approval_fragment_item_approval_state);
		assertEquals("待审核", state.getText().toString());
		state.performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Item 0 of the decision menu starts the opinion screen with suggest set to agree.
		shadowOf(listIn(menu.getWindow().getDecorView())).performItemClick(0);
		Intent decide = shadowOf(host).getNextStartedActivity();
		assertEquals(SendToNextApproverActivity.class.getName(), decide.getComponent().getClassName());
		assertEquals("agree", decide.getStringExtra("suggest"));
		// not decided yet: the tapped label stays pending until the opinion is sent
		assertEquals("待审核", state.getText().toString());

		final SendToNextApproverActivity opinion = Robolectric.buildActivity(SendToNextApproverActivity.class, decide).setup().get();
		((EditText) opinion.findViewById(R.id.send_to_next_approver_opinion_et)).setText("同意，注意休息");
		opinion.findViewById(R.id.send_to_next_approver_save_btn).performClick();
		waitFor(() -> opinion.isFinishing());
		JsonObject approval = server.data().getAsJsonObject("records").getAsJsonArray("Approval").get(0).getAsJsonObject();
		// Saving writes finished as 1 on the first Approval record before the screen finishes.
		assertEquals("1", approval.get("finished").getAsString());

		// back in the list: requeried, shown as agreed, and no second decision
		assertEquals(2008, shadowOf(opinion).getResultCode());
		shadowOf(host).receiveResult(decide, shadowOf(opinion).getResultCode(), shadowOf(opinion).getResultIntent());
		// The held label is a view from before the requery, and it changes as soon as the result
		// is handled, with no wait.
		assertEquals("已同意", state.getText().toString());
		// The requeried row shows the same state.
		waitFor(() -> "已同意".equals(((TextView) row(list, 0).findViewById(R.id.approval_fragment_item_approval_state)).getText().toString()));
		row(list, 0).findViewById(R.id.approval_fragment_item_approval_state).performClick();
		// A second tap now only shows a toast saying the approval is complete.
		assertEquals("审批已经完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewLeaveRequestNeedsTextAndApproverAndJoinsTheList() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), MainWorkActivity.class).putExtra("fragment", "Approval");
		MainWorkActivity host = Robolectric.buildActivity(MainWorkActivity.class, intent).setup().get();
		final XListView list = (XListView) host.findViewById(R.id.approval_fragment_approval_information_lv);
		waitFor(() -> list.getAdapter() != null && rows(list) == 2);

		// [+] (after the create privilege arrives) → the leave request
		final View add = host.findViewById(R.id.approval_fragment_add_img);
		// Each attempt clicks again, and the loop stops once the newest dialog is showing.
		waitFor(() -> {
			add.performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		// The leave item is found by its tag, which is the app's leave_approval string.
		View leave = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(host.getString(R.string.leave_approval));
		leave.performClick();
		Intent create = shadowOf(host).getNextStartedActivity();
		assertEquals(NewApprovalActivity.class.getName(), create.getComponent().getClassName());
		// Type 2 is the value the saved record later carries as systemTypeCode.
		assertEquals(2, create.getIntExtra("approvalType", 0));

		final NewApprovalActivity form = Robolectric.buildActivity(NewApprovalActivity.class, create).setup().get();
		// Submit checks the content first and then the approver, with one toast each time.
		form.findViewById(R.id.new_approval_activity_submit_tv).performClick();
		assertEquals("请先填写审批内容", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.new_approval_activity_content_et)).setText("12月24日请假半天");
		form.findViewById(R.id.new_approval_activity_submit_tv).performClick();
		assertEquals("请先填写审批人", ShadowToast.getTextOfLatestToast());

		// the approver from the address book
		form.findViewById(R.id.new_approval_activity_approver_tv).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		SelectAddressBookContactActivity book = Robolectric.buildActivity(SelectAddressBookContactActivity.class, pick).setup().get();
		final ListView users = (ListView) book.findViewById(R.id.select_contacts_tosend_activity_listview);
		// A count above 3 means at least two users besides the header and footer.
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > 3);
		// Starts after the header and scans forward until zhangsan's row is found.
		int position = 1;
		while (!"zhangsan".equals(((ContactBean) users.getAdapter().getItem(position)).getDisplayName())) {
			position++;
		}
		// A single click on zhangsan's position; done then returns that one pick.
		shadowOf(users).performItemClick(position);
		book.findViewById(R.id.btn_done).performClick();
		// The picker's code and intent are passed to the form as returned.
		shadowOf(form).receiveResult(pick, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
		form.findViewById(R.id.new_approval_activity_submit_tv).performClick();
		waitFor(() -> form.isFinishing());

		// Index 2: the new record comes after the two approvals listed at the start.
		JsonObject saved = server.data().getAsJsonObject("records").getAsJsonArray("Approval").get(2).getAsJsonObject();
		assertEquals("12月24日请假半天", saved.get("content").getAsString());
		assertEquals("2", saved.get("systemTypeCode").getAsString());
		// This is zhangsan's user id, the same value as ZHANGSAN_ID in
		// SelectAddressBookContactTest.
		assertEquals("027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02", saved.get("approverId-value").getAsString());
		// A new request starts out unfinished.
		assertEquals("0", saved.get("finished").getAsString());
		shadowOf(host).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// Handing the form's result to the list makes it requery, and it now shows three records.
		waitFor(() -> rows(list) == 3);
	}
}
