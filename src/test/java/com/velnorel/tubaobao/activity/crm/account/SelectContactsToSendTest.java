/*
 * Robolectric test of importing phone-book people as contacts. A stub provider registered under
 * the contacts authority answers every query with two people, READ_CONTACTS is granted, and
 * SelectContactsToSendActivity is opened as the account-contact list's create menu opens it. The
 * test first taps import with nothing ticked, then ticks the first person and checks the record
 * appended to the server's Contact array.
 */
package com.velnorel.tubaobao.activity.crm.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectContactsToSendTest extends AppTestBase {

	/** The phone book: two people. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "何静", "139 0000 0007" });
			cursor.addRow(new Object[] { "孙杰", "13900000008" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void importsTheTickedPeopleAsContacts() throws Exception {
		// Registering PhoneBook under ContactsContract.AUTHORITY makes the screen's reads of the
		// phone book reach this stub.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		shadowOf(WiseApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
		waitForStarted(typeAndLogin("admin", "admin123"));
		// as the list's create menu opens it
		Intent intent = new Intent(WiseApplication.getInstance(), SelectContactsToSendActivity.class)
				.putExtra("selectString", "AccountContactListActivity");
		SelectContactsToSendActivity select = Robolectric.buildActivity(SelectContactsToSendActivity.class, intent).setup().get();
		ListView people = (ListView) select.findViewById(R.id.select_phone_contacts_lv);
		// The list shows the name, two spaces and the number with its spaces removed: 139 0000
		// 0007 becomes 13900000007.
		assertEquals("何静  13900000007", people.getAdapter().getItem(0));
		select.findViewById(R.id.select_phone_contacts_import_tv).performClick();
		waitForToast("请选择要导入的联系人");

		people.setItemChecked(0, true);
		select.findViewById(R.id.select_phone_contacts_import_tv).performClick();
		waitForToast("已导入1个联系人");
		JsonArray contacts = server.data().getAsJsonObject("records").getAsJsonArray("Contact");
		// 23 seeded contacts plus the one import, appended at index 23.
		assertEquals(24, contacts.size());
		JsonObject imported = contacts.get(23).getAsJsonObject();
		assertEquals("何静", imported.get("contactName").getAsString());
		assertEquals("13900000007", imported.get("mobilePhone").getAsString());
	}
}
