/*
 * Drives the lookup picker end to end through Robolectric: a form or caller opens it, the picker
 * lists, filters or creates records, and its answer is fed back, after which the tests read the
 * server's record store to see what was saved. Each test logs in first, builds every activity from
 * the intent the previous screen started, and hands results back with receiveResult, so the steps
 * must run in this order. In each test the picker answers with result code 2001 and the extras
 * idValue and fieldValue.
 */
package com.velnorel.tubaobao.activity.crm.lookup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailTest;
import com.velnorel.tubaobao.layout.components.customizable.LookupComponent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;

public class LookupEntityListTest extends AppTestBase {

	/**
	 * Reads the live Contact array of the server's data, so a save made through the UI shows up
	 * here; the tests expect the newly created contact at index 23.
	 */
	private JsonArray contacts() {
		return server.data().getAsJsonObject("records").getAsJsonArray("Contact");
	}

	@Test
	public void thePickedAccountIsSavedWithTheNewContact() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the contact list's create menu opens the form
		Intent formIntent = new Intent(WiseApplication.getInstance(), ContactDetailActivity.class).putExtra("pageStatus", "NEWPAGE");
		final ContactDetailActivity form = Robolectric.buildActivity(ContactDetailActivity.class, formIntent).setup().get();
		// findComponent is declared on CustomizableLayoutActivity and is not reachable from the
		// test, so it is fetched reflectively and opened with setAccessible before being invoked
		// on the form with an entity and a field name.
		final Method find = CustomizableLayoutActivity.class.getDeclaredMethod("findComponent", String.class, String.class);
		find.setAccessible(true);
		// The form builds its layout asynchronously, and until then the lookup for
		// Contact.accountId comes back null, so the test polls before casting.
		waitFor(() -> find.invoke(form, "Contact", "accountId") != null);
		LookupComponent account = (LookupComponent) find.invoke(form, "Contact", "accountId");
		// a tap on the lookup box opens the picker
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN is sent; the lookup opens its list after a short delay, which the
		// 300 ms idle on the main looper lets fire before the started intent is read.
		account.getLookupBox().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent pickIntent = shadowOf(form).getNextStartedActivity();
		// The started intent must target the picker, and it is reused unchanged to build the
		// picker so that it sees exactly what the form sent.
		assertEquals(LookupEntityListActivity.class.getName(), pickIntent.getComponent().getClassName());

		LookupEntityListActivity picker = Robolectric.buildActivity(LookupEntityListActivity.class, pickIntent).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.lookup_xlistview);
		// the three accounts, with the list's header and footer
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		((EditText) picker.findViewById(R.id.searchbox)).setText("北京");
		// Filtering by the typed text leaves three rows, and the header and footer remain: 5 − 2 =
		// 3 accounts before the search and 3 − 2 = 1 after it.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Position 1 is the one remaining account, because position 0 is the list header; the
		// picker sets its result as soon as the row is clicked.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(2001, shadowOf(picker).getResultCode());
		Intent picked = shadowOf(picker).getResultIntent();
		// idValue carries the picked record's id, which the form keeps as the lookup's value.
		assertEquals("002-0002", picked.getStringExtra("idValue"));

		// The result is delivered against the original pick intent so that the form matches it to
		// its own request.
		shadowOf(form).receiveResult(pickIntent, 2001, picked);
		ContactDetailTest.input(form, "contactName").setText("赵敏");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		// The form finishes only once the save has been answered, so the store is read after this
		// wait.
		waitFor(form::isFinishing);
		JsonObject created = contacts().get(23).getAsJsonObject();
		assertEquals("赵敏", created.get("contactName").getAsString());
		// The lookup is stored under the field name with the suffix -value, and it holds the
		// picked id.
		assertEquals("002-0002", created.get("accountId-value").getAsString());
	}

	@Test
	public void aContactCreatedFromThePickerIsPicked() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as an event form opens it for its contact, once its account is chosen
		HashMap<String, String> createNames = new HashMap<String, String>();
		createNames.put("contactId", "联系人");
		// These extras are the ones an event form sends: relationField limits the list to the
		// contacts of one account, relationFieldShowValue is the readable form of that condition,
		// and createNameMap gives the label for the create button.
		Intent pickIntent = new Intent(WiseApplication.getInstance(), LookupEntityListActivity.class).putExtra("field", "contactId")
				.putExtra("lookupEntity", "Contact").putExtra("lookupShowFields", "contactName").putExtra("EntityName", "Activity")
				.putExtra("createNameMap", createNames).putExtra("relationField", "accountId='002-0001'")
				.putExtra("relationFieldShowValue", "accountId='上海远航贸易'");
		final LookupEntityListActivity picker = Robolectric.buildActivity(LookupEntityListActivity.class, pickIntent).setup().get();
		// The create button's label is 新建 followed by the createNameMap entry for the field, which
		// here is 联系人.
		assertEquals("新建联系人", ((TextView) picker.findViewById(R.id.tv_new)).getText().toString());
		// the button works once the create right has arrived
		waitFor(() -> {
			// The click is repeated inside the poll because it does nothing until the right
			// arrives; peek leaves the started intent queued, so getNextStartedActivity can take
			// it next.
			picker.findViewById(R.id.newAccount_rl).performClick();
			return shadowOf(picker).peekNextStartedActivity() != null;
		});
		Intent formIntent = shadowOf(picker).getNextStartedActivity();
		// The account id is taken from the relationField condition accountId='002-0001' and handed
		// to the new contact form.
		assertEquals("002-0001", formIntent.getStringExtra("accountId"));

		final ContactDetailActivity form = Robolectric.buildActivity(ContactDetailActivity.class, formIntent).setup().get();
		waitFor(() -> ContactDetailTest.input(form, "contactName") != null);
		ContactDetailTest.input(form, "contactName").setText("周芷若");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitFor(form::isFinishing);
		// The contact form finishes a save started from the picker with result code 2033; the test
		// then reads the new contact's id from the store.
		assertEquals(2033, shadowOf(form).getResultCode());
		String newId = contacts().get(23).getAsJsonObject().get("contactId").getAsString();
		assertEquals("002-0001", contacts().get(23).getAsJsonObject().get("accountId-value").getAsString());

		// Passing the form's result back makes the picker finish on its own and answer as if the
		// new contact had been picked.
		shadowOf(picker).receiveResult(formIntent, 2033, shadowOf(form).getResultIntent());
		waitFor(picker::isFinishing);
		assertEquals(2001, shadowOf(picker).getResultCode());
		assertEquals(newId, shadowOf(picker).getResultIntent().getStringExtra("idValue"));
		// fieldValue holds contactName, the field named in lookupShowFields.
		assertEquals("周芷若", shadowOf(picker).getResultIntent().getStringExtra("fieldValue"));
	}

	@Test
	public void anAccountCreatedFromThePickerIsPicked() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as a contact form opens it for its account
		HashMap<String, String> createNames = new HashMap<String, String>();
		createNames.put("accountId", "客户");
		// No relationField is given here, so the account list is unfiltered; the intent the create
		// button starts is used to build the combined account-and-contact form.
		Intent pickIntent = new Intent(WiseApplication.getInstance(), LookupEntityListActivity.class).putExtra("field", "accountId")
				.putExtra("lookupEntity", "Account").putExtra("lookupShowFields", "accountName").putExtra("EntityName", "Contact")
				.putExtra("createNameMap", createNames);
		final LookupEntityListActivity picker = Robolectric.buildActivity(LookupEntityListActivity.class, pickIntent).setup().get();
		waitFor(() -> {
			picker.findViewById(R.id.newAccount_rl).performClick();
			return shadowOf(picker).peekNextStartedActivity() != null;
		});
		Intent formIntent = shadowOf(picker).getNextStartedActivity();
		final AccountContactCompositeCreateActivity form = Robolectric.buildActivity(AccountContactCompositeCreateActivity.class, formIntent)
				.setup().get();
		// input with an entity name reaches the Account section of the combined form; the test
		// waits for it because the layout loads asynchronously.
		waitFor(() -> ContactDetailTest.input(form, "Account", "accountName") != null);
		ContactDetailTest.input(form, "Account", "accountName").setText("苏州明德家具");
		ContactDetailTest.input(form, "contactName").setText("郭靖");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitFor(form::isFinishing);
		// The combined form returns the same 2033 result as the contact form, and the picker
		// accepts it to pick the new account.
		assertEquals(2033, shadowOf(form).getResultCode());

		shadowOf(picker).receiveResult(formIntent, 2033, shadowOf(form).getResultIntent());
		waitFor(picker::isFinishing);
		// The new account is read at index 3 of the Account array, and its generated id must match
		// the id the picker returned.
		JsonObject account = server.data().getAsJsonObject("records").getAsJsonArray("Account").get(3).getAsJsonObject();
		assertEquals(account.get("accountId").getAsString(), shadowOf(picker).getResultIntent().getStringExtra("idValue"));
		assertEquals("苏州明德家具", shadowOf(picker).getResultIntent().getStringExtra("fieldValue"));
	}
}
