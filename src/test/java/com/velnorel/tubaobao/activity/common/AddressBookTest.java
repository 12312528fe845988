package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.mycenter.MyHomePageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddressBookTest extends AppTestBase {

	@Test
	public void listsUsersByNameAndOpensTheProfile() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), FragmentsStorageActivity.class).putExtra("flag", "3");
		FragmentsStorageActivity book = Robolectric.buildActivity(FragmentsStorageActivity.class, intent).setup().get();
		final ListView byName = (ListView) book.findViewById(R.id.addbScros_activity_list_byname);
		// three users, with the list's header and footer rows
		waitFor(() -> byName.getAdapter() != null && byName.getAdapter().getCount() == 5);

		View row = byName.getAdapter().getView(1, null, byName);
		assertEquals("admin", ((TextView) row.findViewById(R.id.AddressBook$tvUserName)).getText().toString());
		byName.performItemClick(row, 1, 1);
		Intent profile = shadowOf(book).getNextStartedActivity();
		assertEquals(MyHomePageActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("admin", profile.getStringExtra("userName"));
	}
}
