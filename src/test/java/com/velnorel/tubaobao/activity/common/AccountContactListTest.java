/*
 * Checks the CRM list screen in its account, contact and high-seas forms against the test server's
 * records. open logs in, starts CRMActivity with the flag a dashboard tile sends, and returns once
 * both the account and the contact lists exist. Tests then read adapter counts, build rows through
 * the adapters, and click them to check the intents queued for the next screen. Menus come up as
 * dialogs and are found through dialogList. Paging, saved filters, sorting, the letter side bars,
 * dialling, creating an account with its contact, and searching are each covered, and
 * server.data() is read where a save must reach the server.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountContactSearchActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailTest;
import com.velnorel.tubaobao.activity.crm.account.ContactHomePageActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AccountContactListTest extends AppTestBase {

	/**
	 * Only the flag differs between callers: client or contacter. The method returns only after
	 * the pager has created both lists, so callers can cast and read them at once.
	 */
	private CRMActivity open(String flag) throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the dashboard's account / contact tiles open it
		Intent intent = new Intent(WiseApplication.getInstance(), CRMActivity.class).putExtra("flag", flag)
				.putExtra("isReadContact", true);
		// Built through setup so the views exist; the lists are filled by later answers, hence the
		// wait below.
		final CRMActivity crm = Robolectric.buildActivity(CRMActivity.class, intent).setup().get();
		// the pager holds the two lists once both have loaded
		waitFor(() -> crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview) != null
				&& crm.findViewById(R.id.account_contact_list_activity_contact_listview) != null);
		return crm;
	}

	/** The list of the latest menu dialog. */
	public static ListView dialogList() {
		// Casts the latest dialog to AlertDialog and returns the first ListView under its decor
		// view. A plain Dialog on top would fail the cast.
		return find(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void listsContactsAndAccountsAndOpensTheirHomePages() throws Exception {
		CRMActivity crm = open("contacter");
		ListView contacts = (ListView) crm.findViewById(R.id.account_contact_list_activity_contact_listview);
		ExpandableListView accounts = (ExpandableListView) crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// the first page of 20 contacts in pinyin order, between the list's header and footer
		assertEquals(22, contacts.getAdapter().getCount());
		// Index 0 is the header, so index 2 is the second contact.
		View row = contacts.getAdapter().getView(2, null, contacts);
		assertEquals("王芳", ((TextView) row.findViewById(R.id.ContactDLV$tvContactName)).getText().toString());
		// Clicking the row starts the contact's home page and passes the account's id and name
		// along with the contact id.
		row.performClick();
		Intent home = shadowOf(crm).getNextStartedActivity();
		assertEquals(ContactHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("003-0001", home.getStringExtra("contactId"));
		assertEquals("002-0001", home.getStringExtra("accountId"));
		assertEquals("上海远航贸易", home.getStringExtra("accountName"));

		// the two accounts that are not in a high sea
		assertEquals(2, accounts.getExpandableListAdapter().getGroupCount());
		// Group views are built collapsed with no convertView. Clicking the second group opens
		// that account's home page.
		accounts.getExpandableListAdapter().getGroupView(1, false, null, accounts).performClick();
		home = shadowOf(crm).getNextStartedActivity();
		assertEquals(AccountHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("002-0001", home.getStringExtra("accountId"));
	}

	@Test
	public void savedFilterNarrowsTheAccountsAndMorePagesLoad() throws Exception {
		CRMActivity crm = open("client");
		ListView contacts = (ListView) crm.findViewById(R.id.account_contact_list_activity_contact_listview);
		ExpandableListView accounts = (ExpandableListView) crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// 20 a page; the footer loads the next
		assertEquals(22, contacts.getAdapter().getCount());
		// The footer is the last index, 21 of 22, and its first child is the control that loads
		// more.
		ViewGroup footer = (ViewGroup) contacts.getAdapter().getView(21, null, contacts);
		footer.getChildAt(0).performClick();
		// Runs the main-looper tasks that fall due within the next two seconds, so any delayed
		// load started by the click can fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// 25 is 23 contacts plus header and footer, so the second page adds 3.
		waitFor(() -> contacts.getAdapter().getCount() == 25);

		// The query-condition title opens the saved-filter menu; item 2 is the filter checked
		// here.
		crm.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay).performClick();
		ListView menu = dialogList();
		assertEquals("本市客户", menu.getAdapter().getItem(2));
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		// The accounts narrow from 2 groups to 1, and the title then shows the chosen filter's
		// name.
		waitFor(() -> accounts.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals("本市客户",
				((TextView) crm.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay_selector_name)).getText().toString());
	}

	@Test
	public void highSeasListOpensAPoolAccount() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the dashboard's high-seas tile opens it
		Intent intent = new Intent(WiseApplication.getInstance(), CRMActivity.class).putExtra("entityName", "AccountPool");
		CRMActivity crm = Robolectric.buildActivity(CRMActivity.class, intent).setup().get();
		final ListView pool = (ListView) crm.findViewById(R.id.high_seas_fragment_listview);
		// the one account in a high sea, with the list's header and footer
		waitFor(() -> pool.getAdapter() != null && pool.getAdapter().getCount() == 3);
		// Row 1 follows the header. Clicking it opens the generic home page for the AccountPool
		// entity with that account's id.
		View row = pool.getAdapter().getView(1, null, pool);
		assertEquals("杭州云帆科技", ((TextView) row.findViewById(R.id.HighSeasDLV$tvAccountName)).getText().toString());
		row.performClick();
		Intent home = shadowOf(crm).getNextStartedActivity();
		assertEquals(GenericHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("AccountPool", home.getStringExtra("entityName"));
		assertEquals("002-0003", home.getStringExtra("entityId"));
	}

	@Test
	public void aLetterOfTheSideBarKeepsTheContactsOfThatLetter() throws Exception {
		CRMActivity crm = open("contacter");
		final ListView contacts = (ListView) crm.findViewById(R.id.account_contact_list_activity_contact_listview);
		View sideBar = crm.findViewById(R.id.account_contact_list_activity_contact_list_sidebar);
		// 27 letters of 10 px each: "W" at 220..230
		sideBar.layout(0, 0, 20, 270);
		// A down event at y 225 falls in slot 225 / 10 = 22, which is W when A is slot 0.
		long now = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 225, 0));
		// A count of 3 is one contact plus header and footer.
		waitFor(() -> contacts.getAdapter().getCount() == 3);
		View row = contacts.getAdapter().getView(1, null, contacts);
		assertEquals("王芳", ((TextView) row.findViewById(R.id.ContactDLV$tvContactName)).getText().toString());
		// "C" (20..30) keeps 陈刚; "Z" (250..260) the first page of 20 of the 21 Zhou (the list's reload laid the bar out again)
		sideBar.layout(0, 0, 20, 270);
		// y 25 falls in slot 2, which is C.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 25, 0));
		waitFor(() -> contacts.getAdapter().getCount() == 3
				&& "陈刚".equals(((TextView) contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.ContactDLV$tvContactName)).getText().toString()));
		sideBar.layout(0, 0, 20, 270);
		// y 255 falls in slot 25, which is Z; 22 is 20 rows plus header and footer.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 255, 0));
		waitFor(() -> contacts.getAdapter().getCount() == 22);
	}

	@Test
	public void theChosenSortIsKeptForTheNextVisit() throws Exception {
		CRMActivity crm = open("client");
		final ExpandableListView accounts = (ExpandableListView) crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// The default order puts this account first.
		assertEquals("北京恒信制造", firstAccount(accounts));
		crm.findViewById(R.id.account_contact_list_activity_orderby_btn).performClick();
		ListView menu = dialogList();
		// Item 1 of the sort menu is checked by its label before it is clicked.
		assertEquals("修改时间", menu.getAdapter().getItem(1));
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		// last modified first
		waitFor(() -> "上海远航贸易".equals(firstAccount(accounts)));

		// A second screen, built afresh, shows the chosen sort on its button, so the choice is
		// kept outside the first activity.
		Intent intent = new Intent(WiseApplication.getInstance(), CRMActivity.class).putExtra("flag", "client");
		final CRMActivity again = Robolectric.buildActivity(CRMActivity.class, intent).setup().get();
		// Only the account list is waited on; the sort label is read without waiting for its rows.
		waitFor(() -> again.findViewById(R.id.account_contact_list_activity_account_expandablelistview) != null);
		assertEquals("修改时间", ((TextView) again.findViewById(R.id.account_contact_list_activity_orderby_btn_txt)).getText().toString());
	}

	private static String firstAccount(ExpandableListView accounts) {
		// Builds group 0's view collapsed, without a convertView, and reads its name field.
		View row = accounts.getExpandableListAdapter().getGroupView(0, false, null, accounts);
		return ((TextView) row.findViewById(R.id.AccountDLV$tvAccountName)).getText().toString();
	}

	@Test
	public void theDialIconCallsTheChosenNumber() throws Exception {
		CRMActivity crm = open("contacter");
		ListView contacts = (ListView) crm.findViewById(R.id.account_contact_list_activity_contact_listview);
		// This is the dial icon of the second contact, and the menu it opens has three items.
		contacts.getAdapter().getView(2, null, contacts).findViewById(R.id.ContactDLV$ivDial).performClick();
		ListView menu = dialogList();
		assertEquals(3, menu.getAdapter().getCount());
		// Item 2 sends a text to the number; item 1, clicked below, dials it.
		assertEquals("13900000001  发短信", menu.getAdapter().getItem(2));
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		// the user has no call-centre seat: the phone's dialler takes the number
		Intent dial = waitForStarted(crm);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000001", dial.getDataString());
	}

	@Test
	public void theCreateMenuAddsAnAccountWithItsContactToTheList() throws Exception {
		final CRMActivity crm = open("client");
		final ExpandableListView accounts = (ExpandableListView) crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// the menu's items work once the create rights have arrived
		waitFor(() -> {
			// Each attempt clicks create and then the create_custom item of the newest dialog, so
			// a new dialog may open on every attempt until one click queues an activity.
			crm.findViewById(R.id.account_contact_list_activity_title_layout_create_btn).performClick();
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("create_custom").performClick();
			return shadowOf(crm).peekNextStartedActivity() != null;
		});
		// peek in the loop left the intent in the queue, so it is taken here.
		Intent formIntent = shadowOf(crm).getNextStartedActivity();
		assertEquals(AccountContactCompositeCreateActivity.class.getName(), formIntent.getComponent().getClassName());
		final AccountContactCompositeCreateActivity form = Robolectric.buildActivity(AccountContactCompositeCreateActivity.class,
				formIntent).setup().get();
		// The form's fields arrive with a later answer, so the contact name input is awaited
		// before any field is filled.
		waitFor(() -> ContactDetailTest.input(form, "contactName") != null);
		// Account fields are found by section and name; the contact name is found by name alone.
		ContactDetailTest.input(form, "Account", "accountName").setText("深圳新航物流");
		ContactDetailTest.input(form, "Account", "city").setText("深圳");
		ContactDetailTest.input(form, "contactName").setText("林涛");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitFor(form::isFinishing);
		// Index 3 is the fourth Account record, the one added after three existing ones. In the
		// same way, Contact index 23 follows 23 existing contacts.
		JsonObject account = server.data().getAsJsonObject("records").getAsJsonArray("Account").get(3).getAsJsonObject();
		assertEquals("深圳新航物流", account.get("accountName").getAsString());
		assertEquals("深圳", account.get("city").getAsString());
		JsonObject contact = server.data().getAsJsonObject("records").getAsJsonArray("Contact").get(23).getAsJsonObject();
		assertEquals("林涛", contact.get("contactName").getAsString());
		// The new contact points at the new account through accountId-value.
		assertEquals(account.get("accountId").getAsString(), contact.get("accountId-value").getAsString());

		// Passes the form's own result code and intent, whatever they are, back to the list
		// screen.
		shadowOf(crm).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		waitFor(() -> accounts.getExpandableListAdapter().getGroupCount() == 3);
		// the result reloads the list twice (the reload of every result and the one of the create form's 2016):
		// both answers are in before the touch, so that neither can put the whole list back over its answer
		waitForRequests();
		// The count is still 3 once every reload has been answered.
		assertEquals(3, accounts.getExpandableListAdapter().getGroupCount());
		// the new account is filed under its letter: "S" (27 letters of 10 px each) keeps it with 上海远航贸易
		View sideBar = crm.findViewById(R.id.account_contact_list_activity_account_list_sidebar);
		sideBar.layout(0, 0, 20, 270);
		long now = SystemClock.uptimeMillis();
		// y 185 falls in slot 18, which is S when A is slot 0; the 2 groups are that existing
		// account and the new one.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 185, 0));
		waitFor(() -> accounts.getExpandableListAdapter().getGroupCount() == 2);
	}

	@Test
	public void theSearchFindsAnAccountByName() throws Exception {
		CRMActivity crm = open("client");
		crm.findViewById(R.id.account_contact_list_activity_title_layout_search_btn).performClick();
		Intent searchIntent = shadowOf(crm).getNextStartedActivity();
		// The search screen is told which entity to search.
		assertEquals("Account", searchIntent.getStringExtra("entity"));
		AccountContactSearchActivity search = Robolectric.buildActivity(AccountContactSearchActivity.class, searchIntent).setup().get();
		final ListView found = (ListView) search.findViewById(R.id.account_contact_search_lv);
		// Three rows before any text is typed, and index 0 is clicked below, so the rows are
		// records with no header row.
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 3);
		((EditText) search.findViewById(R.id.account_contact_search_input_et)).setText("恒信");
		// The count is read straight after setText with no wait, so the narrowing happens on the
		// screen itself.
		assertEquals(1, found.getAdapter().getCount());
		// Row 0 is the only match, and clicking it opens that account's home page.
		found.getAdapter().getView(0, null, found).performClick();
		Intent home = shadowOf(search).getNextStartedActivity();
		assertEquals(AccountHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("002-0002", home.getStringExtra("accountId"));
	}
}
