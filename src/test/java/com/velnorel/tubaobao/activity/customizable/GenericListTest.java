/*
 * Robolectric tests for the generic list fragment that CustomizeActivity hosts for the 寻宝卡 tile on
 * the module panel. Most tests call openList first, because it sets the shared host and list
 * fields that search, filterByCount and pickOrder drive through the fragment's buttons. Results
 * arrive after each action returns, so tests poll list.getListData() with waitFor rather than
 * asserting at once. Child screens (sort settings, filter field picker) are built from the intent
 * the host started, and their result goes back through receiveResult, as the system would deliver
 * it.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.CustomizeActivity;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.common.ModulePanelTest;
import com.velnorel.tubaobao.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.tubaobao.activity.dragsort.GenericSettingSortByItemsActivity;
import com.velnorel.tubaobao.model.CustomizableLayoutField;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GenericListTest extends AppTestBase {

	/**
	 * The activity every helper reads; set by openList, or directly by a test that builds it by
	 * hand.
	 */
	private CustomizeActivity host;
	/**
	 * The fragment in customize_activity_content; its getListData() is the state the tests poll.
	 */
	private GenericListFragment list;

	/** The list of the 寻宝卡 tile on 客户管理's 模块面板. */
	private void openList() throws Exception {
		MainGroupActivity main = ModulePanelTest.openPanel("模块面板");
		// Cleared after the panel opens so toast checks later see only toasts raised from the list
		// onward.
		ShadowToast.reset();
		host = ModulePanelTest.openList(main, "寻宝卡", 2);
		// The fragment can be looked up only after the host activity exists, which is why this
		// runs after openList returns the host.
		list = (GenericListFragment) host.getSupportFragmentManager().findFragmentById(R.id.customize_activity_content);
	}

	private void search(String text) throws Exception {
		// Taps the search button, fills the new search box, then submits with the second button,
		// the same order a user follows.
		host.findViewById(R.id.customizable_list_fgmt_search_btn).performClick();
		((EditText) host.findViewById(R.id.customizable_list_fgmt_new_searchbox)).setText(text);
		host.findViewById(R.id.customizable_list_fgmt_new_search_btn).performClick();
	}

	/** Fills the filter popup's 数量 range and applies it. */
	private void filterByCount(String from, String to) throws Exception {
		host.findViewById(R.id.customizable_list_fgmt_filter_btn).performClick();
		// The filter is a popup window rather than a dialog, so it is taken as the latest popup
		// known to the application's shadow, read right after the click.
		final View filters = shadowOf(WiseApplication.getInstance()).getLatestPopupWindow().getContentView();
		// The popup's rows are filled in after it opens; here the start_time and end_time boxes
		// hold the lower and upper count.
		waitFor(() -> filters.findViewById(R.id.custom_filter_view_start_time_tv) != null);
		((EditText) filters.findViewById(R.id.custom_filter_view_start_time_tv)).setText(from);
		((EditText) filters.findViewById(R.id.custom_filter_view_end_time_tv)).setText(to);
		filters.findViewById(R.id.generic_filter_activity_sure_btn).performClick();
	}

	@Test
	public void filtersByANumberRangeThatHoldsItsEnds() throws Exception {
		// the list can be filtered by the card's count (2)
		openList();
		// 3 to 10 leaves out the count of 2, so no record matches and the list empties.
		filterByCount("3", "10");
		waitFor(() -> list.getListData().isEmpty());
		// Equal ends 2 to 2 still match the record whose count is 2, showing both bounds are
		// inclusive.
		filterByCount("2", "2");
		waitFor(() -> list.getListData().size() == 1);
	}

	private void pickOrder(String label) throws Exception {
		// the menu is built from the search fields, which arrive after the list
		waitForRequests();
		// Keeps the previous latest dialog so the wait below can tell when the click has produced
		// a new one.
		final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		host.findViewById(R.id.customizable_list_fgmt_orderby_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// The menu's entries sit in a ListView inside the dialog's decor view, found by type.
		ListView items = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Compares label with each adapter item; the first equal item is clicked, and if none
			// matches the test fails below.
			if (label.equals(items.getAdapter().getItem(i))) {
				// A fresh row view from the adapter is passed so the dialog's item listener fires
				// as on a real tap.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		throw new AssertionError("no sort item " + label);
	}

	@Test
	public void sortsByAFieldTheUserAddsToTheSortMenu() throws Exception {
		openList();
		// The setting entry of the menu starts GenericSettingSortByItemsActivity instead of
		// sorting the list.
		pickOrder(host.getString(R.string.setting_activity_setting));
		Intent settingIntent = shadowOf(host).getNextStartedActivity();
		GenericSettingSortByItemsActivity setting = Robolectric.buildActivity(GenericSettingSortByItemsActivity.class, settingIntent)
				.setup().get();
		ListView fields = (ListView) setting.findViewById(R.id.drag_sort_items_activity_listview);
		// nothing added yet: "未添加", then the fields; 卡号 is added, descending
		assertEquals("卡号", ((CustomizableLayoutField) fields.getAdapter().getItem(2)).getDisplayLabel());
		// Clicking the row at index 2 adds 卡号 to the sort menu.
		fields.performItemClick(fields.getAdapter().getView(2, null, fields), 2, 2);
		setting.findViewById(R.id.drag_sort_items_activity_done_btn).performClick();
		// Hands the setting screen's result to the host as the system would, so the host rebuilds
		// its sort menu with the new field.
		shadowOf(host).receiveResult(settingIntent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());

		pickOrder("卡号\u2193");
		// Descending by card number puts XBK-0002 ahead of XBK-0001.
		waitFor(() -> "XBK-0002".equals(list.getListData().get(0).get("c__kahao")));
		assertEquals("XBK-0001", list.getListData().get(1).get("c__kahao"));
	}

	@Test
	public void opensTheSortMenuBeforeTheSearchFieldsArrive() throws Exception {
		// Skips openList so the host can be built without setup() and clicked before any of its
		// answers are processed.
		MainGroupActivity main = ModulePanelTest.openPanel("模块面板");
		final View content = main.findViewById(R.id.new_homepage_fragment_content_layout);
		waitFor(() -> findText(content, "寻宝卡") != null);
		((View) findText(content, "寻宝卡").getParent()).performClick();
		final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// tapped as soon as the list is up, before any of its answers (the search fields too) is handled
		host = Robolectric.buildActivity(CustomizeActivity.class, shadowOf(main).getNextStartedActivity()).create().start().postCreate(null)
				.resume().get();
		host.findViewById(R.id.customizable_list_fgmt_orderby_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// The menu still shows even though no search field has arrived yet.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void searchesTheRecordsAndOpensOneOnTap() throws Exception {
		openList();
		// A term that matches nothing empties the list; 新春 then matches exactly one record.
		search("不存在");
		waitFor(() -> list.getListData().isEmpty());
		search("新春");
		waitFor(() -> list.getListData().size() == 1);

		ListView listView = (ListView) host.findViewById(R.id.customizable_list_fgmt_listview);
		// With header views the adapter is a wrapper whose first data row comes after the headers,
		// so this position is the first matching record; clicking its view opens that record's
		// home page.
		listView.getAdapter().getView(listView.getHeaderViewsCount(), null, listView).performClick();
		Intent home = shadowOf(host).getNextStartedActivity();
		assertEquals(GenericHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("e__xbk", home.getStringExtra("entityName"));
		assertEquals("801-0001", home.getStringExtra("entityId"));
		// Relies on the toast reset in openList, so only toasts from this flow count.
		assertFalse(ShadowToast.showedToast(host.getString(R.string.net_error_tip)));
	}

	@Test
	public void dragsAFilterFieldAndKeepsTheOrder() throws Exception {
		openList();
		host.findViewById(R.id.customizable_list_fgmt_filter_btn).performClick();
		final View filters = shadowOf(WiseApplication.getInstance()).getLatestPopupWindow().getContentView();
		final android.widget.LinearLayout items = (android.widget.LinearLayout) filters.findViewById(R.id.generic_filter_activity_content);
		// The popup starts with three filter rows; waiting for them ensures the add button acts on
		// a loaded list.
		waitFor(() -> items.getChildCount() == 3);
		filters.findViewById(R.id.generic_filter_activity_add_filter_items).performClick();
		Intent addIntent = shadowOf(host).getNextStartedActivity();
		CustomAddFilterItemsActivity add = Robolectric.buildActivity(CustomAddFilterItemsActivity.class, addIntent).setup().visible().get();
		ListView fields = (ListView) add.findViewById(R.id.drag_sort_items_activity_listview);
		// drag 卡号 by its handle onto 名称's row
		View handle = fields.getChildAt(1).findViewById(R.id.drag_handle);
		android.graphics.Rect rect = new android.graphics.Rect(0, 0, handle.getWidth(), handle.getHeight());
		fields.offsetDescendantRectToMyCoords(handle, rect);
		// Two pixels below the top of row 0 keeps the drop point inside that row rather than on
		// its edge.
		float top = fields.getChildAt(0).getTop() + 2;
		// DOWN on the handle's centre, MOVE to row 0, UP there, at times 0, 10 and 20, drags 卡号
		// from position 1 to position 0.
		fields.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		fields.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, rect.centerX(), top, 0));
		fields.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, rect.centerX(), top, 0));
		assertEquals("卡号", ((CustomizableLayoutField) fields.getAdapter().getItem(0)).getDisplayLabel());
		add.findViewById(R.id.drag_sort_items_activity_done_btn).performClick();
		// Returning the picker's result makes the popup rebuild its rows in the new order.
		shadowOf(host).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		// the filter shows 卡号 first
		assertEquals("卡号", ((android.widget.TextView) items.getChildAt(0).findViewById(R.id.generic_filter_text_type_tv)).getText().toString());
	}
}
