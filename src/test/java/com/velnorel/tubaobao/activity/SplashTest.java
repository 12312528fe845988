/*
 * Launches SplashActivity under Robolectric against the in-process server from AppTestBase and
 * checks which screen it starts next. The cases are no saved login, a saved auto-login, no
 * network, a deep link carrying a token, and an enabled gesture lock. Tests whose choice follows
 * an HTTP answer wait with waitForStarted. The no-network and deep-link tests read the next
 * started intent directly, right after setup.
 */
package com.velnorel.tubaobao.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.velnorel.tubaobao.AppTestBase;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.addressbook.ApplicationNavActivity;
import com.velnorel.tubaobao.activity.addressbook.MyLoginActivity;
import com.velnorel.tubaobao.activity.addressbook.OpenAppJumpActivity;
import com.velnorel.tubaobao.setting.GestureVerifyActivity;
import com.velnorel.tubaobao.utils.LoginPreferences;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTestBase {

	/**
	 * setup runs create, start and resume. A null intent launches the splash without extras.
	 */
	private static SplashActivity launch(Intent intent) {
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	@Test
	public void withoutSavedLoginOpensLoginScreen() throws Exception {
		SplashActivity splash = launch(null);
		assertEquals(MyLoginActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
	}

	@Test
	public void savedLoginLogsInQuietly() throws Exception {
		LoginPreferences prefs = new LoginPreferences(WiseApplication.getInstance());
		prefs.setUserName("lisi");
		prefs.setUserPwd("lisi1234");
		// A saved name and password with auto-login on are what let the splash skip the login
		// screen.
		prefs.setAutoLogin(true);
		SplashActivity splash = launch(null);
		assertEquals(ApplicationNavActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
		// The id belongs to the account whose credentials were saved above, which shows the quiet
		// login used them.
		assertEquals("027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e03", WiseApplication.getCurrentUserId());
		// the start also connects the chat kit with the login's token
		assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
				RongIM.getInstance().getCurrentConnectionStatus());
	}

	@Test
	public void noNetworkShowsMessageOnLoginScreen() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) WiseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info is how the shadow reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity splash = launch(null);
		assertEquals(MyLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Compares against the app's own string resource, so the check does not depend on the
		// display language.
		assertEquals(splash.getString(R.string.mylogin_activity_network_is_not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deepLinkSignsInWithTokenAndConnectsTheChat() throws Exception {
		// the README's form reaches the start through the manifest's filter
		Uri link = Uri.parse("tubaobao://open?token=sign-zhangsan-0002&serverUrl=" + Uri.encode(server.getBaseUrl()));
		// The BROWSABLE category makes resolution go through the same intent filter a link opened
		// from a browser would.
		Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
		// resolveActivity checks the manifest routing itself, separately from launching the
		// activity.
		assertEquals(SplashActivity.class.getName(),
				WiseApplication.getInstance().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		SplashActivity splash = launch(view);
		// No wait is needed because the splash has already started the jump screen during setup.
		Intent jump = shadowOf(splash).getNextStartedActivity();
		assertEquals(OpenAppJumpActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals("sign-zhangsan-0002", jump.getStringExtra("token"));

		// The second hop is OpenAppJumpActivity, which signs in with the token passed in its
		// extra.
		OpenAppJumpActivity jumper = Robolectric.buildActivity(OpenAppJumpActivity.class, jump).setup().get();
		Intent next = waitForStarted(jumper);
		assertEquals(ApplicationNavActivity.class.getName(), next.getComponent().getClassName());
		// This is the user the server data ties to that token.
		assertEquals("027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e02", WiseApplication.getCurrentUserId());
		assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
				RongIM.getInstance().getCurrentConnectionStatus());
	}

	@Test
	public void gestureLockOpensGestureCheckInstead() throws Exception {
		// The preference file and key are spelled exactly as the app reads them.
		WiseApplication.getInstance().getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE).edit()
				.putBoolean("OpenGesture", true).commit();
		SplashActivity splash = launch(null);
		Intent next = waitForStarted(splash);
		assertEquals(GestureVerifyActivity.class.getName(), next.getComponent().getClassName());
		// The extra defaults to true here, so false proves the splash set it to false explicitly.
		assertEquals(false, next.getBooleanExtra("isAlreadyLogin", true));
	}
}
