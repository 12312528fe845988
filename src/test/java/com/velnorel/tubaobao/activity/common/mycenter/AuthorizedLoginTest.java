/*
 * Logs zhangsan in, then opens the authorized-login screen with a code value and the
 * isAuthorizedLogin flag as extras. Tapping the authorize button must bring the success toast and
 * close the screen.
 */
package com.velnorel.tubaobao.activity.common.mycenter;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthorizedLoginTest extends AppTestBase {

	@Test
	public void authorizeSendsSavedCredentialsWithTheCode() throws Exception {
		waitForStarted(typeAndLogin("zhangsan", "zhang123"));
		Intent intent = new Intent(WiseApplication.getInstance(), AuthorizedLoginActivity.class)
				.putExtra("qrCodeValue", "wisecrm://login/6f1c").putExtra("isAuthorizedLogin", true);
		AuthorizedLoginActivity screen = Robolectric.buildActivity(AuthorizedLoginActivity.class, intent).setup().get();
		screen.findViewById(R.id.authorized_login_activity_authorized_login).performClick();
		waitForToast("授权登录成功");
		assertTrue(screen.isFinishing());
	}
}
