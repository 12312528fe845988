/*
 * Robolectric tests for the 模块面板 panel of the dashboard, which is reached by an admin login
 * followed by a switch of panels in openPanel. openList taps a tile, builds the CustomizeActivity
 * from the intent that the tap started, and waits until its list shows the expected number of
 * rows. tapRow and scan then drive that list, and tapBar sends a tap report to the chart view.
 * Each helper works on the screen returned by the one before it.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAMoveOverEventMessageModel;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.customizable.AddWuLiuDanActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeHYJPResultHintActivity;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeResultHintActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ModulePanelTest extends AppTestBase {

	/** Logs admin in and picks that panel of 客户管理 with the dashboard's panel switch. */
	public static MainGroupActivity openPanel(String name) throws Exception {
		// Each panel starts from a fresh admin login, and the main screen returned here is where
		// later helpers look for tiles and charts.
		MainGroupActivity main = openMainScreen("admin", "admin123");
		// once the first panel shows
		final android.view.ViewGroup content = (android.view.ViewGroup) main.findViewById(R.id.new_homepage_fragment_content_layout);
		waitFor(() -> content.getChildCount() > 0);
		main.findViewById(R.id.new_homepage_fragment_check_lay).performClick();
		HomeTabsTest.choose(name);
		return main;
	}

	/** Taps the panel's tile of that name and opens the list it starts, once the list holds that many rows. */
	public static CustomizeActivity openList(MainGroupActivity main, String tile, int rows) throws Exception {
		final View content = main.findViewById(R.id.new_homepage_fragment_content_layout);
		// The tile text can appear after the panel is drawn, so the wait polls until findText
		// locates it. The click then goes to the text's parent view, not to the text itself.
		waitFor(() -> findText(content, tile) != null);
		((View) findText(content, tile).getParent()).performClick();
		// Under Robolectric the tap only records a started intent, so the list screen is built
		// from that intent and taken through its lifecycle by hand.
		CustomizeActivity host = Robolectric.buildActivity(CustomizeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) host.findViewById(R.id.customizable_list_fgmt_listview);
		// Rows are counted without header and footer views: an adapter of 5 entries with one
		// header and one footer holds 3 rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows);
		return host;
	}

	/** Taps the list's row at that index and returns the intent it starts. */
	public static Intent tapRow(CustomizeActivity host, int row) {
		ListView list = (ListView) host.findViewById(R.id.customizable_list_fgmt_listview);
		// Adapter positions include the header views, so row 0 sits at position
		// getHeaderViewsCount(). The row view is made fresh with getView and clicked directly.
		list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).performClick();
		// Robolectric returns null here if the click started nothing.
		return shadowOf(host).getNextStartedActivity();
	}

	/** Taps the list's scan button and hands the list the scanner's answer. */
	private static void scan(CustomizeActivity host, String code) {
		host.findViewById(R.id.customizable_list_fgmt_scan_btn).performClick();
		// The scanner is never run: its intent is sent straight back with RESULT_OK and the code
		// under the result extra.
		shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", code));
	}

	/** Taps the chart's bar of that category and series, as the chart view reports a tap. */
	static void tapBar(AAChartView chart, String componentId, String category, String series) {
		AAMoveOverEventMessageModel tap = new AAMoveOverEventMessageModel();
		tap.componentId = componentId;
		tap.category = category;
		tap.name = series;
		tap.offset = new com.google.gson.internal.LinkedTreeMap<Object, Object>();
		// The callback is called directly, so the panel must already have set callBack on the
		// chart. componentId names the chart component, category the x-axis entry, and name the
		// series.
		chart.callBack.chartViewMoveOverEventMessage(chart, tap);
	}

	@Test
	public void moduleTilesListTheirEntitysRecordsThatOpenOnTap() throws Exception {
		MainGroupActivity main = openPanel("模块面板");
		// Each entry holds the tile text, the entity whose records the list shows, and the id of
		// that entity's first record, which a tap on the first row must pass on.
		String[][] tiles = { { "定金", "e__dj", "804-0001" }, { "会员奖品", "e__hyjp", "869-0001" }, { "生产任务书", "e__scrws", "963-0001" },
				{ "出库单", "e__ygckd", "965-0001" } };
		CustomizeActivity[] lists = new CustomizeActivity[tiles.length];
		for (int i = 0; i < tiles.length; i++) {
			// The expected row count is the size of the server's record array for the entity, so
			// the list must show every record.
			lists[i] = openList(main, tiles[i][0], server.data().getAsJsonObject("records").getAsJsonArray(tiles[i][1]).size());
			Intent page = tapRow(lists[i], 0);
			assertEquals(GenericHomePageActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(tiles[i][1], page.getStringExtra("entityName"));
			assertEquals(tiles[i][2], page.getStringExtra("entityId"));
		}
		// the deposit list's scan takes payment on the card; the prize list's scan writes the coupon off
		scan(lists[0], "https://card.example/xbk?no=XBK-0001");
		// The payment screen starts only after the scanned code is handled, so the test waits for
		// it instead of reading the next intent at once.
		Intent pay = waitForStarted(lists[0]);
		assertEquals(ScanQRcodeResultHintActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("fukuan", pay.getStringExtra("scanFromAction"));
		scan(lists[1], "https://prize.example/hy?no=HY-0001");
		assertEquals(ScanQRcodeHYJPResultHintActivity.class.getName(), waitForStarted(lists[1]).getComponent().getClassName());
		// an outbound order's 出库 button ships it
		ListView orders = (ListView) lists[3].findViewById(R.id.customizable_list_fgmt_listview);
		// The 出库 button sits inside the first row's view. Clicking it opens AddWuLiuDanActivity
		// with the order's id as ckdId.
		findText(orders.getAdapter().getView(orders.getHeaderViewsCount(), null, orders), "出库").performClick();
		Intent ship = shadowOf(lists[3]).getNextStartedActivity();
		assertEquals(AddWuLiuDanActivity.class.getName(), ship.getComponent().getClassName());
		assertEquals("965-0001", ship.getStringExtra("ckdId"));
	}

	@Test
	public void taskChartDrillsIntoTheTasksOfThePrincipal() throws Exception {
		MainGroupActivity main = openPanel("模块面板");
		final View content = main.findViewById(R.id.new_homepage_fragment_content_layout);
		// The chart and the 寻宝卡 tile load separately, so both are awaited before the chart is
		// read.
		waitFor(() -> findText(content, "寻宝卡") != null && find(content, AAChartView.class) != null);
		AAChartView chart = find(content, AAChartView.class);
		// chartModel is a private field of AAChartView and is read by reflection. Its categories
		// are the bar labels, one per principal, in drawing order.
		java.lang.reflect.Field model = AAChartView.class.getDeclaredField("chartModel");
		model.setAccessible(true);
		assertEquals("[zhangsan, admin]", java.util.Arrays.toString(((AAChartModel) model.get(chart)).categories));

		// Tapping admin's bar in the 任务数 series of component cmp-0308 starts MainWorkActivity with
		// the Task list.
		tapBar(chart, "cmp-0308", "admin", "任务数");
		Intent tasks = waitForStarted(main);
		assertEquals("Task", tasks.getStringExtra("fragment"));
		MainWorkActivity host = Robolectric.buildActivity(MainWorkActivity.class, tasks).setup().get();
		final XListView list = (XListView) host.findViewById(R.id.event_list_information_lv);
		// Once loaded, the drill-down holds admin's single task, and the title joins the series
		// and the category with a dash.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		assertEquals("任务数-admin", ((TextView) host.findViewById(R.id.event_list_information_title_tv)).getText().toString());
		// List items are maps, and the content key holds the task text.
		assertEquals("整理客户报价单", ((java.util.Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount())).get("content"));
	}
}
