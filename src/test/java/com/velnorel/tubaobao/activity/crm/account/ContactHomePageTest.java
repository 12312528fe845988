/*
 * Robolectric tests of the contact's home page, opened read-only for a contact and its account as
 * the contact list opens it. pickMenu taps a header button and chooses a menu item by its text,
 * retrying until the item appears, because the menus depend on data that arrives after the page
 * opens. pickUsers drives three screens by hand, the assign/share screen, the address-book picker
 * on top of it and then the home page, passing each result back with receiveResult. Checks read
 * the server's Contact records, where index 1 is contact 003-0002.
 */
package com.velnorel.tubaobao.activity.crm.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.tubaobao.activity.common.AccountContactListTest;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventEditActivity;
import com.velnorel.tubaobao.model.crm.account.ContactBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactHomePageTest extends AppTestBase {

	private ContactHomePageActivity open(String contactId, String accountId, String accountName) throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the contact list opens it
		Intent intent = new Intent(WiseApplication.getInstance(), ContactHomePageActivity.class).putExtra("contactId", contactId)
				.putExtra("contactName", "陈刚").putExtra("accountId", accountId).putExtra("accountName", accountName)
				.putExtra("pageStatus", "READONLYPAGE");
		return Robolectric.buildActivity(ContactHomePageActivity.class, intent).setup().get();
	}

	/** Opens the "more" menu and picks the item, once the page's rights have arrived. */
	private static void pickMore(final ContactHomePageActivity home, final String item) throws Exception {
		pickMenu(home, R.id.contact_home_page_activity_more_btn, item);
	}

	private static void pickMenu(final ContactHomePageActivity home, final int button, final String item) throws Exception {
		// the page's menus have arrived once it shows the contact
		final TextView name = (TextView) home.findViewById(R.id.contact_home_page_activity_account_contacts_name);
		// A non-empty contact name marks the page's data as loaded; only then is the menu worth
		// opening.
		waitFor(() -> name.getText().length() > 0);
		// Each try taps the button again and scans the latest dialog's list for an item equal to
		// the text; returning false makes waitFor retry, returning true ends the wait after the
		// item is clicked.
		waitFor(() -> {
			home.findViewById(button).performClick();
			ListView menu = AccountContactListTest.dialogList();
			for (int i = 0; i < menu.getAdapter().getCount(); i++) {
				if (item.equals(menu.getAdapter().getItem(i))) {
					menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
					return true;
				}
			}
			return false;
		});
	}

	/** Opens the "more" menu's item, picks the users on the assign/share screen and hands its result back to the page. */
	private static void pickUsers(ContactHomePageActivity home, String item, String... userNames) throws Exception {
		pickMore(home, item);
		// The chosen item starts AssignAndShareInitDataActivity; its intent is kept so the final
		// result can be handed back to the page as the answer to it.
		Intent assignIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(AssignAndShareInitDataActivity.class.getName(), assignIntent.getComponent().getClassName());

		AssignAndShareInitDataActivity assign = Robolectric.buildActivity(AssignAndShareInitDataActivity.class, assignIntent).setup().get();
		assign.findViewById(R.id.assign_and_share_init_data_activity_share_at_et).performClick();
		Intent pickIntent = shadowOf(assign).getNextStartedActivity();
		assertEquals(SelectAddressBookContactActivity.class.getName(), pickIntent.getComponent().getClassName());
		SelectAddressBookContactActivity picker = Robolectric.buildActivity(SelectAddressBookContactActivity.class, pickIntent).setup().get();
		final ListView users = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
		// the three users between the list's header and footer
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 5);
		for (String userName : userNames) {
			// Row 0 is the header, so the search for each name starts at 1; with lisi and zhangsan
			// two rows are clicked, one per name, in the order given.
			int row = 1;
			while (!userName.equals(((ContactBean) users.getAdapter().getItem(row)).getDisplayName())) {
				row++;
			}
			users.performItemClick(users.getAdapter().getView(row, null, users), row, row);
		}
		picker.findViewById(R.id.btn_done).performClick();
		shadowOf(assign).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The picked names show in the share field joined by commas, for example lisi,zhangsan for
		// two users.
		assertEquals(String.join(",", userNames),
				((TextView) assign.findViewById(R.id.assign_and_share_init_data_activity_share_at_et)).getText().toString());
		assign.findViewById(R.id.assign_and_share_init_data_activity_phone_submit_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());
		// Handing RESULT_OK and the assign screen's intent back to the page is what leads to the
		// toast and the server record the tests then check.
		shadowOf(home).receiveResult(assignIntent, Activity.RESULT_OK, shadowOf(assign).getResultIntent());
	}

	private JsonObject contact(int index) {
		return server.data().getAsJsonObject("records").getAsJsonArray("Contact").get(index).getAsJsonObject();
	}

	@Test
	public void assignsTheContactToAnotherUser() throws Exception {
		pickUsers(open("003-0002", "002-0002", "北京恒信制造"), "分配", "lisi");
		waitForToast("联系人分配成功");
		assertEquals("lisi", contact(1).get("owningUser").getAsString());
	}

	@Test
	public void sharesTheContactWithEachChosenUser() throws Exception {
		pickUsers(open("003-0002", "002-0002", "北京恒信制造"), "共享", "lisi", "zhangsan");
		waitForToast("共享记录成功");
		// Sharing with two users stores each name after an @, separated by a space.
		assertEquals("@lisi @zhangsan", contact(1).get("sharingAt").getAsString());
	}

	@Test
	public void commentOpensTheCommentScreenOfTheContact() throws Exception {
		ContactHomePageActivity home = open("003-0002", "002-0002", "北京恒信制造");
		pickMore(home, "评论");
		Intent comment = shadowOf(home).getNextStartedActivity();
		assertEquals("com.velnorel.tubaobao.activity.customizable.GenericCommentActivity", comment.getComponent().getClassName());
		assertEquals("003-0002", comment.getStringExtra("objectId"));
	}

	@Test
	public void writeFollowUpOffersToFinishTheContactsToDoOrOpensTheEventForm() throws Exception {
		ContactHomePageActivity home = open("003-0002", "002-0002", "北京恒信制造");
		// For 003-0002 the item goes straight to EventActivity with the contact's id.
		pickMenu(home, R.id.contact_home_page_activity_new_btn, "写跟进");
		Intent event = waitForStarted(home);
		assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("003-0002", event.getStringExtra("contactId"));
		// 王芳 has an open task: the page offers to finish it
		ContactHomePageActivity wang = open("003-0001", "002-0001", "上海远航贸易");
		pickMenu(wang, R.id.contact_home_page_activity_new_btn, "写跟进");
		waitFor(() -> "检测到您在该客户下有待办记录，是否结束该条待办记录？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Accepting the offer opens EventEditActivity on to-do 004-0002 instead of a new
		// follow-up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent edit = waitForStarted(wang);
		assertEquals(EventEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("004-0002", edit.getStringExtra("activityId"));
	}
}
