/*
 * Robolectric tests of leaving the event editor with unsaved changes. Each test binds the reminder
 * service, logs in as admin, opens to-do 004-0001 as the contact's home page does, replaces its
 * loaded text and presses back, which shows a confirm dialog instead of finishing. One test
 * confirms and checks the saved record; the other removes the record from the server first and
 * checks that the refused save keeps the editor open.
 */
package com.velnorel.tubaobao.activity.crm.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EventEditActivityTest extends AppTestBase {

	@Before
	public void bindReminders() throws Exception {
		Application app = WiseApplication.getInstance();
		ReminderService service = Robolectric.setupService(ReminderService.class);
		// The same binding as EventActivityTest.bindReminderService, so the editor's bind finds
		// the service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReminderService.class), service.onBind(null));
		waitForStarted(typeAndLogin("admin", "admin123"));
	}

	/** Opens the to-do as the contact's home page does, changes its text and presses back. */
	private EventEditActivity editAndPressBack(String text) throws Exception {
		Intent intent = new Intent(WiseApplication.getInstance(), EventEditActivity.class).putExtra("activityId", "004-0001")
				.putExtra("finished", "0").putExtra("isHomePager", true);
		final EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
		final EditText content = (EditText) edit.findViewById(R.id.event_activity_content_et);
		// Waits for the loaded text so the new text is not overwritten by the load and counts as a
		// change.
		waitFor(() -> "拜访客户，确认年度采购计划".equals(content.getText().toString()));
		content.setText(text);
		edit.onBackPressed();
		// Runs the queued main-thread work so the confirm dialog is showing when the test looks
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	@Test
	public void backOffersToSaveTheChangedEvent() throws Exception {
		final EventEditActivity edit = editAndPressBack("拜访客户，采购计划已确认");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertFalse(edit.isFinishing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> edit.isFinishing());
		// The confirmed save finishes with result code 1011 and returns the event's id.
		assertEquals(1011, shadowOf(edit).getResultCode());
		assertEquals("004-0001", shadowOf(edit).getResultIntent().getStringExtra("activityId"));
		JsonObject saved = server.data().getAsJsonObject("records").getAsJsonArray("Activity").get(0).getAsJsonObject();
		assertEquals("拜访客户，采购计划已确认", saved.get("content").getAsString());
		// opened from the home page's to-do: saved as done
		assertEquals("1", saved.get("finished").getAsString());
	}

	@Test
	public void aRefusedSaveKeepsTheEditorOpen() throws Exception {
		final EventEditActivity edit = editAndPressBack("改期到下周");
		// the event was deleted meanwhile
		JsonArray events = server.data().getAsJsonObject("records").getAsJsonArray("Activity");
		// Removing the first Activity record, the one the other test reads back after saving,
		// makes the confirmed save come back refused.
		events.remove(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("该记录不存在或已被删除");
		assertFalse(edit.isFinishing());
	}
}
