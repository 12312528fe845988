/*
 * Tests the password change screen. submit builds a fresh UpdatePasswordActivity, fills the old,
 * new and repeated fields, and taps OK, and each step is judged by the latest toast. The second
 * test logs in first, then checks that the new password is saved and accepted by the next login.
 */
package com.velnorel.tubaobao.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.utils.LoginPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdatePasswordTest extends AppTestBase {

	/**
	 * A new screen per call means no field carries over between submissions.
	 */
	private static UpdatePasswordActivity submit(String old, String fresh, String again) {
		UpdatePasswordActivity screen = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.update_password_activity_init_password)).setText(old);
		((EditText) screen.findViewById(R.id.update_password_activity_new_password)).setText(fresh);
		((EditText) screen.findViewById(R.id.update_password_activity_re_new_password)).setText(again);
		screen.findViewById(R.id.update_password_activity_ok_btn).performClick();
		return screen;
	}

	@Test
	public void fieldsAreCheckedBeforeSending() {
		// These checks run without any login: first an empty old password, then new passwords that
		// differ, then a new password of 3 characters, below the 6 required.
		submit("", "abcdef", "abcdef");
		assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());
		submit("admin123", "abcdef", "abcdeg");
		assertEquals("新密码与确认密码不相同", ShadowToast.getTextOfLatestToast());
		submit("admin123", "abc", "abc");
		assertEquals("请确保新密码长度不少于6位", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changedPasswordIsKeptForTheNextLogin() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// A wrong old password gives the failure toast, and the next submission uses the right
		// one.
		submit("wrong1", "secret99", "secret99");
		waitForToast("密码修改失败,原始密码错误");

		UpdatePasswordActivity screen = submit("admin123", "secret99", "secret99");
		waitForToast("密码修改成功");
		assertTrue(screen.isFinishing());
		assertEquals("secret99", new LoginPreferences(screen).getUserPwd());
		// the saved (auto-login) credentials log in with the new password
		waitForStarted(typeAndLogin("admin", new LoginPreferences(screen).getUserPwd()));
		assertEquals(ADMIN_ID, WiseApplication.getCurrentUserId());
	}
}
