/*
 * Drives the login screen through AppTestBase's typeAndLogin against the in-process server. Each
 * test checks what follows: the next screen, the current user id, saved preferences, and toasts
 * and dialogs. Some tests change the server first, either by stopping it or by editing its data.
 * Others log in twice so that the saved-account behaviour shows. The tests rely on AppTestBase
 * replacing the HTTP client and restarting the server around each one.
 */
package com.velnorel.tubaobao.activity.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.utils.LoginPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class LoginTest extends AppTestBase {

	@Test
	public void loginOpensSystemPickerAndKeepsTheAccount() throws Exception {
		MyLoginActivity login = typeAndLogin("admin", "admin123");
		Intent next = waitForStarted(login);

		assertEquals(ApplicationNavActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ADMIN_ID, WiseApplication.getCurrentUserId());
		// The server data gives the admin account three navigation menus.
		assertEquals(3, WiseApplication.getNavMenus().size());
		LoginPreferences prefs = new LoginPreferences(login);
		assertEquals("admin", prefs.getUserName());
		assertEquals("admin123", prefs.getUserPwd());
		assertTrue(prefs.isAutoLogin());
		// the password is kept encrypted, never as it was typed
		assertFalse(login.getSharedPreferences("loginParam", 0).getString("userPwd", "").contains("admin123"));
		String users = login.getSharedPreferences("userLists", 0).getString("users", "");
		// The stored account list starts with the account name followed by the &&& separator.
		assertTrue(users.startsWith("admin&&&"));
		assertFalse(users.contains("admin123"));
	}

	@Test
	public void loginByEmailOrMobileFindsTheSameUser() throws Exception {
		// A mobile number and an email each resolve to the same user ids as the matching account
		// names.
		waitForStarted(typeAndLogin("13800000001", "admin123"));
		assertEquals(ADMIN_ID, WiseApplication.getCurrentUserId());
		waitForStarted(typeAndLogin("lisi@example.cn", "lisi1234"));
		assertEquals("027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e03", WiseApplication.getCurrentUserId());
	}

	@Test
	public void savedAccountPickerFillsTheForm() throws Exception {
		waitForStarted(typeAndLogin("zhangsan", "zhang123"));
		// Two logins leave two saved accounts, and the admin one is the most recent.
		waitForStarted(typeAndLogin("admin", "admin123"));
		Intent intent = new Intent(WiseApplication.getInstance(), MyLoginActivity.class).putExtra("isLogoff", true);
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class, intent).setup().get();
		login.findViewById(R.id.gth_login_activity_spinner_img).performClick();
		// the latest account first, each with its delete button
		LinearLayout rows = (LinearLayout) shadowOf(WiseApplication.getInstance()).getLatestPopupWindow().getContentView();
		// One row per saved account.
		assertEquals(2, rows.getChildCount());
		((LinearLayout) rows.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("zhangsan", ((EditText) login.findViewById(R.id.mylogin_activity_login_edit_account)).getText().toString());
		assertEquals("zhang123", ((EditText) login.findViewById(R.id.mylogin_activity_login_edit_pwd)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		MyLoginActivity login = typeAndLogin("admin", "wrong");
		waitForToast("用户名或密码错误");
		// A failed login makes the screen relaunch itself with isLogoff set.
		Intent relaunch = shadowOf(login).getNextStartedActivity();
		assertTrue(relaunch.getBooleanExtra("isLogoff", false));
	}

	@Test
	public void unreachableServerEndsWithTimeoutMessage() throws Exception {
		// The server is stopped before typing, so every login request fails to connect.
		server.stop();
		typeAndLogin("admin", "admin123");
		// one retry, then the message (before the mend the login was retried for ever)
		waitFor(() -> ShadowToast.showedToast("登入超时"), 60000);
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception {
		typeAndLogin("admin", "");
		// An empty password gets the same toast resource as an empty account.
		waitForToast(WiseApplication.getInstance().getString(R.string.mylogin_activity_account_empty_toast));
	}

	@Test
	public void newerServerBuildShowsUpdateDialog() throws Exception {
		// Raising the build id in the server's public data above the app's own build makes the
		// login show the update dialog.
		server.data().getAsJsonObject("public").addProperty("android_build_id", "99999");
		MyLoginActivity login = typeAndLogin("admin", "admin123");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// "知道了" enters the app anyway
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(ApplicationNavActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
	}

	@Test
	public void chooseSystemOpensMainScreen() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		final ApplicationNavActivity nav = Robolectric.buildActivity(ApplicationNavActivity.class).setup().get();
		final LinearLayout menus = (LinearLayout) nav.findViewById(R.id.system_navigation_menu_activity_menu_lay);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The picker fills its list from an HTTP answer, so the test waits for the two
				// entries before clicking.
				return menus.getChildCount() == 2;
			}
		});
		// Choosing the second system is what the saved flag and nav key below record.
		menus.getChildAt(1).findViewById(R.id.system_navigation_menu_activity_menu_item_lay).performClick();

		Intent main = shadowOf(nav).getNextStartedActivity();
		assertEquals(MainGroupActivity.class.getName(), main.getComponent().getClassName());
		LoginPreferences prefs = new LoginPreferences(nav);
		assertTrue(prefs.isNavMenuFlag(ADMIN_ID));
		assertEquals("tbb", prefs.getNavKey(ADMIN_ID));
		MainGroupActivity mainGroup = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		assertEquals("服务管理", ((TextView) mainGroup.findViewById(R.id.main_group_title_tv)).getText().toString());
		// The main screen built from the picker's intent shows that system's title and three tabs.
		assertEquals(3, ((LinearLayout) mainGroup.findViewById(R.id.main_group_tab_lay)).getChildCount());
	}

	@Test
	public void singleSystemOpensDirectlyAndPushIsBound() throws Exception {
		waitForStarted(typeAndLogin("zhangsan", "zhang123"));
		ApplicationNavActivity nav = Robolectric.buildActivity(ApplicationNavActivity.class).setup().get();
		// No click is needed: with only one system, the picker starts the main screen by itself.
		Intent main = waitForStarted(nav);
		assertEquals(MainGroupActivity.class.getName(), main.getComponent().getClassName());
		String pushId = WiseApplication.getInstance().getPushMsgPrefs().getJPushUserId();
		assertTrue(pushId != null && !pushId.isEmpty());
		// The push id stored on the device must also be saved on the server's user record for that
		// account.
		assertEquals(pushId, server.find("users", "userName", "zhangsan").get("jpushUserId").getAsString());
	}

	@Test
	public void kickedOfflineOffersToLogInAgain() throws Exception {
		waitForStarted(typeAndLogin("admin", "admin123"));
		// the IM server tells the connected chat that this account signed in on another device
		io.rong.imkit.RongIM.getInstance().reportConnectionStatus(
				io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("下线通知", ((TextView) dialog.findViewById(R.id.app_eixt_warn_title_tv)).getText().toString());
		dialog.findViewById(R.id.app_exit_sure).performClick();
		// The relaunch starts from the application context, not from an activity, so it is read
		// from the application's shadow.
		Intent login = shadowOf(WiseApplication.getInstance()).getNextStartedActivity();
		assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
		// The extra defaults to true here, so false proves the relaunch set it to false
		// explicitly.
		assertEquals(false, login.getBooleanExtra("isLogoff", true));
	}
}
