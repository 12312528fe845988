package com.velnorel.tubaobao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.stubserver.CrmServer;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.addressbook.ApplicationNavActivity;
import com.velnorel.tubaobao.activity.addressbook.MyLoginActivity;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.layout.components.customizable.MobileBaseLayoutComponent;
import com.velnorel.tubaobao.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the stand-in CRM server in-process and points the app's server setting at it, as the login
 * screen's settings page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static {
		// the login first asks an outside host for the client's IP; on a machine without that network, look the
		// host up once only
		java.security.Security.setProperty("networkaddress.cache.negative.ttl", "-1");
	}

	protected CrmServer server;

	/** HTTP requests sent and not yet through: each has posted its answer to the main looper once it is. */
	private static final AtomicInteger requestsUnderWay = new AtomicInteger();

	protected static final String ADMIN_ID = "027-7d2e4c1a-5b3f-4e8a-9c61-0a1b2c3d4e01";

	protected static MyLoginActivity typeAndLogin(String account, String password) throws Exception {
		// as after a logoff: a saved account does not log in by itself
		Intent intent = new Intent(WiseApplication.getInstance(), MyLoginActivity.class).putExtra("isLogoff", true);
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.mylogin_activity_login_edit_account)).setText(account);
		((EditText) login.findViewById(R.id.mylogin_activity_login_edit_pwd)).setText(password);
		// the login button ignores taps within 5 s of the last one (kept across tests, as in one process)
		Field lastClick = MyLoginActivity.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		lastClick.setLong(null, 0);
		login.findViewById(R.id.mylogin_activity_login_btn_login).performClick();
		return login;
	}

	@Before
	public void startServer() throws Exception {
		server = new CrmServer(Paths.get("stubs/server/data.json"));
		server.start(0);
		shadowOf(WiseApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
		WiseApplication.setPrivateCloud(false);
		WiseApplication.getInstance().getPrivateUrlPrefs().setServerUrl(server.getBaseUrl());
		// the client's own kind of pool (a cached one), counting its requests for waitForRequests
		requestsUnderWay.set(0);
		HttpUtils.getClient().setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>()) {
			@Override
			public void execute(Runnable request) {
				requestsUnderWay.incrementAndGet();
				super.execute(request);
			}

			@Override
			protected void afterExecute(Runnable request, Throwable failure) {
				requestsUnderWay.decrementAndGet();
			}
		});
	}

	@After
	public void stopServer() throws Exception {
		HttpUtils.getClient().cancelAllRequests(true);
		server.stop();
		// requests still under way answer now, not into the next test
		// (on a busy machine, until no request is still under way, up to 5 s more)
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end || requestsUnderWay.get() > 0 && System.currentTimeMillis() < end + 5000) {
			Thread.sleep(20);
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException cancelledRequestFailure) {
				// a screen's handling of its cancelled request is not what the test checked
			}
		}
		// each test is a new start of the app: its HTTP client and cookies are new too
		for (String name : new String[] { "client", "cookieStore" }) {
			Field field = HttpUtils.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Logs in, picks the first system, and opens the main screen the way the system picker does. */
	protected static MainGroupActivity openMainScreen(String user, String password) throws Exception {
		waitForStarted(typeAndLogin(user, password));
		ApplicationNavActivity nav = Robolectric.buildActivity(ApplicationNavActivity.class).setup().get();
		final LinearLayout menus = (LinearLayout) nav.findViewById(R.id.system_navigation_menu_activity_menu_lay);
		Intent main;
		if (!"admin".equals(user)) {
			// one system: the picker goes on by itself
			main = waitForStarted(nav);
		} else {
			waitFor(() -> menus.getChildCount() > 0);
			menus.getChildAt(0).findViewById(R.id.system_navigation_menu_activity_menu_item_lay).performClick();
			main = shadowOf(nav).getNextStartedActivity();
		}
		return Robolectric.buildActivity(MainGroupActivity.class, main).setup().visible().get();
	}

	@SuppressWarnings("unchecked")
	protected static MobileBaseLayoutComponent field(CustomizableLayoutActivity form, String name) throws Exception {
		Field f = CustomizableLayoutActivity.class.getDeclaredField("components");
		f.setAccessible(true);
		for (MobileBaseLayoutComponent c : (List<MobileBaseLayoutComponent>) f.get(form)) {
			if (c.getFieldName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	protected static void type(MobileBaseLayoutComponent c, String text) {
		EditText input = find(c.getView(), EditText.class);
		input.requestFocus();
		input.setText(text);
	}

	/** The first view of this type in the tree, the root included, or null. */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first text view in the tree that shows exactly this text, or null. */
	protected static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive on background threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 30000);
	}

	protected static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main looper until every request sent is through and its answer handled (answers may send more). */
	protected static void waitForRequests() throws Exception {
		waitFor(() -> {
			boolean through = requestsUnderWay.get() == 0;
			shadowOf(Looper.getMainLooper()).idle();
			return through && requestsUnderWay.get() == 0;
		});
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}
}
