/*
 * Covers signing in and out on the attendance page and the late reminder. The page is opened
 * either from the 我的 tab or from a delivery record's work-flow steps. Its button reads 签到 or 签退
 * depending on the last stored record, and a tap saves an Attendance record with the mocked
 * position. A service started at login posts a notification only when the configured start of work
 * has passed and no sign-in is stored. Each test reads the server's Attendance array and clears
 * the mocked position afterwards.
 */
package com.velnorel.tubaobao.activity.crm.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.FragmentsStorageActivity;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.common.ModulePanelTest;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.activity.customizable.WorkFlowTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The attendance page (签到/签退), opened from 我的 and from the 送货流程 steps of an 出库单. */
public class AttendanceTest extends AppTestBase {

	/**
	 * Clears the mock location's system properties so that a later test sees 定位失败 instead of a
	 * leftover position.
	 */
	@After
	public void forgetTheLocation() {
		for (String key : new String[] { "latitude", "longitude", "address" }) {
			System.clearProperty("baidu.location." + key);
		}
	}

	private JsonArray stored() {
		return server.data().getAsJsonObject("records").getAsJsonArray("Attendance");
	}

	/** Opens the page from the intent, waits for its position and its button's kind, and taps the button. */
	private static FragmentsStorageActivity sign(Intent intent, String position, String kind) throws Exception {
		final FragmentsStorageActivity page = Robolectric.buildActivity(FragmentsStorageActivity.class, intent).setup().get();
		final TextView where = (TextView) page.findViewById(R.id.attendance_fragment_position_tv);
		final Button button = (Button) page.findViewById(R.id.attendance_fragment_sign_btn);
		// The position and the button's kind arrive separately, so the tap waits until both read
		// as expected.
		waitFor(() -> position.equals(where.getText().toString()) && kind.equals(button.getText().toString()));
		button.performClick();
		return page;
	}

	@Test
	public void myTabSignsInThenOutAndNothingWithoutAPosition() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		((LinearLayout) main.findViewById(R.id.main_group_tab_lay)).getChildAt(2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		main.findViewById(R.id.my_fragment_sign_rl).performClick();
		// With no mocked position the page shows 定位失败, and a tap only raises a toast: the page
		// stays open and nothing is stored.
		FragmentsStorageActivity page = sign(shadowOf(main).getNextStartedActivity(), "定位失败", "签到");
		waitForToast("尚未获取到位置，请稍后再试");
		assertFalse(page.isFinishing());
		assertEquals(0, stored().size());

		LocationClient.setMockLocation(31.2330, 121.4700, "上海市浦东新区");
		main.findViewById(R.id.my_fragment_sign_rl).performClick();
		final FragmentsStorageActivity in = sign(shadowOf(main).getNextStartedActivity(), "上海市浦东新区", "签到");
		waitFor(() -> in.isFinishing());
		assertEquals(1, stored().size());
		JsonObject record = stored().get(0).getAsJsonObject();
		assertEquals("签到", record.get("c__leixing").getAsString());
		// The place is stored as the address, then $$, then latitude and longitude joined by a
		// comma; Java prints 31.2330 as 31.233 and 121.4700 as 121.47.
		assertEquals("上海市浦东新区$$31.233,121.47", record.get("c__weizhi").getAsString());
		// owningUser-value holds the id of the logged-in user.
		assertEquals(ADMIN_ID, record.get("owningUser-value").getAsString());

		// the last record is a sign-in: the page now signs out
		main.findViewById(R.id.my_fragment_sign_rl).performClick();
		final FragmentsStorageActivity out = sign(shadowOf(main).getNextStartedActivity(), "上海市浦东新区", "签退");
		waitFor(() -> out.isFinishing());
		assertEquals("签退", stored().get(1).getAsJsonObject().get("c__leixing").getAsString());
	}

	@Test
	public void deliveryStepsSignInAndOutAndRefuseASecondSignInBeforeTheSignOut() throws Exception {
		LocationClient.setMockLocation(31.2330, 121.4700, "上海市浦东新区");
		MainGroupActivity main = ModulePanelTest.openPanel("模块面板");
		// Row 0 of the 出库单 list opens the record's home page, whose work-flow strip has two steps:
		// child 0 for 签到 and child 1 for 签退.
		Intent pageIntent = ModulePanelTest.tapRow(ModulePanelTest.openList(main, "出库单", 1), 0);
		final GenericHomePageActivity home = Robolectric.buildActivity(GenericHomePageActivity.class, pageIntent).setup().get();
		final ViewGroup steps = (ViewGroup) ((ViewGroup) home.findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview)).getChildAt(0);
		// The form of each step takes its reference fields from the page's menus, so the test
		// waits for the step views and then for the outstanding requests.
		waitFor(() -> steps.getChildCount() == 2);
		// a step's form takes the record's reference fields from the page's menus: their answer is in first
		waitForRequests();

		for (final String step : new String[] { "签到", "签退" }) {
			// The loop runs 签到 and then 签退, tapping the matching step; each opening carries the
			// record id as relativeId.
			steps.getChildAt("签到".equals(step) ? 0 : 1).performClick();
			Intent intent = waitForStarted(home);
			assertEquals("965-0001", intent.getStringExtra("relativeId"));
			final FragmentsStorageActivity page = sign(intent, "上海市浦东新区", step);
			waitFor(() -> page.isFinishing());
			// The page finishes with result code 3107, which is handed back to the home page so
			// that it marks the step done.
			assertEquals(3107, shadowOf(page).getResultCode());
			shadowOf(home).receiveResult(intent, 3107, shadowOf(page).getResultIntent());
			// the step shows done: the record was saved through it, for this 出库单
			waitFor(() -> ((TextView) findText(steps, step)).getCurrentTextColor() == Color.WHITE);
			JsonObject record = stored().get(stored().size() - 1).getAsJsonObject();
			// c__chukudan-value ties each Attendance record to the 出库单 it was made for.
			assertEquals("965-0001", record.get("c__chukudan-value").getAsString());

			if ("签到".equals(step)) {
				// 签退 is undone: no new sign-in
				ShadowToast.reset();
				steps.getChildAt(0).performClick();
				// Tapping a step that is already done offers a choice; picking 签到 is refused while
				// the sign-out is still open, and no page is started.
				WorkFlowTest.pick("签到");
				waitForToast("请先签退后,再进行新的签到");
				assertEquals(null, shadowOf(home).getNextStartedActivity());
			}
		}
		// signed out: a new sign-in opens the page
		steps.getChildAt(0).performClick();
		WorkFlowTest.pick("签到");
		// After the sign-out the same pick starts the sign-in page again, for flow step wfs-11.
		assertEquals("wfs-11", waitForStarted(home).getStringExtra("flowStepId"));
	}

	/** Runs the clock-in service with the stored start of work and returns the notifications it posted. */
	private List<Notification> remindWithStart(Intent started, String start) throws Exception {
		// Writes the start of work into the first SystemSetting record and cancels earlier
		// notifications so that only this run's are counted. It then runs one command of the
		// service and waits until the service stops itself. The main looper is idled so that any
		// notification the service posts is in place.
		server.data().getAsJsonObject("records").getAsJsonArray("SystemSetting").get(0).getAsJsonObject().addProperty("c__shangbanshijian", start);
		NotificationManager notifications = (NotificationManager) WiseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.cancelAll();
		final AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(notifications).getAllNotifications();
	}

	@Test
	public void clockInServiceStartedByTheLoginRemindsOnlyWhenLateAndNotSignedIn() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		Intent started;
		// Login starts several services; they are taken in order until the clock-in service's
		// intent is found, and that intent is reused for every run.
		do {
			started = shadowOf(WiseApplication.getInstance()).getNextStartedService();
		} while (!AlarmService.class.getName().equals(started.getComponent().getClassName()));

		// With a start of 23:59 the time has not yet passed, so nothing is posted; with 00:00 the
		// start has already passed at any time of day, so one reminder naming the start time is
		// posted.
		assertEquals(0, remindWithStart(started, "23:59").size());
		List<Notification> late = remindWithStart(started, "00:00");
		assertEquals(1, late.size());
		assertEquals("已过上班时间 00:00，您今天还未签到", shadowOf(late.get(0)).getContentText().toString());

		LocationClient.setMockLocation(31.2330, 121.4700, "上海市浦东新区");
		((LinearLayout) main.findViewById(R.id.main_group_tab_lay)).getChildAt(2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.my_fragment_sign_rl).performClick();
		final FragmentsStorageActivity in = sign(shadowOf(main).getNextStartedActivity(), "上海市浦东新区", "签到");
		waitFor(() -> in.isFinishing());
		// Once a sign-in is stored, the same 00:00 start posts nothing.
		assertEquals(0, remindWithStart(started, "00:00").size());
	}
}
