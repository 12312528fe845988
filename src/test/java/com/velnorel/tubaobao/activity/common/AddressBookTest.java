/*
 * Checks the address book screen opened with flag 3, on its by-name and by-unit lists, which hold
 * the server's three users. Each test logs in, builds FragmentsStorageActivity, waits for a list
 * to load, and reads rows built through the adapter. Row clicks and the dial icon's menu are
 * checked through the intents queued on the activity, and the letter bar is checked through the
 * list's selected item.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.mycenter.MyHomePageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddressBookTest extends AppTestBase {

	@Test
	public void listsUsersByNameAndOpensTheProfile() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), FragmentsStorageActivity.class).putExtra("flag", "3");
		FragmentsStorageActivity book = Robolectric.buildActivity(FragmentsStorageActivity.class, intent).setup().get();
		final ListView byName = (ListView) book.findViewById(R.id.addbScros_activity_list_byname);
		// three users, with the list's header and footer rows
		waitFor(() -> byName.getAdapter() != null && byName.getAdapter().getCount() == 5);

		// Row 1 is the first user after the header, which is admin.
		View row = byName.getAdapter().getView(1, null, byName);
		assertEquals("admin", ((TextView) row.findViewById(R.id.AddressBook$tvUserName)).getText().toString());
		// each row shows its user's unit by name and its user's own avatar
		assertEquals("总部", ((TextView) row.findViewById(R.id.address_book_business_unit)).getText().toString());
		// A user with no picture is tagged NoImage, while a user with a picture is tagged with the
		// full file URL.
		assertEquals("NoImage", row.findViewById(R.id.address_book_my_avatar).getTag());
		View lisi = byName.getAdapter().getView(2, null, byName);
		assertEquals("lisi", ((TextView) lisi.findViewById(R.id.AddressBook$tvUserName)).getText().toString());
		assertEquals("销售部", ((TextView) lisi.findViewById(R.id.address_book_business_unit)).getText().toString());
		assertEquals(server.getBaseUrl() + "/files/u-0003/lisi.png", lisi.findViewById(R.id.address_book_my_avatar).getTag());
		// the stored 64 px picture, not the 48 px default
		android.widget.ImageView avatar = lisi.findViewById(R.id.address_book_my_avatar);
		waitFor(() -> ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
		// Clicking admin's row opens the profile screen with admin's user name.
		byName.performItemClick(row, 1, 1);
		Intent profile = shadowOf(book).getNextStartedActivity();
		assertEquals(MyHomePageActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("admin", profile.getStringExtra("userName"));
	}

	/** Taps the dial icon of the row, then the popup's item that reads text. */
	private static void dialMenu(ListView list, View row, String text) {
		// Opens the dial popup, whose content view is the list of numbers, each with its action.
		row.findViewById(R.id.AddressBook$ivDial).performClick();
		ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items match on their whole text, the number and the action together.
			if (text.equals(items.getAdapter().getItem(i))) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		// Fails the test, naming the item, when no menu entry matches.
		throw new AssertionError("no item " + text);
	}

	@Test
	public void departmentTabHeadsUnitsByNameSearchesAndDialsOrTextsOnlyTheTappedNumber() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), FragmentsStorageActivity.class).putExtra("flag", "3");
		FragmentsStorageActivity book = Robolectric.buildActivity(FragmentsStorageActivity.class, intent).setup().get();
		// Switches to the second tab, which shows the by-unit list.
		book.findViewById(R.id.addbScros_activity_tvTwoPage_rl).performClick();
		final ListView byUnit = (ListView) book.findViewById(R.id.addbScros_activity_list_bydepartment);
		waitFor(() -> byUnit.getAdapter() != null && byUnit.getAdapter().getCount() == 5);
		// each unit is headed by its name, not a letter
		TextView heading = (TextView) byUnit.getAdapter().getView(1, null, byUnit).findViewById(R.id.AddressBook$tvBusinessUnitId);
		// The heading text must equal the item's businessUnitId value, so that value holds a unit
		// name and not an id.
		assertEquals(((java.util.Map<?, ?>) byUnit.getAdapter().getItem(1)).get("businessUnitId"), heading.getText().toString());
		assertTrue(heading.getText().toString().matches("总部|销售部"));

		((EditText) book.findViewById(R.id.addbScros_activity_filter_edit_bydepartment)).setText("lisi");
		// The filter leaves lisi alone: one row plus header and footer.
		waitFor(() -> byUnit.getAdapter().getCount() == 3);
		View row = byUnit.getAdapter().getView(1, null, byUnit);
		assertEquals("lisi", ((TextView) row.findViewById(R.id.AddressBook$tvUserName)).getText().toString());

		// Only the tapped item's intent is started: one SENDTO, after which the queue is empty.
		dialMenu(byUnit, row, "13800000003  发短信");
		Intent sms = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000003", sms.getDataString());
		assertNull(shadowOf(book).getNextStartedActivity());

		// The same check for calling the landline, which gives a DIAL intent.
		dialMenu(byUnit, row, "021-60000003  打电话");
		Intent dial = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-60000003", dial.getDataString());
		assertNull(shadowOf(book).getNextStartedActivity());
	}

	@Test
	public void letterBarJumpsToTheFirstRowOfTheLetter() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), FragmentsStorageActivity.class).putExtra("flag", "3");
		FragmentsStorageActivity book = Robolectric.buildActivity(FragmentsStorageActivity.class, intent).setup().visible().get();
		final ListView byName = (ListView) book.findViewById(R.id.addbScros_activity_list_byname);
		waitFor(() -> byName.getAdapter() != null && byName.getAdapter().getCount() == 5);
		// release on L (the 12th of A–Z, #)
		View bar = book.findViewById(R.id.addbScros_activity_fast_scroller_byname);
		// 11.5 / 27 of the height is the middle of slot 11 counting from 0, which is the 12th of
		// 27 slots.
		float y = bar.getHeight() * 11.5f / 27;
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
		// Releases at the same point; the list's selection is read afterwards.
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, y, 0));
		// The selected item is lisi's map, the first user under L.
		assertEquals("lisi", ((java.util.Map<?, ?>) byName.getSelectedItem()).get("userName"));
	}
}
