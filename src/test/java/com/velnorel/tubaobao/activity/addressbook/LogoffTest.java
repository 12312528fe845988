package com.velnorel.tubaobao.activity.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.utils.DialogUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoffTest extends AppTestBase {

	@Test
	public void logoffUnbindsPushAndReturnsToLogin() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		waitFor(() -> server.find("users", "userName", "admin").has("jpushUserId"));
		MainGroupActivity main = Robolectric.buildActivity(MainGroupActivity.class).setup().get();

		Dialog dialog = DialogUtils.showExitDialog(main, "确定注销当前账号?", "logoff", null);
		dialog.show();
		dialog.findViewById(R.id.app_exit_sure).performClick();

		Intent login = waitForStarted(main);
		assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("isLogoff", false));
		assertFalse(server.find("users", "userName", "admin").has("jpushUserId"));
	}
}
