/*
 * Drives the app's main screen under Robolectric from login onward. Each test logs in through
 * base-class helpers, then works the tab bar, dashboard panels, tiles, charts, week calendar,
 * shortcut grid and personal tab. It checks the intents they start, the dialogs they show and what
 * the test server stores. Private helpers do the repeated steps: finding the visible fragment,
 * formatting a day offset, creating a follow-up on the event screen, picking from a list dialog,
 * switching panels and running a scan round trip. Within a test the order of asserts matters,
 * because getNextStartedActivity removes each started intent from the queue while
 * peekNextStartedActivity leaves it there.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.ApplicationNavActivity;
import com.velnorel.tubaobao.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.tubaobao.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountOrContactListActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivityTest;
import com.velnorel.tubaobao.activity.customizable.AddWuLiuDanActivity;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeResultHintActivity;
import com.velnorel.tubaobao.activity.scanning.ZxingQRcodeScanActivity;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The tests rely on the base class for the server, ADMIN_ID, the login helpers, waitFor,
 * waitForStarted, find and findText.
 */
public class HomeTabsTest extends AppTestBase {

	/**
	 * Treats the first non-hidden fragment in the manager's list as the current tab's page, so tab
	 * checks go by visibility rather than by which fragment was added. It returns null when every
	 * fragment is hidden.
	 */
	private static Fragment shown(MainGroupActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!f.isHidden()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Shifts today by offset days in the default calendar and formats it as year-month-day.
	 * Calendar.add carries into the month and year, so an offset of 7 from the 28th of a 31-day
	 * month gives the 4th of the next month.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** A user's new follow-up, unfinished, due at 23:59 that many days from today, made on the event screen. */
	private static void newFollowUp(String content, int days) throws Exception {
		// These extras open the event screen as a new entry of system type 1, using the follow-up
		// label as its menu label.
		Intent intent = new Intent(WiseApplication.getInstance(), EventActivity.class).putExtra("systemTypeCode", 1)
				.putExtra("menuLabel", "跟进").putExtra("pageTransParam", "addEventParam");
		EventActivity event = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
		((EditText) event.findViewById(R.id.event_activity_content_et)).setText(content);
		event.findViewById(R.id.event_activity_status).performClick();
		// The time field opens a date picker first, and only its OK opens the time picker. That is
		// why each picker is fetched as the latest dialog right before it is used.
		event.findViewById(R.id.event_activity_current_time).performClick();
		String[] date = day(days).split("-");
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so a month part of 03 is passed as 2. The year
		// and day are passed as parsed.
		datePicker.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
		// Calling onClick with BUTTON_POSITIVE acts as if OK were pressed. Without it the time
		// picker never appears, and the cast on the next fetch would fail.
		datePicker.onClick(datePicker, DialogInterface.BUTTON_POSITIVE); // its OK button
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(23, 59);
		timePicker.onClick(timePicker, DialogInterface.BUTTON_POSITIVE);
		event.findViewById(R.id.event_activity_save_btn).performClick();
		// Waiting until the screen finishes ties the helper's return to the save completing.
		// Callers read the server's records right after it.
		waitFor(event::isFinishing);
	}

	/** Picks the item of the list dialog just shown. */
	static void choose(String item) {
		ListView list = AccountContactListTest.dialogList();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared with equals against the adapter's items, so this only matches
			// lists of plain strings. Every matching row is clicked, and a label with no match
			// clicks nothing without failing.
			if (item.equals(list.getAdapter().getItem(i))) {
				// performItemClick needs a row view, so one is built fresh with getView and a null
				// convert view. The position doubles as the row id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
	}

	/** Picks the dashboard's panel with the panel switch and waits for one of its tiles. */
	private static LinearLayout panel(MainGroupActivity main, String name, String tile) throws Exception {
		// The panel switch opens a list dialog of panel names, and choose picks one from it.
		main.findViewById(R.id.new_homepage_fragment_check_lay).performClick();
		choose(name);
		final LinearLayout content = (LinearLayout) main.findViewById(R.id.new_homepage_fragment_content_layout);
		// The panel's tiles arrive after the pick. Waiting for a known tile keeps callers from
		// searching the previous panel's views.
		waitFor(() -> findText(content, tile) != null);
		// The switch's header text must show the chosen panel once its tiles are in.
		assertEquals(name, ((TextView) main.findViewById(R.id.new_homepage_fragment_check_content_tv)).getText().toString());
		return content;
	}

	/**
	 * A tile's label sits directly in the tile view, so the tile is the label's parent. If no view
	 * carries the text, findText gives null and this throws a NullPointerException.
	 */
	private static View tile(View content, String name) {
		return (View) findText(content, name).getParent();
	}

	@Test
	public void mainScreenShowsTabsFromLoginMenusAndSwitchesFragments() throws Exception {
		// Each test starts from a fresh login as the admin user.
		MainGroupActivity main = openMainScreen("admin", "admin123");
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.main_group_tab_lay);
		// navMenu3.1: 首页, 消息 (no page here), 工作, 我的
		assertEquals(3, tabs.getChildCount());
		assertEquals("首页", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("我的", ((TextView) tabs.getChildAt(2)).getText().toString());
		assertEquals("客户管理", ((TextView) main.findViewById(R.id.main_group_title_tv)).getText().toString());
		assertTrue(shown(main) instanceof NewHomePageFragment);

		tabs.getChildAt(2).performClick();
		// Idling the main looper lets the fragment transaction run before the visible fragment is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof MyFragment);
		tabs.getChildAt(1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof MainWorkFragment);
		main.findViewById(R.id.work_fragment_renwu_rl).performClick();
		// The task row opens a host activity whose fragment extra names the page to show.
		assertEquals("Task", shadowOf(main).getNextStartedActivity().getStringExtra("fragment"));
	}

	@Test
	public void dashboardShowsCountsAndNoticesAndOpensTiles() throws Exception {
		final MainGroupActivity main = openMainScreen("admin", "admin123");
		final LinearLayout content = (LinearLayout) main.findViewById(R.id.new_homepage_fragment_content_layout);
		// admin owns one account; the notice
		waitFor(() -> findText(content, "年终盘点安排：12月28日起各门店暂停收货") != null
				&& findText(content, "我的客户") != null
				&& ((TextView) main.findViewById(R.id.home_page_component_layout_number_count)).getText().toString().equals("1"));
		// The sales panel is the one selected when the screen opens.
		assertEquals("销售面板", ((TextView) main.findViewById(R.id.new_homepage_fragment_check_content_tv)).getText().toString());
		// the notice is the stored notice post
		assertEquals("公告", ((TextView) content.findViewById(R.id.item_notice_data_view_systemTypeCode)).getText().toString());
		content.findViewById(R.id.item_notice_data_view_item_click).performClick();
		// The notice row opens the post by the record id of the stored notice.
		assertEquals("016-0004", shadowOf(main).getNextStartedActivity().getStringExtra("activityId"));

		// number tile → the account list filtered by the component
		((View) findText(content, "我的客户").getParent()).performClick();
		// Number tiles start the list at once, with the component's condition as a SQL filter.
		// Here that condition is ownership by the logged-in user.
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(AccountOrContactListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("(owningUser = '" + ADMIN_ID + "')", list.getStringExtra("homeFilterSql"));
		// module tile → privileges, then the customer list
		((View) findText(content, "客户").getParent()).performClick();
		// The module tile first loads privileges, so its start comes later and must be waited for.
		// An immediate getNextStartedActivity would give null.
		Intent crm = waitForStarted(main);
		assertEquals(CRMActivity.class.getName(), crm.getComponent().getClassName());
		assertEquals("client", crm.getStringExtra("flag"));
		// quick tile → a new task
		((View) findText(content, "新建任务").getParent()).performClick();
		// Quick tiles start synchronously. Type 4 opens the event screen for a new task.
		Intent task = shadowOf(main).getNextStartedActivity();
		assertEquals(com.velnorel.tubaobao.activity.crm.event.EventActivity.class.getName(), task.getComponent().getClassName());
		assertEquals(4, task.getIntExtra("systemTypeCode", 0));

		// 快捷面板's 发布动态 offers the seven post types; 公告: a notice posted for a week, as the notice form is filled
		LinearLayout quick = panel(main, "快捷面板", "发布动态");
		tile(quick, "发布动态").performClick();
		// The post types are offered in a list dialog, and its count is the number of choices.
		assertEquals(7, AccountContactListTest.dialogList().getAdapter().getCount());
		choose("公告");
		Intent create = shadowOf(main).getNextStartedActivity();
		// Choosing the notice type sends dynamic_type 3 to the post form.
		assertEquals(3, create.getIntExtra("dynamic_type", -1));
		final NewFreshActivity notice = Robolectric.buildActivity(NewFreshActivity.class, create).setup().get();
		((EditText) notice.findViewById(R.id.dynamic_activity_first_content_et)).setText("周五下午全员培训");
		notice.findViewById(R.id.notice_date_layout).performClick();
		ListView dates = AccountContactListTest.dialogList();
		// Position 2 is the third entry of the notice-duration list, which the comment above ties
		// to a week.
		dates.performItemClick(dates.getAdapter().getView(2, null, dates), 2, 2);
		notice.findViewById(R.id.dynamic_activity_save_btn).performClick();
		waitFor(notice::isFinishing);
		// Switching back to the sales panel waits for its messages tile, so the pull below acts on
		// that panel.
		panel(main, "销售面板", "通知");

		// pull to refresh reloads the panel with the new notice, and the messages tile opens the messages
		View scroller = main.findViewById(R.id.new_homepage_fragment_scroller);
		// A down at y 10 and an up at y 900, 50 ms apart, make a long downward drag. That is what
		// starts the scroller's pull-to-refresh.
		scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 100, 900, 0));
		// The refresh toast marks the reload as done. The panel is then checked for the new notice
		// text.
		waitForToast("已是最新");
		waitFor(() -> findText(content, "通知") != null && findText(content, "周五下午全员培训") != null);
		((View) findText(content, "通知").getParent()).performClick();
		assertEquals(MyMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the switch-system button reopens the picker, which refreshes the main screen
		main.findViewById(R.id.sign_search_result_activity_system_nav_switching_btn).performClick();
		Intent nav = shadowOf(main).getNextStartedActivity();
		assertEquals(ApplicationNavActivity.class.getName(), nav.getComponent().getClassName());
		// The nav picker is asked to refresh the main screen when it returns.
		assertTrue(nav.getBooleanExtra("isRefreshMainActivity", false));
	}

	/** Taps the scan tile (until the rights are in), checks its scanner, hands the code back and returns what that opens. */
	private static Intent scan(MainGroupActivity main, View content, String tile, String key, String code) throws Exception {
		// The tap sits inside the wait's condition so it is retried until the tile starts
		// something, which happens only once rights have loaded. peekNextStartedActivity leaves
		// that intent queued for the next step.
		waitFor(() -> {
			tile(content, tile).performClick();
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		Intent scanner = shadowOf(main).getNextStartedActivity();
		assertEquals(ZxingQRcodeScanActivity.class.getName(), scanner.getComponent().getClassName());
		assertEquals(key, scanner.getStringExtra("scanKey"));
		// A null code checks only which scanner opens and with which key, and delivers no result.
		if (code == null) {
			return null;
		}
		// receiveResult feeds the scanned text back under the result extra, as if the scanner had
		// returned OK.
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", code));
		// Handling a code may need a server lookup first, so the next start is waited for.
		return waitForStarted(main);
	}

	@Test
	public void quickPanelTilesOpenTheirFormsAndScansFollowTheCode() throws Exception {
		final MainGroupActivity main = ModulePanelTest.openPanel("快捷面板");
		final LinearLayout content = (LinearLayout) main.findViewById(R.id.new_homepage_fragment_content_layout);
		waitFor(() -> findText(content, "新建跟进") != null);
		tile(content, "新建跟进").performClick();
		// Choosing the visit type starts the event screen with type 2 and that label.
		choose("拜访");
		Intent visit = shadowOf(main).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), visit.getComponent().getClassName());
		assertEquals(2, visit.getIntExtra("systemTypeCode", 0));
		assertEquals("拜访", visit.getStringExtra("menuLabel"));
		tile(content, "新建联系人").performClick();
		// This user lacks the right to add contacts. The tile only shows a toast, and the null
		// check proves no activity was queued.
		assertTrue(ShadowToast.showedToast("没有权限操作"));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		tile(content, "新建收货单").performClick();
		Intent receipt = shadowOf(main).getNextStartedActivity();
		assertEquals(AddWuLiuDanActivity.class.getName(), receipt.getComponent().getClassName());
		// The default true makes this fail if the extra is missing, not just if it is true.
		assertTrue(!receipt.getBooleanExtra("isAddWuliu", true));

		// 扫一扫: a web address opens in the page viewer, other text is shown as it is
		assertEquals("https://portal.example.com/help", scan(main, content, "扫一扫", "scanningCode", "https://portal.example.com/help")
				.getStringExtra("loadUrl"));
		// Text that is not a web address goes to the authorized-login screen, carrying the raw
		// value.
		Intent text = scan(main, content, "扫一扫", "scanningCode", "批次 A-17");
		assertEquals(AuthorizedLoginActivity.class.getName(), text.getComponent().getClassName());
		assertEquals("批次 A-17", text.getStringExtra("qrCodeValue"));
		// an unsold card opens its sale; a sold one the result of the scanned action
		Intent sale = scan(main, content, "售卡", "cardSale", "https://card.example/xbk?no=XBK-0002");
		assertEquals("e__sk", sale.getStringExtra("entityName"));
		assertEquals("801-0002", sale.getStringExtra("relativeId"));
		// Each row gives the tile label, the scan key its scanner must carry, and the action name
		// expected back on the hint screen.
		String[][] cases = { { "签到", "signIn", "qiandao" }, { "下定金", "deposit", "dingjin" }, { "成交", "deal", "chengjiao" } };
		for (String[] c : cases) {
			// The same sold card is scanned by each action tile. Each time, the hint screen gets
			// the server's reply and the action it came from.
			Intent hint = scan(main, content, c[0], c[1], "https://card.example/xbk?no=XBK-0001");
			assertEquals(ScanQRcodeResultHintActivity.class.getName(), hint.getComponent().getClassName());
			assertEquals(c[2], hint.getStringExtra("scanFromAction"));
			// The reply is checked as raw JSON text containing the card's related record id.
			assertTrue(hint.getStringExtra("scanResult").contains("\"c__skId\":\"803-0001\""));
		}
		// the production scanner posts each code itself
		scan(main, content, "门板包装", "mbPackage", null);
	}

	@Test
	public void chartsShowGroupCountsAndDrillIntoTheFilteredList() throws Exception {
		final MainGroupActivity main = openMainScreen("admin", "admin123");
		final LinearLayout content = (LinearLayout) main.findViewById(R.id.new_homepage_fragment_content_layout);
		// The one-slot array lets the lambda keep the WebView it finds, because lambdas can only
		// capture effectively final locals.
		final android.webkit.WebView[] table = new android.webkit.WebView[1];
		// The wait holds until the chart exists, the table's WebView exists and the table's HTML
		// has been loaded into it.
		waitFor(() -> find(content, AAChartView.class) != null
				&& (table[0] = find(content, android.webkit.WebView.class)) != null
				&& shadowOf(table[0]).getLastLoadDataWithBaseURL() != null);
		// accounts by industry; the table counts events by owner
		AAChartView chart = find(content, AAChartView.class);
		// Reflection reads the private chartModel field to check the categories the chart was
		// given.
		java.lang.reflect.Field model = AAChartView.class.getDeclaredField("chartModel");
		model.setAccessible(true);
		assertEquals("[零售, 制造, 未填写]", java.util.Arrays.toString(((AAChartModel) model.get(chart)).categories));
		// The expected count is derived from the server's Activity records rather than written in.
		// Three admin-owned records, for example, must give the cell pair admin then 3.
		int adminEvents = 0;
		for (com.google.gson.JsonElement e : server.data().getAsJsonObject("records").getAsJsonArray("Activity")) {
			adminEvents += "admin".equals(e.getAsJsonObject().get("owningUser").getAsString()) ? 1 : 0;
		}
		assertTrue(shadowOf(table[0]).getLastLoadDataWithBaseURL().data.contains("<td>admin</td><td>" + adminEvents + "</td>"));

		// data drill (on by default): tapping the 制造 bar opens the accounts of that group
		ModulePanelTest.tapBar(chart, "cmp-0007", "制造", "客户数");
		// The drill filter joins the component's condition with the tapped group's field value.
		// The filter name joins the series and the category with a dash.
		Intent list = waitForStarted(main);
		assertEquals(AccountOrContactListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("((accountName is not null)) and (industry = '1')", list.getStringExtra("homeFilterSql"));
		assertEquals("客户数-制造", list.getStringExtra("homeFilterName"));
	}

	@Test
	public void statusDialogOkedWithoutAPickGivesTheTimeItShows() throws Exception {
		// A plain Activity is enough to host the dialog.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] given = new String[1];
		DialogUtils.showEventStatusDialog(host, "完成时间", "2026-12-07 09:30", new DialogUtils.StringCallback() {
			@Override
			public void onSelected(String time) {
				given[0] = time;
			}
		}).show();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("2026-12-07 09:30", ((TextView) dialog.findViewById(R.id.event_list_infrom_status_time_set_tv)).getText().toString());
		// Confirming without touching the pickers hands back the time the dialog was opened with.
		dialog.findViewById(R.id.event_list_infrom_status_sure).performClick();
		assertEquals("2026-12-07 09:30", given[0]);
	}

	@Test
	public void calendarWeekArrowsLoadTheNextWeekAndTickFinishesTheEvent() throws Exception {
		EventActivityTest.bindReminderService();
		// Login must reach its next screen before events can be created as this user.
		waitForStarted(typeAndLogin("admin", "admin123"));
		newFollowUp("今日回访", 0);
		newFollowUp("下周签约", 7);
		// Index 3 is expected to be the first follow-up made above, after the records already
		// stored. The wait further down reads this same object, so it relies on the server
		// updating that record in place.
		JsonObject today = server.data().getAsJsonObject("records").getAsJsonArray("Activity").get(3).getAsJsonObject();
		final MainGroupActivity main = openMainScreen("admin", "admin123");
		waitFor(() -> main.findViewById(R.id.calendar_event_week_view_listview) != null);
		final ListView week = (ListView) main.findViewById(R.id.calendar_event_week_view_listview);
		// Only one row is listed, since the second follow-up falls on the same weekday of the next
		// week.
		waitFor(() -> week.getAdapter() != null && week.getAdapter().getCount() == 1);
		View row = week.getAdapter().getView(0, null, week);
		assertEquals("今日回访", ((TextView) row.findViewById(R.id.calendar_event_day_view_info_list_content)).getText().toString());

		// the tick asks the time, then stores the event as finished
		row.findViewById(R.id.calendar_event_day_view_info_list_upcoming).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// Confirming without picking keeps the shown time, as the status-dialog test checks.
		dialog.findViewById(R.id.event_list_infrom_status_sure).performClick();
		// Success is the stored record's finished field turning to "1".
		waitFor(() -> "1".equals(today.get("finished").getAsString()));

		// next week: its days with events get their dots, and the same weekday's events are listed
		main.findViewById(R.id.calendar_event_week_view_iv_right).performClick();
		// Reflection reads the week view's private list of dates that carry a dot.
		final java.lang.reflect.Field dots = com.velnorel.tubaobao.model.crm.WeekDateView.class.getDeclaredField("daysHasThingList");
		dots.setAccessible(true);
		final View weekView = main.findViewById(R.id.calendar_event_week_view_weekDateView);
		// Seven days ahead is both the second follow-up's due date and the same weekday a week on.
		// Its date must be dotted and its single event listed.
		waitFor(() -> ((java.util.List<?>) dots.get(weekView)).contains(day(7)) && week.getAdapter().getCount() == 1
				&& "下周签约".equals(((TextView) week.getAdapter().getView(0, null, week)
						.findViewById(R.id.calendar_event_day_view_info_list_content)).getText().toString()));
	}

	@Test
	public void shortcutGridOpensTheEditorAndKeepsItsChoice() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		// The grid is built after the menus load, so it is waited for before use.
		waitFor(() -> main.findViewById(R.id.home_page_individualization_layout_gridview) != null);
		final GridView grid = (GridView) main.findViewById(R.id.home_page_individualization_layout_gridview);
		// 客户, 跟进, 个性化
		assertEquals(3, grid.getAdapter().getCount());
		// The third item is the personalization entry, which opens the editor.
		grid.getAdapter().getView(2, null, grid).performClick();
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(HomePagerSettingActivity.class.getName(), editor.getComponent().getClassName());

		HomePagerSettingActivity setting = Robolectric.buildActivity(HomePagerSettingActivity.class, editor).setup().get();
		com.velnorel.tubaobao.adapter.HomePagerAddMenuAdapter adapter = (com.velnorel.tubaobao.adapter.HomePagerAddMenuAdapter)
				((ListView) setting.findViewById(R.id.dslvList)).getAdapter();
		// drop 客户 (first row) to the not-added part
		adapter.addAndremove(adapter.getItem(0), 0);
		setting.findViewById(R.id.custom_add_filter_items_activity_save_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		// The editor's result is handed back to the main screen as if the editor had returned OK.
		shadowOf(main).receiveResult(editor, Activity.RESULT_OK, shadowOf(setting).getResultIntent());

		// The key joins the user id, a fixed prefix and the panel id. The stored value here is the
		// single remaining entity name.
		String saved = main.getSharedPreferences("ActivityhomePagerMenu", 0).getString(ADMIN_ID + "homePagerMenupanel-crm-1", null);
		assertEquals("Activity", saved);
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			labels.add(((MobileNavMenu) grid.getAdapter().getItem(i)).getMenuLabel());
		}
		// Three items remain: the kept entry, the personalization entry and one with an empty
		// label.
		assertEquals("[跟进, 个性化, ]", labels.toString());
	}

	@Test
	public void myTabShowsUserAndGoldAndHidesTheBalance() throws Exception {
		final MainGroupActivity main = openMainScreen("admin", "admin123");
		((LinearLayout) main.findViewById(R.id.main_group_tab_lay)).getChildAt(2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final TextView balance = (TextView) main.findViewById(R.id.my_fragment_account_balance_tv);
		// The gold value loads after the tab shows, and the stored user is expected to have 120.
		waitFor(() -> "120".equals(balance.getText().toString()));
		assertEquals("admin", ((TextView) main.findViewById(R.id.homepage_fragment_name)).getText().toString());
		assertEquals("总部", ((TextView) main.findViewById(R.id.homepage_fragment_welcome_tv)).getText().toString());

		main.findViewById(R.id.my_fragment_account_balance_eye_icon).performClick();
		assertEquals("******", balance.getText().toString());
		// The default true makes this fail unless hiding actually wrote false to the activity's
		// preferences.
		assertTrue(!main.getPreferences(0).getBoolean("isEyeGold", true));

		main.findViewById(R.id.my_fragment_sign_rl).performClick();
		Intent sign = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentsStorageActivity.class.getName(), sign.getComponent().getClassName());
		// The sign-in row opens the fragment host with flag "2".
		assertEquals("2", sign.getStringExtra("flag"));
		main.findViewById(R.id.my_fragment_titlebar).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ADMIN_ID, profile.getStringExtra("userId"));
		// the profile shows the user's details and hands the name back
		final MyHomePageActivity page = Robolectric.buildActivity(MyHomePageActivity.class, profile).setup().get();
		final TextView email = (TextView) page.findViewById(R.id.lookup_personal_information$etEmail);
		waitFor(() -> "admin@example.cn".equals(email.getText().toString()));
		// Finishing the profile screen puts the user's name into its result.
		page.finish();
		assertEquals("admin", shadowOf(page).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void myTabShownAgainReloadsTheGold() throws Exception {
		final MainGroupActivity main = openMainScreen("admin", "admin123");
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.main_group_tab_lay);
		tabs.getChildAt(2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final TextView balance = (TextView) main.findViewById(R.id.my_fragment_account_balance_tv);
		waitFor(() -> "120".equals(balance.getText().toString()));
		// gold awarded meanwhile (by another user)
		server.find("users", "userName", "admin").addProperty("goldValue", "150");
		// Leaving the tab and opening it again must fetch the gold afresh, not reuse 120.
		tabs.getChildAt(1).performClick();
		tabs.getChildAt(2).performClick();
		waitFor(() -> "150".equals(balance.getText().toString()));
	}

	@Test
	public void settingsSwitchTheGestureLockLogOffAndExit() throws Exception {
		MainGroupActivity main = openMainScreen("admin", "admin123");
		((LinearLayout) main.findViewById(R.id.main_group_tab_lay)).getChildAt(2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.my_fragment_setting_rl).performClick();
		FragmentsStorageActivity settings = Robolectric.buildActivity(FragmentsStorageActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((android.widget.CheckBox) settings.findViewById(R.id.setting_fragment_gesture_cb)).performClick();
		// The checkbox writes the gesture-lock switch to its own preferences file.
		assertTrue(settings.getSharedPreferences("OPEN_GESTRUE", 0).getBoolean("OpenGesture", false));

		// The wait holds until the server has a push id stored for the user. The log-off must then
		// remove it.
		waitFor(() -> server.find("users", "userName", "admin").has("jpushUserId"));
		settings.findViewById(R.id.setting_fragment_logoff_tv).performClick();
		// Each of these actions shows a confirmation dialog, and only its confirm button carries
		// it out.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure).performClick();
		Intent login = waitForStarted(settings);
		assertEquals(com.velnorel.tubaobao.activity.addressbook.MyLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("isLogoff", false));
		// After log-off the push id is gone from the server's user record.
		assertTrue(!server.find("users", "userName", "admin").has("jpushUserId"));

		settings.findViewById(R.id.setting_fragment_exit_tv).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure).performClick();
		// Exit is seen through Robolectric's record of the process being killed.
		waitFor(() -> org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Exiting also clears the stored login name.
		assertEquals("", new com.velnorel.tubaobao.utils.LoginPreferences(main).getUserName());
	}
}
