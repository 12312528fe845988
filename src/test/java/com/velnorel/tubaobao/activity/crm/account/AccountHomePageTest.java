/*
 * Tests the home page of account 002-0001, opened read-only. open logs in and waits until the
 * content layout holds its one child. pickMore opens the more menu and clicks the item at an
 * index: 0 for edit, 2 for delete. Both actions must leave result code 2011 on the home page.
 */
package com.velnorel.tubaobao.activity.crm.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.AccountContactListTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountHomePageTest extends AppTestBase {

	private AccountHomePageActivity open(String user, String password) throws Exception {
		waitForStarted(typeAndLogin(user, password));
		// as the account list opens it
		Intent intent = new Intent(WiseApplication.getInstance(), AccountHomePageActivity.class).putExtra("accountId", "002-0001")
				.putExtra("accountName", "上海远航贸易").putExtra("pageStatus", "READONLYPAGE");
		final AccountHomePageActivity home = Robolectric.buildActivity(AccountHomePageActivity.class, intent).setup().get();
		waitFor(() -> ((ViewGroup) home.findViewById(R.id.account_home_page_activity_content)).getChildCount() == 1);
		return home;
	}

	private static void pickMore(AccountHomePageActivity home, int item) {
		home.findViewById(R.id.account_home_page_activity_more_tv).performClick();
		ListView menu = AccountContactListTest.dialogList();
		// performItemClick needs a view, so the item view is made with getView. Position and id
		// are both the index.
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
	}

	private JsonArray accounts() {
		return server.data().getAsJsonObject("records").getAsJsonArray("Account");
	}

	@Test
	public void editsTheAccountFromItsHomePage() throws Exception {
		final AccountHomePageActivity home = open("admin", "admin123");
		// "edit" works once the rights have arrived
		waitFor(() -> {
			pickMore(home, 0);
			return shadowOf(home).peekNextStartedActivity() != null;
		});
		Intent editIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(AccountDetailActivity.class.getName(), editIntent.getComponent().getClassName());
		final AccountDetailActivity form = Robolectric.buildActivity(AccountDetailActivity.class, editIntent).setup().get();
		// The form is ready once the phone field shows the stored number.
		waitFor(() -> ContactDetailTest.input(form, "Account", "phone") != null
				&& "021-60000001".equals(ContactDetailTest.input(form, "Account", "phone").getText().toString()));
		ContactDetailTest.input(form, "Account", "phone").setText("021-60000099");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitFor(form::isFinishing);
		// Only the phone changes on the server; the name is kept.
		assertEquals("021-60000099", accounts().get(0).getAsJsonObject().get("phone").getAsString());
		assertEquals("上海远航贸易", accounts().get(0).getAsJsonObject().get("accountName").getAsString());

		// The edit form's result is handed back to the home page, which must then set 2011 as its
		// own result.
		shadowOf(home).receiveResult(editIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals(2011, shadowOf(home).getResultCode());
	}

	@Test
	public void deletesTheAccount() throws Exception {
		final AccountHomePageActivity home = open("admin", "admin123");
		// The confirmation dialog appears only once delete is allowed, so the menu item is retried
		// until the dialog has its confirm button.
		waitFor(() -> {
			pickMore(home, 2);
			return ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure) != null;
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.app_exit_sure).performClick();
		waitFor(home::isFinishing);
		// Confirming removes the account and leaves 2 on the server.
		assertEquals(2, accounts().size());
		assertEquals(2011, shadowOf(home).getResultCode());
	}
}
