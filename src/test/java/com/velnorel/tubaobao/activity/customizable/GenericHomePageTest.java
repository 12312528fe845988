/*
 * Robolectric tests of the generic home page, mostly for record "801-0001" of "e__xbk", checking
 * the screens it starts, its toasts and results, and the changes in the test server's data.
 * openHome logs in, builds the page into home, and waits until the activity count reads "1".
 * openOperations reopens the "更多" menu until it lists a given item, because the record's rights
 * arrive apart from the record. pick then clicks a menu entry by its label in the latest dialog.
 * One test builds the page for an "AccountPool" account instead, and one logs in as a user without
 * rights on the record.
 */
package com.velnorel.tubaobao.activity.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class GenericHomePageTest extends AppTestBase {

	/**
	 * Set by openHome, or directly in picksAnAccountUpFromItsHighSea; the menu and click steps all
	 * act on it.
	 */
	private GenericHomePageActivity home;

	/** Opens the record's home page as its list does, once the user has logged in. */
	private void openHome(String user, String password) throws Exception {
		waitForStarted(typeAndLogin(user, password));
		// Clears the toasts shown during login, so the net_error check and waitForToast only see
		// toasts from this page.
		ShadowToast.reset();
		Intent intent = new Intent(WiseApplication.getInstance(), GenericHomePageActivity.class)
				.putExtra("entityName", "e__xbk").putExtra("entityId", "801-0001").putExtra("entityLabel", "寻宝卡");
		home = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
		final TextView count = (TextView) home.findViewById(R.id.generic_home_page_activity_account_activities_number);
		// A count of "1" is taken as the sign that the page's data has arrived.
		waitFor(() -> "1".equals(count.getText().toString()));
	}

	/** Opens the operations menu ("更多") once it holds the item (the record's rights arrive apart); returns its labels. */
	private List<String> openOperations(final String item) throws Exception {
		// Declared outside the lambda so that the labels from the last, successful try are
		// returned; each try clears them first.
		final List<String> labels = new ArrayList<String>();
		waitFor(() -> {
			home.findViewById(R.id.generic_home_page_activity_more_btn).performClick();
			labels.clear();
			ListAdapter items = menu().getAdapter();
			for (int i = 0; i < items.getCount(); i++) {
				labels.add(String.valueOf(items.getItem(i)));
			}
			if (!labels.contains(item)) {
				// Dismissing the menu before the next try makes the next click open a fresh
				// dialog, which menu() then reads as the latest.
				ShadowAlertDialog.getLatestAlertDialog().dismiss();
				return false;
			}
			return true;
		});
		return labels;
	}

	/**
	 * Reads whichever AlertDialog was shown last, so it must follow the click that opened the
	 * menu.
	 */
	private static ListView menu() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return find(dialog.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * Matches on String.valueOf of each adapter item and clicks the first match; if no label
	 * matches, it throws AssertionError naming the missing label.
	 */
	private static void pick(String label) {
		ListView list = menu();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	@Test
	public void showsTheRecordAndCreatesARelatedOne() throws Exception {
		openHome("admin", "admin123");
		assertEquals("寻宝卡详情", ((TextView) home.findViewById(R.id.generic_home_page_title)).getText().toString());
		assertEquals("新春寻宝卡",
				((TextView) home.findViewById(R.id.generic_home_page_activity_account_contacts_name)).getText().toString());
		// a record without work flow steps hides their bar, with no error
		assertEquals(View.GONE, home.findViewById(R.id.generic_home_page_activity_work_flow_layout).getVisibility());
		assertFalse(ShadowToast.showedToast(home.getString(R.string.net_error_tip)));

		// The new button opens a menu of related record types; "明细" starts the form for the
		// related entity.
		home.findViewById(R.id.generic_home_page_activity_new_btn).performClick();
		pick("明细");
		Intent form = waitForStarted(home);
		assertEquals(GenericActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("e__xbkmx", form.getStringExtra("entityName"));
		assertEquals("801-0001", form.getStringExtra("relativeId"));
		// relativeId ties the new "e__xbkmx" record to this one, and "NEWPAGE" opens the form
		// empty.
		assertEquals("NEWPAGE", form.getStringExtra("pageStatus"));
	}

	/**
	 * Searches the tree depth-first in pre-order and returns the first ImageView whose drawable
	 * was created from the given resource id, or null if none matches.
	 */
	private static ImageView findIcon(View view, int drawable) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
			return (ImageView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageView found = findIcon(((ViewGroup) view).getChildAt(i), drawable);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void opensTheLookedUpAccountFromItsField() throws Exception {
		openHome("admin", "admin123");
		// A null return from findIcon would make this click throw, so a missing icon fails the
		// test.
		findIcon(home.getWindow().getDecorView(), R.drawable.account_home_page_activity_contact_share).performClick();
		Intent account = shadowOf(home).getNextStartedActivity();
		assertEquals(AccountHomePageActivity.class.getName(),
				account.getComponent().getClassName());
		assertEquals("002-0001", account.getStringExtra("accountId"));
		assertEquals("上海远航贸易", account.getStringExtra("accountName"));
	}

	@Test
	public void commentsOnTheRecord() throws Exception {
		openHome("admin", "admin123");
		openOperations("评论");
		pick("评论");
		Intent intent = waitForStarted(home);
		GenericCommentActivity comment = Robolectric.buildActivity(GenericCommentActivity.class, intent).setup().get();
		((EditText) comment.findViewById(R.id.generic_comment_activity_content_et)).setText("请尽快寄出");
		comment.findViewById(R.id.generic_comment_activity_send_btn).performClick();
		// The comment screen finishes once the server has taken the comment.
		waitFor(comment::isFinishing);

		boolean stored = false;
		for (JsonElement c : server.data().getAsJsonObject("records").getAsJsonArray("Comment")) {
			// Matches on the JSON text, so any stored comment holding both the record id and the
			// text counts.
			stored |= c.toString().contains("801-0001") && c.toString().contains("请尽快寄出");
		}
		assertTrue(stored);
	}

	@Test
	public void deletesTheRecord() throws Exception {
		openHome("admin", "admin123");
		openOperations("删除");
		pick("删除");
		// The delete confirmation is a plain Dialog, so ShadowDialog is used to find it rather
		// than ShadowAlertDialog.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.app_exit_sure).performClick();
		waitFor(home::isFinishing);

		assertEquals(3106, shadowOf(home).getResultCode());
		assertEquals("801-0001", shadowOf(home).getResultIntent().getStringExtra("entityId"));
		assertEquals(1, server.data().getAsJsonObject("records").getAsJsonArray("e__xbk").size());
	}

	@Test
	public void assignsTheRecordToTheChosenUser() throws Exception {
		openHome("admin", "admin123");
		openOperations("分配");
		pick("分配");
		Intent assign = waitForStarted(home);
		assertEquals("801-0001", assign.getStringExtra("entityId"));
		// the assign screen answers with the chosen user
		shadowOf(home).receiveResult(assign, Activity.RESULT_OK,
				new Intent().putExtra("ids", "027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02"));
		waitForToast("当前寻宝卡已分配完成!");
		assertEquals("zhangsan", server.data().getAsJsonObject("records").getAsJsonArray("e__xbk").get(0).getAsJsonObject()
				.get("owningUser").getAsString());
		// the page reloads: the detail page and the related list, once each
		ViewPager pager = (ViewPager) home.findViewById(R.id.generic_home_page_activity_viewPager);
		// Runs the main looper for a fixed two seconds in 20 ms steps rather than until a
		// condition, so a repeated reload would also land before the page count is checked.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle(); // the reload's answers
		}
		assertEquals(2, pager.getAdapter().getCount());
	}

	@Test
	public void picksAnAccountUpFromItsHighSea() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the account list opens an account of a high sea
		Intent intent = new Intent(WiseApplication.getInstance(), GenericHomePageActivity.class)
				.putExtra("entityId", "002-0003").putExtra("entityName", "AccountPool");
		home = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) home.findViewById(R.id.generic_home_page_activity_viewPager);
		// The menu is opened only after the account's pages have loaded.
		waitFor(() -> pager.getAdapter() != null); // the account's pages have loaded
		openOperations("申领");
		pick("申领");
		waitForToast("申领成功");
		JsonObject account = server.data().getAsJsonObject("records").getAsJsonArray("Account").get(2).getAsJsonObject();
		assertEquals("admin", account.get("owningUser").getAsString());
		// Picking the account up sets admin as its owner and removes its high sea.
		assertFalse(account.has("owningHighSea"));
	}

	@Test
	public void aUserWithoutRightsOnTheRecordCanNeitherEditNorDeleteIt() throws Exception {
		openHome("zhangsan", "zhang123");
		// the record is admin's; zhangsan's role may not change others' records
		List<String> items = openOperations("评论");
		assertFalse(items.contains("编辑"));
		assertFalse(items.contains("删除"));
	}
}
