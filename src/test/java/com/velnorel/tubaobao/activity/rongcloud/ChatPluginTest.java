/*
 * Drives the chat screen's plugin entries end to end under Robolectric. Each test logs in as admin
 * and opens the private chat with the ZHANGSAN user from his contact card. It then clicks an
 * entry, builds the form screen from the intent the chat started for a result, fills and saves it,
 * and replays that screen's result into the chat. The chat is then expected to send one custom
 * message and render it as a bubble, which the tests read back from the view tree and from
 * RongIM's sent-message list. The last test round-trips the message classes through their JSON
 * encoding and a Parcel.
 */
package com.velnorel.tubaobao.activity.rongcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.DetailsUserDataActivity;
import com.velnorel.tubaobao.activity.common.AccountContactListTest;
import com.velnorel.tubaobao.activity.common.GoldRewardActivity;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivityTest;
import com.velnorel.tubaobao.activity.rongcloud.message.GoldAwardMessage;
import com.velnorel.tubaobao.activity.rongcloud.message.TaskAndApprovalMessage;
import com.velnorel.tubaobao.activity.rongcloud.message.TaskAndApprovalMessageProvider;
import com.velnorel.tubaobao.activity.rongcloud.message.WorkReportMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

public class ChatPluginTest extends AppTestBase {

	/**
	 * Chat partner's bare user id. Extras and message fields carry it with the 027- prefix, so
	 * "027-" + ZHANGSAN is the value the forms and messages must hold.
	 */
	private static final String ZHANGSAN = "7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02";

	/** Logs in and opens the private chat with zhangsan from his card. */
	private static ConversationActivity openChat() throws Exception {
		// Login must finish before the card is built, because the chat is opened as the signed-in
		// user.
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent card = new Intent(WiseApplication.getInstance(), DetailsUserDataActivity.class).putExtra("userId", "027-" + ZHANGSAN)
				.putExtra("userName", "zhangsan");
		DetailsUserDataActivity details = Robolectric.buildActivity(DetailsUserDataActivity.class, card).setup().get();
		// The send-message button only starts the chat. The next line takes that queued intent and
		// builds the ConversationActivity from it, so the chat gets the same extras the card
		// passed.
		details.findViewById(R.id.personal_information_send_message_btn).performClick();
		return Robolectric.buildActivity(ConversationActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
	}

	/**
	 * Clicks the entry whose visible text is title and pops the next activity the chat started for
	 * a result. Robolectric gives null when the click started none, as when an entry opens a
	 * dialog instead.
	 */
	private static ShadowActivity.IntentForResult clickPlugin(ConversationActivity chat, String title) {
		findText(chat.getWindow().getDecorView(), title).performClick();
		return shadowOf(chat).getNextStartedActivityForResult();
	}

	/** Hands the finished screen's result back to the chat and waits for the bubble with this content view. */
	private static TextView sendBack(final ConversationActivity chat, ShadowActivity.IntentForResult opened, android.app.Activity done,
			final int contentId) throws Exception {
		// Replays onActivityResult on the chat with the form's own result code and data;
		// opened.intent lets Robolectric match it to the request code the chat used.
		shadowOf(chat).receiveResult(opened.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Sending and rendering are asynchronous, so poll until the bubble's content view exists
		// rather than reading it at once.
		waitFor(() -> chat.findViewById(contentId) != null);
		return (TextView) chat.findViewById(contentId);
	}

	private static int iconColour(ConversationActivity chat) {
		// Task and approval bubbles share this icon view. Its background is expected to be a plain
		// ColorDrawable whose colour marks the kind: R.color.renwu for a task, R.color.shenpi for
		// an approval.
		return ((ColorDrawable) chat.findViewById(R.id.rong_event_approval_message_img).getBackground()).getColor();
	}

	@Test
	public void aWeekReportFromTheChatShowsItsSummaryAndPlan() throws Exception {
		final ConversationActivity chat = openChat();
		// the menus arrive after the connection: of the feed's post types, the three reports
		waitFor(() -> {
			// Each poll clicks the entry again, so the menu is retried until it holds three report
			// types. The returned intent is ignored here because this entry opens a list dialog.
			clickPlugin(chat, "工作报告");
			return AccountContactListTest.dialogList().getCount() == 3;
		});
		ListView menu = AccountContactListTest.dialogList();
		assertEquals("周报", menu.getAdapter().getItem(0));
		// Item 0 is the weekly report. Choosing it starts NewFreshActivity for a result, with the
		// chat partner preset as reportApproverId.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals("027-" + ZHANGSAN, opened.intent.getStringExtra("reportApproverId"));

		final NewFreshActivity report = Robolectric.buildActivity(NewFreshActivity.class, opened.intent).setup().get();
		final TextView period = (TextView) report.findViewById(R.id.dynamic_activity_report_time_tv);
		// The period is filled in after the screen loads; text starting with four digits and a
		// dash shows it has arrived.
		waitFor(() -> period.getText().toString().matches("\\d{4}-.*"));
		((EditText) report.findViewById(R.id.dynamic_activity_first_content_et)).setText("拜访客户5家");
		((EditText) report.findViewById(R.id.dynamic_activity_second_content_et)).setText("跟进两份合同");
		report.findViewById(R.id.dynamic_activity_save_btn).performClick();
		// Wait for the screen to finish, so its result code and data are set before sendBack hands
		// them over.
		waitFor(() -> report.isFinishing());

		TextView bubble = sendBack(chat, opened, report, R.id.rong_event_approval_message_content);
		// The bubble joins both sections into one line. The 5 typed above is expected back as the
		// full-width digit ５.
		assertEquals("本周总结：拜访客户５家；下周计划：跟进两份合同", bubble.getText().toString());
		assertEquals("工作报告", ((TextView) chat.findViewById(R.id.rong_event_approval_message_right_bottom_content)).getText().toString());
		// The first sent message must be a WorkReportMessage whose extra names the chat partner
		// and whose user info is the sender.
		WorkReportMessage sent = (WorkReportMessage) RongIM.getInstance().getSentMessages().get(0).getContent();
		assertTrue(sent.getExtra().contains("027-" + ZHANGSAN));
		assertEquals("admin", sent.getUserInfo().getName());
		assertEquals(ADMIN_ID.replace("027-", ""), sent.getUserInfo().getUserId()); // the chat's user is the signed-in user
	}

	@Test
	public void aTaskFromTheChatGoesToTheChatUserAndShowsInTaskColour() throws Exception {
		EventActivityTest.bindReminderService();
		ConversationActivity chat = openChat();
		ShadowActivity.IntentForResult opened = clickPlugin(chat, "任务");
		// The task entry presets the chat partner as the task's principalId.
		assertEquals("027-" + ZHANGSAN, opened.intent.getStringExtra("principalId"));
		final EventActivity task = Robolectric.buildActivity(EventActivity.class, opened.intent).setup().get();
		((EditText) task.findViewById(R.id.event_activity_content_et)).setText("整理报价单");
		task.findViewById(R.id.event_activity_save_btn).performClick();
		waitFor(() -> task.isFinishing());

		assertEquals("整理报价单", sendBack(chat, opened, task, R.id.rong_event_approval_message_content).getText().toString());
		assertEquals("任务", ((TextView) chat.findViewById(R.id.rong_event_approval_message_right_bottom_content)).getText().toString());
		assertEquals(chat.getResources().getColor(R.color.renwu), iconColour(chat));
		// The first registered template is expected to be TaskAndApprovalMessageProvider, whose
		// summary of the sent task message is the bracketed label.
		assertEquals("[发起任务]", ((TaskAndApprovalMessageProvider) RongIM.getInstance().getMessageTemplates().get(0))
				.getContentSummary(RongIM.getInstance().getSentMessages().get(0).getContent()).toString());
	}

	@Test
	public void anApprovalFromTheChatGoesToTheChatUserAndShowsInApprovalColour() throws Exception {
		ConversationActivity chat = openChat();
		findText(chat.getWindow().getDecorView(), "审批").performClick();
		// The approval entry opens a dialog of approval kinds. The view tagged with the
		// normal_approval string starts the form with approvalType 1.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(chat.getString(R.string.normal_approval)).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(1, opened.intent.getIntExtra("approvalType", 0));
		final NewApprovalActivity form = Robolectric.buildActivity(NewApprovalActivity.class, opened.intent).setup().get();
		((EditText) form.findViewById(R.id.new_approval_activity_content_et)).setText("采购打印机一台");
		form.findViewById(R.id.new_approval_activity_submit_tv).performClick();
		waitFor(() -> form.isFinishing());

		assertEquals("采购打印机一台", sendBack(chat, opened, form, R.id.rong_event_approval_message_content).getText().toString());
		assertEquals("审批", ((TextView) chat.findViewById(R.id.rong_event_approval_message_right_bottom_content)).getText().toString());
		assertEquals(chat.getResources().getColor(R.color.shenpi), iconColour(chat));
		TaskAndApprovalMessage sent = (TaskAndApprovalMessage) RongIM.getInstance().getSentMessages().get(0).getContent();
		// Approvals travel as TaskAndApprovalMessage too; the extra's JSON carries entityName
		// Approval.
		assertTrue(sent.getExtra().contains("\"entityName\":\"Approval\""));
	}

	@Test
	public void aGoldAwardFromTheChatShowsItsReason() throws Exception {
		ConversationActivity chat = openChat();
		ShadowActivity.IntentForResult opened = clickPlugin(chat, "金币打赏");
		final GoldRewardActivity reward = Robolectric.buildActivity(GoldRewardActivity.class, opened.intent).setup().get();
		final TextView balance = (TextView) reward.findViewById(R.id.gold_reward_activity_balance_tv);
		// Wait until the balance text no longer starts with the zero value, which shows the
		// account balance has loaded.
		waitFor(() -> !balance.getText().toString().startsWith("我的金币：0 "));
		((EditText) reward.findViewById(R.id.gold_reward_activity_gold_value_et)).setText("10");
		((EditText) reward.findViewById(R.id.gold_reward_activity_reward_info_et)).setText("季度销售冠军");
		reward.findViewById(R.id.gold_reward_activity_ok_btn).performClick();

		assertEquals("季度销售冠军", sendBack(chat, opened, reward, R.id.rong_gold_award_item_message_content).getText().toString());
		GoldAwardMessage sent = (GoldAwardMessage) RongIM.getInstance().getSentMessages().get(0).getContent();
		// The coin amount goes into the extra as the JSON string "10", not a number.
		assertTrue(sent.getExtra().contains("\"goldValue\":\"10\""));
	}

	@Test
	public void aResultWithoutItsRecordSendsNothingAndAMessageSentOfflineStaysMarkedFailed() throws Exception {
		final ConversationActivity chat = openChat();
		ShadowActivity.IntentForResult opened = clickPlugin(chat, "任务");
		// A result without entityId: the chat must send nothing for it, which the size check below
		// proves.
		shadowOf(chat).receiveResult(opened.intent, 1106, new Intent().putExtra("systemType", 4).putExtra("message", "整理报价单"));
		// the connection drops
		RongIM.getInstance().logout();
		// The same result with its record id, after logout. The message is still recorded as sent,
		// and its bubble is expected to show the failure label.
		shadowOf(chat).receiveResult(opened.intent, 1106,
				new Intent().putExtra("entityId", "004-0009").putExtra("systemType", 4).putExtra("message", "整理报价单"));
		waitFor(() -> findText(chat.getWindow().getDecorView(), "发送失败") != null);
		// Exactly one entry: the first result added none, and the second added one even though
		// delivery failed.
		assertEquals(1, RongIM.getInstance().getSentMessages().size());
		assertEquals("004-0009", ((TaskAndApprovalMessage) RongIM.getInstance().getSentMessages().get(0).getContent()).getEntityId());
	}

	@Test
	public void messageTypesKeepTheirFieldsThroughJsonAndParcel() throws Exception {
		// Arguments are entity id, system type, content and isApproval, in the order the getters
		// below read them back.
		TaskAndApprovalMessage task = TaskAndApprovalMessage.obtain("004-0009", "4", "好的[/u1F600]", "false");
		task.setExtra("{\"entityName\":\"Task\"}");
		task.setUserInfo(new UserInfo("admin-id", "admin", Uri.parse("http://img.crm.example/a.png")));
		// Passing encode() output to the byte constructor must restore every field. The bracketed
		// [/u1F600] in the content comes back as the real character, the surrogate pair D83D DE00.
		TaskAndApprovalMessage decoded = new TaskAndApprovalMessage(task.encode());
		assertEquals("004-0009", decoded.getEntityId());
		assertEquals("4", decoded.getSystemType());
		assertEquals("好的\uD83D\uDE00", decoded.getContent());
		assertEquals("{\"entityName\":\"Task\"}", decoded.getExtra());
		assertEquals("false", decoded.getIsApproval());
		assertEquals("admin", decoded.getUserInfo().getName());
		// Bytes that are not JSON give an empty message instead of an exception, so its entity id
		// is null.
		assertNull(new WorkReportMessage("not json".getBytes()).getEntityId());

		GoldAwardMessage award = GoldAwardMessage.obtain("027-admin", "", "季度销售冠军", "027-" + ZHANGSAN, "zhangsan");
		award.setExtra("{\"goldValue\":\"10\"}");
		award.setUserInfo(new UserInfo("admin-id", "admin", null));
		Parcel parcel = Parcel.obtain();
		award.writeToParcel(parcel, 0);
		// Rewind before reading, or createFromParcel would start at the end of what was written.
		parcel.setDataPosition(0);
		GoldAwardMessage read = GoldAwardMessage.CREATOR.createFromParcel(parcel);
		assertEquals("季度销售冠军", read.getGoldRewardReson());
		assertEquals("{\"goldValue\":\"10\"}", read.getExtra());
		assertEquals("admin-id", read.getUserInfo().getUserId());
		// encode() is read as UTF-8 JSON. After the Parcel round trip, the award's target id and
		// user name still sit under their own keys.
		JSONObject json = new JSONObject(new String(read.encode(), StandardCharsets.UTF_8));
		assertEquals("027-" + ZHANGSAN, json.getString("targetId"));
		assertEquals("zhangsan", json.getString("userName"));
	}
}
