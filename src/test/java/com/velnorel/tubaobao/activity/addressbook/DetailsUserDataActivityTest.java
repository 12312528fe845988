package com.velnorel.tubaobao.activity.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DetailsUserDataActivityTest extends AppTestBase {

	@Test
	public void cardShowsTheUserAndSendMessageOpensAPrivateChat() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), DetailsUserDataActivity.class)
				.putExtra("userId", "027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02").putExtra("userName", "zhangsan");
		final DetailsUserDataActivity card = Robolectric.buildActivity(DetailsUserDataActivity.class, intent).setup().get();
		final TextView mobile = (TextView) card.findViewById(R.id.lookup_personal_information$etMobilePhone);
		waitFor(() -> mobile.getText().length() > 0);
		assertEquals("13800000002", mobile.getText().toString());
		assertEquals("zhangsan@example.cn", ((TextView) card.findViewById(R.id.lookup_personal_information$etEmail)).getText().toString());
		assertEquals("zhangsan", ((TextView) card.findViewById(R.id.lookup_personal_information$etUserName)).getText().toString());

		card.findViewById(R.id.personal_information_send_message_btn).performClick();
		Uri chat = shadowOf(card).getNextStartedActivity().getData();
		assertEquals("/conversation/private", chat.getPath());
		assertEquals("7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02", chat.getQueryParameter("targetId"));
		assertEquals("zhangsan", chat.getQueryParameter("title"));
		assertTrue(card.isFinishing());
	}
}
