/*
 * Tests the combined account-and-contact create form, opened with the extras the account list's
 * create menu uses. open logs in, builds the form, and waits for the contact's accountId lookup,
 * found through the private findComponent method of CustomizableLayoutActivity by reflection, then
 * keeps it in accountBox. One test links the new contact to an existing account; the other types
 * an account name the server already holds and follows the duplicate check.
 */
package com.velnorel.tubaobao.activity.crm.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;

public class AccountContactCompositeCreateTest extends AppTestBase {

	/**
	 * Set by open, so each test must call open before using it.
	 */
	private LookupComponent accountBox;

	private AccountContactCompositeCreateActivity open() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the account list's create menu opens it
		Intent intent = new Intent(WiseApplication.getInstance(), AccountContactCompositeCreateActivity.class)
				.putExtra("pageStatus", "NEWPAGE").putExtra("initFormAccountListFlag", "true");
		final AccountContactCompositeCreateActivity form = Robolectric.buildActivity(AccountContactCompositeCreateActivity.class, intent)
				.setup().get();
		final Method find = CustomizableLayoutActivity.class.getDeclaredMethod("findComponent", String.class, String.class);
		find.setAccessible(true);
		// The form builds its components after loading its layout, so the lookup is polled until
		// findComponent returns it.
		waitFor(() -> find.invoke(form, "Contact", "accountId") != null);
		accountBox = (LookupComponent) find.invoke(form, "Contact", "accountId");
		return form;
	}

	private JsonArray records(String entity) {
		return server.data().getAsJsonObject("records").getAsJsonArray(entity);
	}

	@Test
	public void aPickedAccountGetsTheContact() throws Exception {
		AccountContactCompositeCreateActivity form = open();
		accountBox.getSearchIcon().performClick();
		Intent pickIntent = shadowOf(form).getNextStartedActivity();
		assertEquals(LookupEntityListActivity.class.getName(), pickIntent.getComponent().getClassName());
		Intent picked = new Intent().putExtra("field", "accountId").putExtra("idValue", "002-0001")
				.putExtra("fieldValue", "上海远航贸易").putExtra("entityName", "Contact");
		// The lookup screen is not run. Its result is sent back with request code 2001 and the
		// extras a pick returns: the field, the record id and the shown name.
		shadowOf(form).receiveResult(pickIntent, 2001, picked);
		ContactDetailTest.input(form, "contactName").setText("林涛");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitFor(form::isFinishing);

		// Picking an existing account creates none, so the count stays at 3. The new contact is
		// appended at index 23 and linked to the picked id.
		assertEquals(3, records("Account").size());
		JsonObject contact = records("Contact").get(23).getAsJsonObject();
		assertEquals("002-0001", contact.get("accountId-value").getAsString());
	}

	@Test
	public void aTakenAccountNameGoesToTheDuplicateCheckAndIsRequiredOfTheContact() throws Exception {
		AccountContactCompositeCreateActivity form = open();
		ContactDetailTest.input(form, "Account", "accountName").setText("北京恒信制造");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		// Only the account name is filled, so saving stops at the contact's required name.
		waitForToast("姓名不能为空");

		// the save button ignores a second tap within a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ContactDetailTest.input(form, "contactName").setText("林涛");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		// The typed name matches an existing account, so saving opens RepeatAccountActivity
		// instead of finishing.
		Intent repeatIntent = waitForStarted(form);
		assertEquals(RepeatAccountActivity.class.getName(), repeatIntent.getComponent().getClassName());
		// "save as new" creates the second account of that name
		shadowOf(form).receiveResult(repeatIntent, 4040, new Intent());
		waitFor(form::isFinishing);
		// One new account and one new contact: accounts go from 3 to 4 and contacts from 23 to 24.
		assertEquals(4, records("Account").size());
		assertEquals(24, records("Contact").size());
	}
}
