/*
 * Decides where the app goes at launch. A launch URI is handed straight to OpenAppJumpActivity.
 * Otherwise, when a network is up, a background thread posts to splashHandler, which either opens
 * the login screen or starts an automatic login through the inherited fetchIpThenLogin. The
 * inherited login flow reports back through onLoginResult, which reads the register info in
 * loginResponse, compares build ids in checkAppVersion, and then either opens the upgrade path on
 * MyLoginActivity or calls enterApp. Both enterApp and goToLoginWithMessage send the user to
 * gesture verification first when that preference is on.
 */
package com.velnorel.tubaobao.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.addressbook.ApplicationNavActivity;
import com.velnorel.tubaobao.activity.addressbook.MyLoginActivity;
import com.velnorel.tubaobao.activity.addressbook.OpenAppJumpActivity;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.crm.signin.AlarmService;
import com.velnorel.tubaobao.model.navigationmenu.ShowMenus;
import com.velnorel.tubaobao.setting.GestureVerifyActivity;
import com.velnorel.tubaobao.utils.AppVersionUtil;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LoginPreferences;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;

public class SplashActivity extends MyLoginActivity {

	private final int splashDelay = 1200;

	/**
	 * Set when the activity object is constructed. enterApp later overwrites it with the elapsed
	 * milliseconds, so it holds a start time only until that call.
	 */
	private long startTime = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.performCreate(savedInstanceState);
		this.getWindow().setFlags(2000, 2000);
		// Full-screen mode hides the status bar while the splash layout is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// titleBar comes from the superclass; on the splash it is painted white and disabled so it
		// takes no input.
		titleBar.setBackgroundColor(this.getResources().getColor(R.color.white));
		titleBar.setEnabled(false);
		setContentView(R.layout.splash_activity);

		Intent input = getIntent();
		Uri eoaUri = input.getData();
		// A launch URI wins over every other path: its token, serverUrl and next query parameters
		// are passed on as extras, and no network check or login happens here.
		if (eoaUri != null) {
			String token = eoaUri.getQueryParameter("token");
			eoaUri.getQueryParameter("url");
			String serverUrl = eoaUri.getQueryParameter("serverUrl");
			String nextQuery = eoaUri.getQueryParameter("next");
			Intent intent = new Intent(this, OpenAppJumpActivity.class);
			// NEW_TASK plus CLEAR_TOP starts the jump screen on top of any existing copy, and
			// finish() removes the splash so Back cannot return to it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("token", token);
			intent.putExtra("serverUrl", serverUrl);
			intent.putExtra("nextQuery", nextQuery);
			startActivity(intent);
			finish();
		} else {
			// With no network, the user goes straight to login with a toast; isInitEnter is false,
			// so the message is shown unless gesture verification takes over.
			if (!isNetworkAvailable()) {// network not connected
				goToLoginWithMessage(getString(R.string.mylogin_activity_network_is_not_connected), false);
			} else {
				// The thread only posts message 0. The handler was created while the activity was
				// being constructed on the main thread, so handleMessage runs there.
				new Thread(new Runnable() {
					@Override
					public void run() {
						splashHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		}

	}

	/**
	 * Reads the same "OPEN_GESTRUE"/"OpenGesture" preference that WiseApplication checks; it
	 * defaults to false when the key was never written.
	 */
	private boolean isGestureOpen() {
		SharedPreferences sp = getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE);
		return sp.getBoolean("OpenGesture", false);
	}

	/**
	 * Chooses between login and auto-login from the saved LoginPreferences; the message contents
	 * are ignored.
	 */
	final Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoginPreferences loginPreferences = new LoginPreferences(SplashActivity.this);
			final String account = loginPreferences.getUserName();
			final String password = loginPreferences.getUserPwd();
			boolean autologin = loginPreferences.isAutoLogin();
			// The network is checked again because it may have dropped since onCreate posted the
			// message.
			if (!isNetworkAvailable()) {
				goToLoginWithMessage(getString(R.string.mylogin_activity_network_is_not_connected), false);
			} else if ("".equals(account) || "".equals(password) || autologin == false) {// no saved
				// login or auto login off
				goToLoginWithMessage("", true);
			} else {// auto Login
				// Auto-login with the saved credentials; the outcome comes back through
				// onLoginResult.
				fetchIpThenLogin(account, password, true, false);
			}
		}

	};

	/**
	 * Callback from the inherited login flow; loginResponse is the superclass's parsed login
	 * reply.
	 */
	@Override
	protected void onLoginResult(boolean loginResult, String loginResultMessage, String nextQuery) {
		// login succeeded, read the register info
		if (loginResult) {
			// "public" is tested before "private", so a reply carrying both keys is handled as a
			// public-cloud user.
			if (loginResponse.has("public")) {
				try {
					Map<String, String> publicParams = JsonUtil.jsonToMap(loginResponse
							.getString("public"));
					// check if there's a newer version
					checkAppVersion(publicParams, nextQuery, false);
				} catch (JSONException e) {
					// If the register info cannot be parsed, the version check is skipped and the
					// app opens as if it were up to date.
					e.printStackTrace();
					enterApp(nextQuery);
				}
			} else if (loginResponse.has("private")) {
				try {
					Map<String, String> privateParams = JsonUtil
							.jsonToMap(loginResponse.getString("private"));
					// check if there's a newer version
					checkAppVersion(privateParams, nextQuery, true);
				} catch (JSONException e) {
					e.printStackTrace();
					enterApp(nextQuery);
				}
			} else {// no register info
				enterApp(nextQuery);
			}
		} else {// login failed
			// A failed login shows the server's message, since isInitEnter is false.
			goToLoginWithMessage(loginResultMessage,false);
		}
		
	}

	/**
	 * Compares the device's version code with the server's android_build_id as BigDecimal values.
	 * Example with a local code of 105: an id of "106" sends both user types to the upgrade
	 * screen. An id of "104" still sends a private-cloud user there, because any difference counts
	 * for them, but a public-cloud user enters the app. A non-numeric id makes the BigDecimal
	 * constructor throw NumberFormatException.
	 */
	private void checkAppVersion(Map<String, String> registerInfo,
			String nextQuery, boolean isPrivateUser) {
		String buildUrl = registerInfo.get("android_build_url");
		String buildId = registerInfo.get("android_build_id");
		// If either key is missing there is nothing to compare, so the app opens normally.
		if (buildUrl == null || buildId == null) {
			// no build info
			enterApp(nextQuery);
		} else {
			buildUrl = buildUrl.replace("/dl/", "").replace("/dl", "");
			String newVersion = registerInfo.get("android_verison");
			BigDecimal localAppVersion = new BigDecimal(AppVersionUtil.getVersionCode(this));
			BigDecimal nowAppVersion = new BigDecimal(buildId);
			// BigDecimal.compareTo returns -1, 0 or 1, so "== -1" means the local version is
			// strictly older.
			if (isPrivateUser && localAppVersion.compareTo(nowAppVersion) != 0) {
				// private cloud user and version not matched, go to upgrade
				// activity.
				Intent intent = new Intent(this, MyLoginActivity.class);
				intent.putExtra("FromVersionMatching", true);
				intent.putExtra("isPrivateUser", true);
				intent.putExtra("newVersion", newVersion);
				intent.putExtra("downloadBuildUrl", buildUrl);
				startActivity(intent);
				finish();
			} else if (!isPrivateUser
					&& localAppVersion.compareTo(nowAppVersion) == -1) {
				// public cloud user with an older version, go to upgrade
				// activity without finishing this one.
				Intent intent = new Intent(this, MyLoginActivity.class);
				intent.putExtra("FromVersionMatching", true);
				intent.putExtra("isPrivateUser", false);
				intent.putExtra("newVersion", newVersion);
				intent.putExtra("downloadBuildUrl", buildUrl);
				startActivity(intent);
			} else {
				enterApp(nextQuery);
			}
		}
	}

	/**
	 * Connects chat and push through inherited methods, waits out the minimum splash time, then
	 * opens gesture verification, the main screen or navigation setup, and finally starts
	 * AlarmService.
	 */
	private void enterApp(String nextQuery) {
		connectChat();
		setupPushChat(nextQuery,this);
		// make it idle for a while before enter the app
		startTime = System.currentTimeMillis() - startTime;
		if (startTime < 3000) {
			try {
				// The sleep runs on the calling thread; an interruption simply ends the wait
				// early.
				Thread.sleep(3000 - startTime);
			} catch (InterruptedException e) {
			}
		}

		// versionMatched is set from the team-edition preference, not from the build comparison
		// above.
		WiseApplication.setVersionMatched(WiseApplication.isTeamEdition(this));

		if (isGestureOpen()) {
			Intent intent2 = new Intent(this, GestureVerifyActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
		} else {

			Intent intent = null;
			LoginPreferences loginPreferences =  new LoginPreferences(this);
			// When a navigation menu is already saved for this user, it is loaded into
			// WiseApplication before MainGroupActivity opens. Example: for user id "42", the key
			// is getNavKey("42") followed by "ShowMenus42".
			if(loginPreferences.isNavMenuFlag(WiseApplication.getCurrentUserId())){
				WiseApplication.setShowMenus(loginPreferences.getList(loginPreferences.getNavKey(WiseApplication.getCurrentUserId())+"ShowMenus"+WiseApplication.getCurrentUserId(),ShowMenus.class));
				intent = new Intent(SplashActivity.this,MainGroupActivity.class);
			}else{
				intent = new Intent(SplashActivity.this,ApplicationNavActivity.class);
			}
			startActivity(intent);
			finish();
		}
		// finish() does not end this method, so AlarmService is started on every path through
		// enterApp.
		startService(new Intent(this, AlarmService.class));
	}

	/**
	 * Sends the user to login, or to gesture verification marked as not yet logged in when
	 * gestures are on. isInitEnter true suppresses the toast, which is why the plain "no saved
	 * login" case passes an empty message.
	 */
	void goToLoginWithMessage(String message, boolean isInitEnter) {
		if (isGestureOpen()) {
			Intent intent = new Intent(SplashActivity.this, GestureVerifyActivity.class);
			intent.putExtra("isAlreadyLogin", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			if (!isInitEnter) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			startActivity(new Intent(this, MyLoginActivity.class));
			finish();
		}
	}

	/**
	 * True only when ConnectivityManager reports an active network that is connected; a missing
	 * service or a missing network info both give false.
	 */
	private boolean isNetworkAvailable() {
		boolean isAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				isAvailable = true;
			}
		}
		return isAvailable;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the JPushInterface.onPause call below, so the push library is told each time
		// this screen is shown or hidden.
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
