/*
 * Robolectric tests of the contact form against the test server's records: each test logs in,
 * builds ContactDetailActivity from an intent shaped like a caller's, types into fields through
 * input and taps the header's save button. Results are read back from the server's Contact array,
 * which starts with 23 records, so a new contact lands at index 23, while an overwrite or a
 * refused save leaves the count at 23. input reaches a non-public lookup by reflection and returns
 * null until the layout has loaded, which openForm waits for.
 */
package com.velnorel.tubaobao.activity.crm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

public class ContactDetailTest extends AppTestBase {

	/**
	 * Logs in as admin first, then waits until the contactName field exists, so callers can type
	 * at once instead of getting null from input.
	 */
	private ContactDetailActivity openForm(Intent intent) throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final ContactDetailActivity form = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
		waitFor(() -> input(form, "contactName") != null);
		return form;
	}

	/** As the account home page's "new contact" opens it. */
	private static Intent newForAccount() {
		return new Intent(WiseApplication.getInstance(), ContactDetailActivity.class).putExtra("pageStatus", "NEWPAGE")
				.putExtra("accountId", "002-0001").putExtra("accountName", "上海远航贸易");
	}

	public static EditText input(CustomizableLayoutActivity form, String field) throws Exception {
		return input(form, "Contact", field);
	}

	/** The text box of the form's field (null until the layout has loaded). */
	public static EditText input(CustomizableLayoutActivity form, String entity, String field) throws Exception {
		// findComponent is not public, so it is fetched with getDeclaredMethod and opened with
		// setAccessible; renaming it or changing its parameter types fails here at run time with
		// NoSuchMethodException, not at compile time.
		Method find = CustomizableLayoutActivity.class.getDeclaredMethod("findComponent", String.class, String.class);
		find.setAccessible(true);
		MobileBaseLayoutComponent component = (MobileBaseLayoutComponent) find.invoke(form, entity, field);
		return component == null ? null : find(component.getView(), EditText.class);
	}

	private JsonArray contacts() {
		return server.data().getAsJsonObject("records").getAsJsonArray("Contact");
	}

	@Test
	public void createsAContactOfTheAccount() throws Exception {
		ContactDetailActivity form = openForm(newForAccount());
		input(form, "contactName").setText("李雷");
		input(form, "mobilePhone").setText("13900000009");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		// Finishing marks the end of the save round trip; the server data is read only after it.
		waitFor(form::isFinishing);

		// 23 seeded contacts plus the new one, whose accountId-value is the account passed in the
		// intent.
		assertEquals(24, contacts().size());
		JsonObject created = contacts().get(23).getAsJsonObject();
		assertEquals("李雷", created.get("contactName").getAsString());
		assertEquals("13900000009", created.get("mobilePhone").getAsString());
		assertEquals("002-0001", created.get("accountId-value").getAsString());
	}

	@Test
	public void aDuplicateNameOverwritesThePickedContact() throws Exception {
		ContactDetailActivity form = openForm(newForAccount());
		input(form, "contactName").setText("王芳");
		input(form, "jobTitle").setText("总监");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		// A name that already exists opens RepeatAccountActivity instead of finishing; its intent
		// builds that screen and is also the request handed back with its result below.
		Intent repeatIntent = waitForStarted(form);
		assertEquals(RepeatAccountActivity.class.getName(), repeatIntent.getComponent().getClassName());

		RepeatAccountActivity repeat = Robolectric.buildActivity(RepeatAccountActivity.class, repeatIntent).setup().get();
		ListView found = (ListView) repeat.findViewById(R.id.repeat_account_activity_listview);
		assertEquals(1, found.getAdapter().getCount());
		found.setItemChecked(0, true);
		repeat.findViewById(R.id.repeat_account_activity_cover_btn).performClick();
		// The cover button sets result code 4050; passing that result back to the form is what
		// makes it save over the checked contact.
		assertEquals(4050, shadowOf(repeat).getResultCode());
		shadowOf(form).receiveResult(repeatIntent, 4050, shadowOf(repeat).getResultIntent());
		waitFor(form::isFinishing);

		// No record is added: the checked contact, at index 0, gets the typed job title.
		assertEquals(23, contacts().size());
		assertEquals("总监", contacts().get(0).getAsJsonObject().get("jobTitle").getAsString());
	}

	@Test
	public void refusesANewContactWithoutItsName() throws Exception {
		ContactDetailActivity form = openForm(newForAccount());
		input(form, "mobilePhone").setText("13900000009");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitForToast("姓名不能为空");
		assertEquals(23, contacts().size());
	}

	@Test
	public void editsTheContact() throws Exception {
		final ContactDetailActivity form = openForm(new Intent(WiseApplication.getInstance(), ContactDetailActivity.class)
				.putExtra("pageStatus", "EDITPAGE").putExtra("contactId", "003-0002"));
		// The form fills its fields after loading 003-0002, so text typed before that would be
		// overwritten; the test waits for the loaded name first.
		waitFor(() -> "陈刚".equals(input(form, "contactName").getText().toString()));
		input(form, "jobTitle").setText("采购");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitFor(form::isFinishing);
		JsonObject edited = contacts().get(1).getAsJsonObject();
		assertEquals("采购", edited.get("jobTitle").getAsString());
		// Only jobTitle was typed, so the contact keeps account 002-0002, and an edit sets no
		// result intent.
		assertEquals("002-0002", edited.get("accountId-value").getAsString());
		assertNull(shadowOf(form).getResultIntent());
	}
}
