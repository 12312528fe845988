/*
 * Tests the business card list, opened with no extras. The list shows the contacts that have a
 * businessCard value. The first test gives the second contact such a value, and the second test
 * leaves none and expects the empty view. The third follows the scan button through the picture
 * picker into the combined create form, then checks that the new contact keeps an uploaded card.
 */
package com.velnorel.tubaobao.activity.crm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class CardcaseListTest extends AppTestBase {

	@Test
	public void listsTheContactsWithACardAndOpensOne() throws Exception {
		// The contact at index 1 becomes the only one with a card, and this happens before login,
		// so the list built afterwards includes it.
		JsonObject chen = server.data().getAsJsonObject("records").getAsJsonArray("Contact").get(1).getAsJsonObject();
		chen.addProperty("businessCard", "/files/f-0001/card.jpg");
		waitForStarted(typeAndLogin("admin", "admin123"));
		// the "me" page opens it with no extras
		CardcaseListActivity cards = Robolectric.buildActivity(CardcaseListActivity.class).setup().get();
		final ListView list = (ListView) cards.findViewById(R.id.casecard_list_view_activity_listview);
		// the one contact with a card, with the list's header and footer
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Position 1 is the first row after the header. Its tap passes the contact's id and its
		// account's id.
		list.getAdapter().getView(1, null, list).performClick();
		Intent home = shadowOf(cards).getNextStartedActivity();
		assertEquals(ContactHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("003-0002", home.getStringExtra("contactId"));
		assertEquals("002-0002", home.getStringExtra("accountId"));
	}

	@Test
	public void showsTheEmptyViewWithoutCards() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final CardcaseListActivity cards = Robolectric.buildActivity(CardcaseListActivity.class).setup().get();
		waitFor(() -> cards.findViewById(R.id.casecard_list_view_activity_no_data_view_layout).getVisibility() == View.VISIBLE);
		// With no cards, the list itself is hidden.
		assertEquals(View.GONE, cards.findViewById(R.id.casecard_list_view_activity_listview).getVisibility());
	}

	@Test
	public void aScannedCardIsKeptWithTheNewContact() throws Exception {
		File picture = new File(WiseApplication.getInstance().getCacheDir(), "picked.jpg");
		// A small file in the cache directory serves as the picked picture, and the test never
		// reads its bytes.
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		waitForStarted(typeAndLogin("admin", "admin123"));
		final CardcaseListActivity cards = Robolectric.buildActivity(CardcaseListActivity.class).setup().get();
		// the scan button works once the create rights have arrived
		waitFor(() -> {
			// Each poll taps again and only peeks, so the started intent is still there to be
			// taken below.
			cards.findViewById(R.id.casecard_list_view_activity_right_btn).performClick();
			return shadowOf(cards).peekNextStartedActivity() != null;
		});
		CamcardScanningByBaiduActivity scan = Robolectric.buildActivity(CamcardScanningByBaiduActivity.class,
				shadowOf(cards).getNextStartedActivity()).setup().get();
		scan.findViewById(R.id.camcard_scanning_activity_pick_btn).performClick();
		// The picker is not run: its intent is answered with RESULT_OK and the file's URI as data,
		// and the scanning screen then starts the create form.
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		Intent formIntent = waitForStarted(scan);
		assertEquals(AccountContactCompositeCreateActivity.class.getName(), formIntent.getComponent().getClassName());

		final AccountContactCompositeCreateActivity form = Robolectric.buildActivity(AccountContactCompositeCreateActivity.class,
				formIntent).setup().get();
		waitFor(() -> ContactDetailTest.input(form, "contactName") != null);
		// The account is given by typing a name into the contact's accountId field instead of
		// picking one.
		ContactDetailTest.input(form, "Contact", "accountId").setText("宁波海联贸易");
		ContactDetailTest.input(form, "contactName").setText("郑爽");
		form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
		waitFor(form::isFinishing);
		// The new contact is appended at index 23.
		JsonObject contact = server.data().getAsJsonObject("records").getAsJsonArray("Contact").get(23).getAsJsonObject();
		assertEquals("郑爽", contact.get("contactName").getAsString());
		// the uploaded picture, which the server serves
		String card = contact.get("businessCard").getAsString();
		// The stored value is passed as the assertion message, so a failure shows it.
		assertTrue(card, card.endsWith(".jpg"));
	}
}
