/*
 * Drives the follow-up features end to end against the test server: a login, then the work hub's
 * follow-up list, the calendar's day view, the event detail and the reminder alarm with its
 * notification. The first test changes a seeded task to fall late today, so the list, the calendar
 * and the reminder all pick up that one record. The second test starts from the home dashboard's
 * tile and expects its list to hold only the logged-in user's own open task. Screens are built one
 * by one with Robolectric, and each intent a screen starts is handed to the next screen by hand.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.event.CalendarEventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventListTest extends AppTestBase {

	@Test
	public void listCalendarAndReminderShowTheEvents() throws Exception {
		// the task is due late today, reminded 30 minutes before
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// This changes the server's live record before login, so every fetch after it sees the new
		// begin time. The date has to be today for the calendar's day view to list the task.
		JsonObject task = server.data().getAsJsonObject("records").getAsJsonArray("Activity").get(1).getAsJsonObject();
		task.addProperty("beginTime", today + " 23:59:00");
		waitForStarted(typeAndLogin("admin", "admin123"));

		// the work hub's follow-up list: newest first; a tap shows the event
		Intent intent = new Intent(WiseApplication.getInstance(), MainWorkActivity.class).putExtra("fragment", "EventListInformation");
		MainWorkActivity host = Robolectric.buildActivity(MainWorkActivity.class, intent).setup().get();
		final XListView list = (XListView) host.findViewById(R.id.event_list_information_lv);
		// The adapter count includes the XListView's header and footer rows, so they are
		// subtracted: for example one header, three events and one footer give 5 - 1 - 1 = 3.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
		// The first event sits just after the headers, so its position equals the header count.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(EventViewGraphActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("004-0002", opened.getStringExtra("activityId"));
		assertEquals(4, opened.getIntExtra("systemType", 0));

		// the calendar's day shows the task, and a tap opens it
		CalendarEventActivity calendar = Robolectric.buildActivity(CalendarEventActivity.class).setup().get();
		final ListView day = (ListView) calendar.findViewById(R.id.calendar_event_week_view_listview);
		waitFor(() -> day.getAdapter().getCount() == 1);
		// The row's own view is built and clicked rather than the list being item-clicked, so the
		// click listener on the row view is what opens the event.
		day.getAdapter().getView(0, null, day).performClick();
		Intent fromCalendar = shadowOf(calendar).getNextStartedActivity();
		assertEquals("004-0002", fromCalendar.getStringExtra("activityId"));
		final EventViewGraphActivity view = Robolectric.buildActivity(EventViewGraphActivity.class, fromCalendar).setup().get();
		// The value view exists only once the detail's fields have been laid out from the server's
		// answer, so its presence is what the test waits for.
		waitFor(() -> view.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_value_tv) != null);
		assertEquals("准备年度合同草案", ((TextView) view.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_value_tv)).getText().toString());

		// the reminder service the login started sets the task's alarm; when it rings, a notification shows
		Intent started = shadowOf(WiseApplication.getInstance()).getNextStartedService();
		assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ReminderService.class, started).create().startCommand(0, 1);
		final AlarmManager alarms = (AlarmManager) WiseApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The task begins at 23:59 and is reminded 30 minutes before, so the alarm must trigger at
		// today 23:29. Both sides are parsed in the default time zone, so they compare as the same
		// epoch millis.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(today + " 23:29").getTime(), alarm.triggerAtTime);
		alarm.operation.send();
		// Sending the PendingIntent only queues its delivery on the main looper; idling runs it so
		// the notification is posted before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) WiseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// Only the start of the content text is checked, so the notification may add details after
		// the task's title.
		assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().startsWith("准备年度合同草案"));
	}

	@Test
	public void dashboardTileListsOnlyItsFilteredEvents() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		final android.widget.LinearLayout content = (android.widget.LinearLayout) main.findViewById(R.id.new_homepage_fragment_content_layout);
		// admin's open tasks: his own, not zhangsan's
		waitFor(() -> findText(content, "我的待办任务") != null);
		// The tile's label is a child of the clickable tile, so its parent holds both the count
		// view and the click listener.
		final android.view.View tile = (android.view.View) findText(content, "我的待办任务").getParent();
		// The count arrives from the server after the tile is drawn, so the test waits for it
		// rather than reading it once.
		waitFor(() -> "1".equals(((TextView) tile.findViewById(R.id.home_page_component_layout_number_count)).getText().toString()));
		tile.performClick();
		// The intent the tile started carries the filter, and the work screen is built from it so
		// the list opens already filtered.
		MainWorkActivity host = Robolectric.buildActivity(MainWorkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final XListView list = (XListView) host.findViewById(R.id.event_list_information_lv);
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		assertEquals("我的待办任务", ((TextView) host.findViewById(R.id.event_list_information_title_tv)).getText().toString());
		// List items are maps of the post's fields, and the row after the headers is the only one
		// left by the filter.
		assertEquals("整理客户报价单", ((java.util.Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount())).get("content"));
	}
}
