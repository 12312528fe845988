/*
 * Robolectric tests of the event form EventActivity, opened as the dashboard's quick-create or a
 * chat's task plugin opens it. Before each test the reminder service is bound and an admin logs
 * in. The follow-up test fills each part through its own picker: a progress dialog loaded from the
 * server, the account/contact picker, the related-record search and a quick-word dialog, then
 * checks the record appended to the server's Activity array. The task test checks the content and
 * principal rules in that order before saving a task whose principal comes from the chat.
 */
package com.velnorel.tubaobao.activity.crm.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.SelectContactOrAccountActivity;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventActivityTest extends AppTestBase {

	@Before
	public void bindReminders() throws Exception {
		// Binding is set up before login so it is already in place when any event screen is built.
		bindReminderService();
		waitForStarted(typeAndLogin("admin", "admin123"));
	}

	/** The event screens bind the reminder service, which Robolectric binds only when told which. */
	public static void bindReminderService() {
		Application app = WiseApplication.getInstance();
		ReminderService service = Robolectric.setupService(ReminderService.class);
		// Robolectric hands this ReminderService's binder to any bindService call naming the
		// component; without it the screens' bind finds no service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReminderService.class), service.onBind(null));
	}

	/**
	 * Searches the view tree depth-first and returns the first ListView whose adapter holds at
	 * least one item, or null; a dialog whose list is still empty therefore counts as not ready.
	 */
	static ListView listIn(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0) {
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

	private static JsonObject lastEvent(JsonArray events) {
		return events.get(events.size() - 1).getAsJsonObject();
	}

	@Test
	public void createsAFollowUpFromItsPickers() throws Exception {
		// as the dashboard's quick-create opens it
		Intent intent = new Intent(WiseApplication.getInstance(), EventActivity.class).putExtra("systemTypeCode", 1)
				.putExtra("menuLabel", "跟进").putExtra("pageTransParam", "addEventParam");
		final EventActivity event = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		final JsonArray events = server.data().getAsJsonObject("records").getAsJsonArray("Activity");
		int before = events.size();

		// follow-up progress from the server's list
		waitFor(() -> {
			event.findViewById(R.id.event_activity_event_schedule_lay).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && listIn(d.getWindow().getDecorView()) != null;
		});
		ListView progress = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Row 1 of the progress list is 需求确认, which the field then shows and the save stores as
		// trackProgress.
		shadowOf(progress).performItemClick(1);
		assertEquals("需求确认", ((TextView) event.findViewById(R.id.event_activity_event_schedule_content)).getText().toString());

		// the customer through the account/contact picker
		event.findViewById(R.id.event_activity_people_content_parent_lay).performClick();
		Intent pick = shadowOf(event).getNextStartedActivity();
		final SelectContactOrAccountActivity picker = Robolectric.buildActivity(SelectContactOrAccountActivity.class, pick).setup().get();
		final ListView accounts = (ListView) picker.findViewById(R.id.select_contact_or_account_lv);
		// Three rows mean the picker has loaded; the account is found by its text, not by a fixed
		// row.
		waitFor(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 3);
		int shanghai = 0;
		while (!accounts.getAdapter().getItem(shanghai).toString().contains("上海远航贸易")) {
			shanghai++;
		}
		shadowOf(accounts).performItemClick(shanghai);
		// The picker's result is passed back to the form with receiveResult, together with the
		// intent that started the picker.
		shadowOf(event).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("上海远航贸易", ((TextView) event.findViewById(R.id.event_activity_custom_content)).getText().toString());

		// a related record, found by its text among the server's records
		event.findViewById(R.id.event_activity_relate_record_rl).performClick();
		Intent relate = waitForStarted(event);
		RelateRecordSearchActivity search = Robolectric.buildActivity(RelateRecordSearchActivity.class, relate).setup().get();
		((EditText) search.findViewById(R.id.relate_record_search_input_et)).setText("请假");
		ListView found = (ListView) search.findViewById(R.id.relate_record_search_lv);
		// Typing 请假 narrows the search to one record, which the save stores as relateId 011-0001.
		assertEquals(1, found.getAdapter().getCount());
		shadowOf(found).performItemClick(0);
		shadowOf(event).receiveResult(relate, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

		// the text from a quick word, then typed on
		final Dialog progressMenu = ShadowDialog.getLatestDialog();
		event.findViewById(R.id.event_activity_quick_word_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != progressMenu && listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
		shadowOf(listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(0);
		EditText content = (EditText) event.findViewById(R.id.event_activity_content_et);
		// Quick word 0 fills the content field; the appended text follows it in the saved content.
		assertEquals("客户很满意", content.getText().toString());
		content.append("，确认需求");
		event.findViewById(R.id.event_activity_save_btn).performClick();
		waitFor(() -> event.isFinishing());
		// The save finishes with result code 1106 and finishStatus 1 and adds exactly one Activity
		// record, holding the progress, account 002-0001 and the intent's systemTypeCode 1.
		assertEquals(1106, shadowOf(event).getResultCode());
		assertEquals("1", shadowOf(event).getResultIntent().getStringExtra("finishStatus"));
		assertEquals(before + 1, events.size());
		JsonObject saved = lastEvent(events);
		assertEquals("客户很满意，确认需求", saved.get("content").getAsString());
		assertEquals("011-0001", saved.get("relateId").getAsString());
		assertEquals("1", saved.get("systemTypeCode-value").getAsString());
		assertEquals("1", saved.get("finished").getAsString());
		assertEquals("需求确认", saved.get("trackProgress").getAsString());
		assertEquals("002-0001", saved.get("accountId-value").getAsString());
	}

	@Test
	public void taskNeedsContentAndPrincipal() throws Exception {
		// as the dashboard's quick-create opens it: no principal yet
		Intent intent = new Intent(WiseApplication.getInstance(), EventActivity.class).putExtra("systemTypeCode", 4)
				.putExtra("menuLabel", "任务").putExtra("pageTransParam", "addEventParam");
		EventActivity noPrincipal = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		noPrincipal.findViewById(R.id.event_activity_save_btn).performClick();
		// Content is checked first: with both content and principal missing, only the content
		// toast appears.
		assertEquals(noPrincipal.getString(R.string.event_activity_content_not_null), ShadowToast.getTextOfLatestToast());
		((EditText) noPrincipal.findViewById(R.id.event_activity_content_et)).setText("整理报价单");
		// the save button ignores a second tap within a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		noPrincipal.findViewById(R.id.event_activity_save_btn).performClick();
		assertEquals(noPrincipal.getString(R.string.event_activity_principal_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse(noPrincipal.isFinishing());

		// as the chat's task plugin opens it: the principal is the conversation's user
		intent.putExtra("rongChannel", "rongMessage").putExtra("principalId", "027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02").putExtra("principalName", "zhangsan");
		final EventActivity task = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		// a task starts unfinished, due in the future
		assertEquals(task.getString(R.string.event_activity_status_unFinish), ((TextView) task.findViewById(R.id.event_activity_status)).getText().toString());
		((EditText) task.findViewById(R.id.event_activity_content_et)).setText("整理报价单");
		task.findViewById(R.id.event_activity_save_btn).performClick();
		waitFor(() -> task.isFinishing());
		assertEquals(1106, shadowOf(task).getResultCode());
		JsonObject saved = lastEvent(server.data().getAsJsonObject("records").getAsJsonArray("Activity"));
		assertEquals(saved.get("activityId").getAsString(), shadowOf(task).getResultIntent().getStringExtra("entityId"));
		assertEquals("zhangsan", saved.get("principalId").getAsString());
		// The saved task is unfinished (0), has a begin time, and its activityId came back as
		// entityId.
		assertEquals("0", saved.get("finished").getAsString());
		assertFalse(saved.get("beginTime").getAsString().isEmpty());
	}
}
