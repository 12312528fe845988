/*
 * Drives the login screen: it prefills saved credentials, may log in on its own, and sends the
 * account and password to the server, retrying once on failure and switching to a second login
 * call when the reply carries a distUrl. A login first looks up a public IP, falling back to a
 * local address. Then doLogin, requestLogin or requestPrivateLogin, handleLoginResponse,
 * onLoginResult and enterMainApp run in that order, passing the parsed reply through the
 * loginResponse and pendingLoginResponse fields. A successful reply goes into the application
 * globals, the encrypted login state store and the saved account list before version checks decide
 * whether to open the main screen. Entering the app connects the chat client, binds the push
 * service and starts the alarm service. On Android M and later, a denied permission defers the
 * private login until onRequestPermissionsResult resumes it.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.dialog.common.listener.ConfirmCallback;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.dao.LoginStateStore;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.FindPwdActivity;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.common.RegisterCloudActivity;
import com.velnorel.tubaobao.activity.crm.phone.PhoneSessionManager;
import com.velnorel.tubaobao.activity.crm.signin.AlarmService;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.activity.pushchat.core.util.NetworkChecker;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatPrefs;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatSettings;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatToast;
import com.velnorel.tubaobao.activity.rongcloud.RongCloudConnector;
import com.velnorel.tubaobao.activity.rongcloud.RongCloudManager;
import com.velnorel.tubaobao.model.MaterialIcon;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.model.MyLoginStateBean;
import com.velnorel.tubaobao.model.navigationmenu.ShowMenus;
import com.velnorel.tubaobao.model.rongim.UserInfos;
import com.velnorel.tubaobao.setting.UpdateService;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.AppVersionUtil;
import com.velnorel.tubaobao.utils.CryptoUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.PermissionHelper;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.dialog.CommonDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 用户登录界面
 */
public class MyLoginActivity extends BaseActivity {

	private EditText orgEdit = null;
	private EditText accountEdit;
	private EditText pwdEdit;
	private TextView registerText;
	private TextView findPwdText;
	private Button loginButton;
	private ImageView spinnerImage;
	private LoginPreferences loginPrefs;
	/**
	 * True when launched with FromGestureVerify; the password box is then kept empty on entry and
	 * on account selection, and fillSavedLogin neither fills nor logs in.
	 */
	private boolean fromGestureVerify;
	/**
	 * True when launched with FromVersionMatching; a version dialog is shown and fillSavedLogin
	 * does not start an automatic login.
	 */
	private boolean fromVersionMatching = false;
	/**
	 * Read from the isLogoff extra; it turns automatic login off in the preferences and makes
	 * fillSavedLogin return early.
	 */
	private boolean logoffRequested;
	/**
	 * Assigned in sendLoginRequest and written by requestLogin when a distUrl arrives, so
	 * requestLogin relies on sendLoginRequest having run first.
	 */
	private PushChatPrefs appSettings;
	private RelativeLayout accountLayout;
	private PushChatPrefs pushChatSettings;
	private String account;
	private String password;
	/**
	 * Static, so the five-second guard in isRepeatedClick is shared by every instance of this
	 * screen; it starts at 0, so the first press passes.
	 */
	private static long lastClickTime;
	/**
	 * Sent as loginedIp; fetchIpThenLogin fills it before calling doLogin, and it stays empty when
	 * no address was found.
	 */
	private String loginIp = "";
	private View pwdDivider;
	/**
	 * Holds the optional update dialog built in onLoginResult; cleared in onDestroy.
	 */
	private CommonDialog confirmDialog = null;
	private ImageView settingButton;
	private TextView phoneNumberText;

	/**
	 * Runs only the base activity creation, without the layout, views, intent handling or login
	 * logic that onCreate sets up.
	 */
	public void performCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.gth_login_activity);

		// Asks for any denied permissions on M and later before the saved credentials below can
		// trigger an automatic login.
		requestLoginPermissions(this);

		// 组织的EditText
		orgEdit = (EditText) findViewById(R.id.mylogin_activity_login_edit_org);

		accountEdit = (EditText) findViewById(R.id.mylogin_activity_login_edit_account);
		pwdEdit = (EditText) findViewById(R.id.mylogin_activity_login_edit_pwd);

		registerText = (TextView) findViewById(R.id.mylogin_activity_login_btn_register);
		loginButton = (Button) findViewById(R.id.mylogin_activity_login_btn_login);
		findPwdText = (TextView) findViewById(R.id.gth_login_find_password_tv);
		phoneNumberText = (TextView) findViewById(R.id.gth_login_phoneNumber_tv);
		spinnerImage = (ImageView) findViewById(R.id.gth_login_activity_spinner_img);
		accountLayout = (RelativeLayout) findViewById(R.id.mylogin_activity_login_edit_account_lay);
		pwdDivider = findViewById(R.id.my_login_activity_pwd_above_division_line);
		settingButton = (ImageView) findViewById(R.id.gth_login_title_setting_btn);
		settingButton.setImageDrawable(MaterialIcon.getDrawable(this, "ic_settings", Color.parseColor("#ffffff"), 48));

		logoffRequested = this.getIntent().getBooleanExtra("isLogoff", false);

		// 获得登录信息
		loginPrefs = new LoginPreferences(this);

		// 用户名及密码赋值
		if (!loginPrefs.isAutoLogin()) {
			// With automatic login off, the last saved account and password are shown for a manual
			// login; fillSavedLogin writes the same values again when both are non-empty.
			String lastAccount = loginPrefs.getUserName();
			String lastPassword = loginPrefs.getUserPwd();
			accountEdit.setText(lastAccount);
			pwdEdit.setText(lastPassword);
		}

		// A logoff return also prefills the saved values and stores automatic login as off, so
		// later launches stop logging in on their own until handleLoginResponse sets it back to
		// true.
		if (logoffRequested) {
			String lastAccount = loginPrefs.getUserName();
			String lastPassword = loginPrefs.getUserPwd();
			accountEdit.setText(lastAccount);
			pwdEdit.setText(lastPassword);
			loginPrefs.setAutoLogin(false);
		}

		// 从手势密码验证返回
		this.fromGestureVerify = getIntent().getBooleanExtra("FromGestureVerify", false);
		// Returning from gesture verification keeps the account but forces the password to be
		// typed again.
		if (this.fromGestureVerify) {
			accountEdit.setText(loginPrefs.getUserName());
			pwdEdit.setText("");
		}

		// 从版本匹配检查返回
		fromVersionMatching = getIntent().getBooleanExtra("FromVersionMatching", false);
		// The version dialog opens here; fillSavedLogin checks fromVersionMatching so the
		// prefilled credentials are not sent while it is up.
		if (fromVersionMatching) {
			String downloadUrl = getIntent().getStringExtra("downloadBuildUrl");
			boolean isPrivate = getIntent().getBooleanExtra("isPrivateUser", false);
			showVersionDialog(downloadUrl, getIntent().getStringExtra("newVersion"), isPrivate);

		}
		LogUtils.logDebug("onCreate", "onCreate............");
		// Runs after every intent flag above is read, since those flags decide whether the saved
		// values are filled and whether automatic login starts.
		fillSavedLogin();

		WiseApplication.setVersionMatched(WiseApplication.isTeamEdition(MyLoginActivity.this));

		phoneNumberText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
				v.getContext().startActivity(callIntent);
			}
		});

		// The popup reports back through four callbacks: a chosen account fills the fields,
		// dismissal and hiding update the arrow image, and deleting the account currently typed
		// also clears the saved user name and password so the next launch does not prefill it.
		final AccountListPopup accountPopup = new AccountListPopup(this, new AccountListPopup.AccountListListener() {
			@Override
			public void onAccountSelected(String acc, String pwd) {
				accountEdit.setText(acc);
				if (!fromGestureVerify) {
					pwdEdit.setText(pwd);
				} else {
					pwdEdit.setText("");
				}
			}

			@Override
			public void onDismissed() {
				spinnerImage.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
			}

			@Override
			public void onAccountDeleted(String acc) {

				String currentAccount = accountEdit.getText().toString();
				if (!TextUtils.isEmpty(currentAccount) && currentAccount.equals(acc)) {
					loginPrefs.setUserName("");
					loginPrefs.setUserPwd("");
					accountEdit.setText("");
					pwdEdit.setText("");
				}
			}

			@Override
			public void onHidden() {
				spinnerImage.setVisibility(View.GONE);
			}

		});

		spinnerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow flips to the expand-less image while the list is open and onDismissed
				// flips it back; the list is anchored to the divider above the password field.
				spinnerImage.setImageResource(R.drawable.ic_expand_less_grey600_24dp);
				accountPopup.show(pwdDivider);
			}

		});
	}

	/**
	 * Shows the prompt requested by the version-matching check: a private account gets a
	 * single-button dialog offering only the download, others get a two-button dialog with no
	 * callback on the second button. Both confirm buttons open downloadUrl through ACTION_VIEW.
	 */
	private void showVersionDialog(final String downloadUrl, String newVersion, boolean isPrivate) {
		if (isPrivate) {
			ConfirmDialog.showSingleButtonDialog(MyLoginActivity.this, "该账户与当前版本不匹配，请下载更新到匹配版本再重试！", "更新匹配版", 20, new ConfirmCallback() {

				@Override
				public void onConfirm() {
					Intent intent = new Intent();
					intent.setData(Uri.parse(downloadUrl));
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);

				}
			});
		} else {
			ConfirmDialog.createTwoButtonDialog(MyLoginActivity.this, "发现新版本【" + newVersion + "】，赶紧下载更新体验吧！", 20, "查看详情", "知道了", new ConfirmCallback() {

				@Override
				public void onConfirm() {
					Intent intent = new Intent();
					intent.setData(Uri.parse(downloadUrl));
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);
				}
			}, null).show();
		}
	}

	// 填入已保存的账号密码，开启自动登录时直接登录
	public void fillSavedLogin() {
		String defaultUserName = loginPrefs.getUserName();
		String defaultUserPwd = loginPrefs.getUserPwd();

		// Returns without filling when the user came from gesture verification or logoff, when
		// either saved value is empty, or before the fields exist. Example: saved user staff01
		// with an empty password leaves the fields untouched and starts no login.
		if (fromGestureVerify || "".equals(defaultUserName) || "".equals(defaultUserPwd) || accountEdit == null || logoffRequested)
			return;

		accountEdit.setText(defaultUserName);
		pwdEdit.setText(defaultUserPwd);

		// Passes isResume true so validateInput is skipped, since the fields were just filled from
		// these same values.
		if (loginPrefs.isAutoLogin() && !fromVersionMatching) {
			loginWithCredentials(defaultUserName, defaultUserPwd, true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Listeners are attached on every start; when registerText is null the views were never
		// looked up and no button is wired.
		if (registerText != null) {
			registerText.setOnClickListener(this);
			loginButton.setOnClickListener(this);
			findPwdText.setOnClickListener(this);
			settingButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.gth_login_title_setting_btn:
			openSettings();
			break;

		case R.id.mylogin_activity_login_btn_login: // 登录
			// Presses within five seconds of the last accepted one are ignored, so repeated taps
			// do not send parallel login requests.
			if (!isRepeatedClick()) {
				account = accountEdit.getText().toString().trim();
				password = pwdEdit.getText().toString().trim();
				// Sent with isResume false, so doLogin runs validateInput and stops on an empty
				// field.
				loginWithCredentials(account, password, false);
			}
			break;

		case R.id.mylogin_activity_login_btn_register: // 注册
			openRegister("register");
			break;

		case R.id.gth_login_find_password_tv: // 找回密码
			ActivityTransitionUtils.startActivityWithAnimation(this, FindPwdActivity.class);
			break;
		}
	}

	private void openSettings() {
		Intent intent = new Intent(this, SettingsPrivateCloudAddressActivity.class);
		startActivity(intent);
	}

	// 打开注册界面
	private void openRegister(String register) {
		Intent intent = new Intent(this, RegisterCloudActivity.class);
		intent.putExtra("registerParam", register);
		this.startActivity(intent);
		ActivityTransitionUtils.applyEnterAnimation(this);
	}

	/**
	 * Reply of the last successful handleLoginResponse; onLoginResult and connectChat read it, so
	 * both depend on that assignment happening first.
	 */
	public JSONObject loginResponse;

	/**
	 * 登录请求
	 * 
	 * @param params
	 * @param account 账号
	 */
	public void sendLoginRequest(RequestParams params, final String account) {
		// Loads the server-address preferences that requestLogin may update, then sets a
		// five-second timeout; the failure retry in requestLogin calls back into this method and
		// gets the same timeout.
		appSettings = WiseApplication.getInstance().getNewServerUrlPrefs();
		HttpUtils.setTimeout(5000);
		requestLogin(params, account);
	}

	public void requestLogin(final RequestParams params, final String account) {

		// The reply is handled in three layers: unparsable content only shows a toast, a reply
		// JsonUtil reports as an error restarts this screen in logoff mode, and any other reply
		// either goes on to requestPrivateLogin or to handleLoginResponse.
		HttpUtils.postToDefaultServer("mobileApp/login", params, true, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {
				JSONObject json;
				if (!JsonUtil.isValidJson(content)) {
					Toast.makeText(MyLoginActivity.this, "请求数据发生错误", Toast.LENGTH_SHORT).show();
				} else {
					if (JsonUtil.hasError(content)) {
						Toast.makeText(MyLoginActivity.this, JsonUtil.getErrorMessage(content), Toast.LENGTH_SHORT).show();

						// The restart clears the task and passes isLogoff, so the new instance
						// prefills the saved credentials without logging in again on its own.
						Intent intent = new Intent(MyLoginActivity.this, MyLoginActivity.class);
						intent.putExtra("isLogoff", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						WiseApplication.getInstance().setLoginCredentials(account, AppVersionUtil.getVersionName(MyLoginActivity.this));
						// Clears the retry marker used by onFailure so a later failure starts a
						// fresh retry cycle.
						WiseApplication.getInstance().setLastSearchResult("");
						JSONTokener jsonParser = new JSONTokener(content);
						try {
							json = (JSONObject) jsonParser.nextValue();
							// A non-empty distUrl sends the login to a second call: the URL is
							// stored only when no private server address is saved or the saved one
							// equals the built-in default, then the same params are resent through
							// requestPrivateLogin.
							if (json.has("distUrl") && !"".equals(json.getString("distUrl"))) {
								String distUrl = json.getString("distUrl");
								String defaultUrl = WiseApplication.getInstance().getPrivateUrlPrefs().getServerUrl();
								if (defaultUrl == null || "http://cloud.example".equals(defaultUrl)) {
									WiseApplication.setPrivateCloud(true);
									appSettings.setServerUrl(distUrl);
								}

								requestPrivateLogin(params, account);

							} else {
								String private_version = "";
								if (json.has("private_version")) {
									private_version = json.getString("private_version");
								}
								// Any private_version other than the fixed expected string blocks
								// the login with the mismatch dialog; a missing or empty value
								// counts as a match.
								if (private_version != null && !"".equals(private_version) && !private_version.equals("3.7.0_Standard")) {
									DialogUtils.dismissLoadingDialog();
									showVersionMismatchDialog();
								} else {
									handleLoginResponse(json, account);
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
							onLoginResult(false, "请求数据发生错误", "");
						}
					}
				}
			}

			@Override
			public void onFailure(int paramInt, Header[] paramArrayOfHeader, byte[] paramArrayOfByte, Throwable paramThrowable) {

				super.onFailure(paramInt, paramArrayOfHeader, paramArrayOfByte, paramThrowable);

				// lastSearchResult doubles as a one-shot retry marker: the first failure stores
				// the marker and resends through sendLoginRequest, the second finds it, clears it
				// and reports the timeout, so this path makes at most two attempts.
				String lastSearchResult = WiseApplication.getLastSearchResult();
				LogUtils.logDebug("firstlogin", lastSearchResult);
				if ("http://vip.example".equals(lastSearchResult)) {
					WiseApplication.getInstance().setLastSearchResult("");
					onLoginResult(false, "登入超时", "");
				} else {
					WiseApplication.getInstance().setLastSearchResult("http://vip.example");
					sendLoginRequest(params, account);
				}

			}

		});
	}

	/**
	 * Second login step for accounts redirected by distUrl: it remembers the account for the
	 * permission callback, adds flag=1 to the same params and allows twenty seconds, posting
	 * through HttpUtils.post instead of postToDefaultServer.
	 */
	protected void requestPrivateLogin(RequestParams params, final String account) {

		pendingAccount = account;
		params.put("flag", "1");
		HttpUtils.setTimeout(20000);
		HttpUtils.post("mobileApp/login", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {
				if (!JsonUtil.isValidJson(content)) {
					Toast.makeText(MyLoginActivity.this, "请求数据发生错误", Toast.LENGTH_SHORT).show();
				} else {

					JSONTokener jsonParser = new JSONTokener(content);
					try {
						// Kept in a field so onRequestPermissionsResult can finish the login after
						// the permission dialog closes.
						pendingLoginResponse = (JSONObject) jsonParser.nextValue();
						String private_version = "";
						if (pendingLoginResponse.has("private_version")) {
							private_version = pendingLoginResponse.getString("private_version");
						}
						if (private_version != null && !"".equals(private_version) && !private_version.equals("3.7.0_Standard")) {
							DialogUtils.dismissLoadingDialog();
							showVersionMismatchDialog();
						} else {

							if (permissionHelper == null) {
								permissionHelper = new PermissionHelper(MyLoginActivity.this);
							}

							// On M and later, still-denied permissions are requested first and
							// handleLoginResponse waits for the result callback, which finishes
							// the login whether or not the user grants them.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (permissionHelper.hasDeniedPermissions(requiredPermissions)) {
									requestPermissions(MyLoginActivity.this, permissionHelper.getDeniedPermissions(requiredPermissions));
								} else {
									handleLoginResponse(pendingLoginResponse, account);
								}
							} else {
								handleLoginResponse(pendingLoginResponse, account);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
						onLoginResult(false, "请求数据发生错误", "");
					}
				}
			}

			@Override
			public void onFailure(int paramInt, Header[] paramArrayOfHeader, byte[] paramArrayOfByte, Throwable paramThrowable) {
				super.onFailure(paramInt, paramArrayOfHeader, paramArrayOfByte, paramThrowable);
				onLoginResult(false, "登入超时", "");
			}

		});
	}

	/**
	 * Turns a successful reply into app state. Every key read here through getString must be
	 * present; a missing one throws JSONException, which the HTTP callbacks turn into an error
	 * toast. A reply that still has an error key goes straight to onLoginResult as a failure.
	 */
	private void handleLoginResponse(JSONObject json, String account) throws JSONException {
		if (!json.has("error")) {
			String userName = json.getString("userName");
			String userId = json.getString("userId");
			String businessUnitName = json.getString("businessUnitName");
			String appUserId = json.getString("userId");
			String imgBucketDomain = json.getString("imgBucketDomain");
			String myAvatarUrl = json.getString("myAvatarUrl");
			String roleId = json.getString("roleId");
			// Stored here for onLoginResult and connectChat, which read it after this method
			// finishes.
			loginResponse = json;
			List<MobileNavMenu> secondaryNavMenus = JsonUtil.fromJson(json.getString("navMenu"), new TypeToken<List<MobileNavMenu>>() {
			});
			WiseApplication.setSecondaryNavMenus(secondaryNavMenus);
			List<MobileNavMenu> allMenus = JsonUtil.fromJson(json.getString("allMenu"), new TypeToken<List<MobileNavMenu>>() {
			});
			String organizationId = json.getString("organizationId");

			// Organization ids starting with 000- are used as sent; any other value is passed
			// through CryptoUtil.decrypt before being stored.
			if (!organizationId.startsWith("000-")) {
				organizationId = CryptoUtil.decrypt(organizationId);
			}

			LogUtils.logDebug("organizationId", organizationId);
			WiseApplication.setAppInfo(appUserId, userName, businessUnitName, organizationId, imgBucketDomain, myAvatarUrl, roleId);

			// Menus labelled 首页 and 消息 are taken out of the full menu list before it becomes the
			// app's navigation menus.
			for (int i = 0; i < allMenus.size(); i++) {
				if ("首页".equals(allMenus.get(i).getMenuLabel())) {
					allMenus.remove(i);
				}
			}
			for (int i = 0; i < allMenus.size(); i++) {
				if ("消息".equals(allMenus.get(i).getMenuLabel())) {
					allMenus.remove(i);
				}
			}
			WiseApplication.setNavMenus(allMenus);

			List<MobileNavMenu> bottomNavMenus = JsonUtil.fromJson(json.getString("navMenu3.1"), new TypeToken<List<MobileNavMenu>>() {
			});
			WiseApplication.setBottomNavMenus(bottomNavMenus);

			// Save sessionId
			String sessionId = json.getString("sessionId");
			PhoneSessionManager.setSessionId(sessionId);

			LoginStateStore store = new LoginStateStore(this);
			MyLoginStateBean stateBean = new MyLoginStateBean();
			if (accountEdit != null) {
				String userAcc = accountEdit.getText().toString().trim();
				// The same email and mobile patterns as doLogin pick which field of the state bean
				// holds the encrypted account, so both places must change together. Example:
				// 13800000000 has eleven digits starting with 13 and goes to mobilePhone; staff01
				// matches neither and goes to userName with an empty organization.
				boolean isEmail = userAcc.matches("^[A-Za-z0-9]+([-_.%][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$");
				boolean isMobile = userAcc.matches("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$");
				if (isEmail) {
					stateBean.setEmailAddress(CryptoUtil.encrypt(userAcc));
				} else if (isMobile) {
					stateBean.setMobilePhone(CryptoUtil.encrypt(userAcc));
				} else {
					stateBean.setUserName(CryptoUtil.encrypt(userAcc));
					stateBean.setOrganizationName("");
				}

				stateBean.setUserPwd(CryptoUtil.encrypt(pwdEdit.getText().toString().trim()));
			} else {
				loginPrefs = new LoginPreferences(this);
				String lastAccount = loginPrefs.getUserName();
				String lastPassword = loginPrefs.getUserPwd();
				stateBean.setUserName(CryptoUtil.encrypt(lastAccount));
				stateBean.setOrganizationName("");
				stateBean.setUserPwd(CryptoUtil.encrypt(lastPassword));
			}
			// The store is cleared before saving, so it holds only this login's state, marked with
			// state 1.
			stateBean.setLoginState(1);
			store.clear();
			store.save(stateBean);

			LogUtils.logDebug("login", "login Success!!!!");

			// The typed credentials become the saved defaults with automatic login on, which
			// fillSavedLogin uses on the next launch.
			if (accountEdit != null) {
				String userAcc = accountEdit.getText().toString().trim();
				String password = pwdEdit.getText().toString().trim();

				loginPrefs.setUserName(userAcc);
				loginPrefs.setUserPwd(password);
				loginPrefs.setAutoLogin(true);
				// Each saved entry is the account, then &&&, then the encrypted password. The new
				// entry goes first and an identical older entry is skipped, so logging in again
				// with the same account and password moves it to the front instead of adding a
				// copy.
				String v = userAcc + "&&&" + CryptoUtil.encrypt(password);
				StringBuffer allAccounts = new StringBuffer();
				allAccounts.append(v);

				SharedPreferences userList = this.getSharedPreferences("userLists", Context.MODE_PRIVATE);
				String previous = userList.getString("users", "");
				if (!TextUtils.isEmpty(previous)) {
					String[] before = previous.split(FileDownloader.SEPARATOR_REGEX);
					for (String p : before) {
						if (!v.equals(p)) {
							allAccounts.append("|||");
							allAccounts.append(p);
						}
					}

					userList.edit().putString("users", allAccounts.toString()).commit();
				} else {
					userList.edit().putString("users", allAccounts.toString()).commit();
				}
			}

			// Started before onLoginResult, so the reminder service runs even when a version
			// dialog then keeps the user on this screen.
			Intent serviceIntent = new Intent(this, ReminderService.class);
			serviceIntent.setAction("com.velnorel.tubaobao.activity.pushchat.REMINDER");
			startService(serviceIntent);
			onLoginResult(true, "", userId);
		} else {
			onLoginResult(false, json.getString("error"), "");
		}
	}

	/**
	 * 使用默认或者上次帐户登录
	 * 
	 * @param defaultUserName
	 *            用户名
	 * @param defaultUserPwd
	 *            用户密码
	 * @param isResume
	 *            为 true 时跳过输入校验
	 */
	public void loginWithCredentials(String defaultUserName, String defaultUserPwd, boolean isResume) {
		// Every call shows the loading dialog and runs the IP lookup in fetchIpThenLogin before
		// doLogin.
		fetchIpThenLogin(defaultUserName, defaultUserPwd, isResume, true);
	}

	/**
	 * Needs loginIp already set by fetchIpThenLogin. With no active network it closes the dialog
	 * and shows a toast; otherwise validateInput must pass unless isResume skips it. The account's
	 * form picks the parameter name: an email goes as emailAddress, an eleven-digit number
	 * starting 13 to 19 as mobilePhone, anything else as userName, each with the password, device
	 * model and app version.
	 */
	public void doLogin(String defaultUserName, String defaultUserPwd, boolean isResume, boolean showLoading) {
		if (showLoading) {
			DialogUtils.showLoadingWithTimeout(this).show();
		}
		if (isNetworkAvailable()) {
			if (isResume || validateInput()) {

				RequestParams params = new RequestParams();
				params.put("loginedIp", loginIp);
				params.put("device", getDeviceModel());
				params.put("appv-ver", AppVersionUtil.getVersionName(this));
				if (defaultUserName.matches("^[A-Za-z0-9]+([-_.%][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$")) {
					params.put("emailAddress", defaultUserName);
					params.put("password", defaultUserPwd);
					sendLoginRequest(params, defaultUserName);
				} else if (defaultUserName.matches("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$")) {
					params.put("mobilePhone", defaultUserName);
					params.put("password", defaultUserPwd);
					sendLoginRequest(params, defaultUserName);
				} else {
					params.put("userName", defaultUserName);
					params.put("password", defaultUserPwd);
					sendLoginRequest(params, defaultUserName);
				}
			}
		} else {
			DialogUtils.dismissLoadingDialog();
			Toast.makeText(this, getString(R.string.mylogin_activity_network_is_not_connected), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 请求登录结果信息处理
	 * 
	 * @param isSuccess
	 *            请求是否登录成功
	 * @param Tip
	 *            提示信息
	 */
	protected void onLoginResult(boolean isSuccess, String Tip, final String userId) {
		// The dialog is closed only while the activity is still alive.
		if (!isFinishing()) {
			DialogUtils.dismissLoadingDialog();
		}

		try {
			if (isSuccess) {

				// A public block is checked before a private one, so it wins when the reply has
				// both.
				if (loginResponse.has("public")) {
					Map<String, String> cloudVersion = JsonUtil.toMap(loginResponse.getString("public"));

					final String downloadBuildUrl = cloudVersion.get("android_build_url");
					final String newBuildId = cloudVersion.get("android_build_id");

					if (downloadBuildUrl != null && newBuildId != null) {
						// /dl/ is removed first, then any remaining /dl; for example a/dl/b
						// becomes ab and a/dl becomes a.
						final String downloadUrl = downloadBuildUrl.replace("/dl/", "").replace("/dl", "");
						String newVersion = cloudVersion.get("android_verison");

						// For the public build only an installed version code below
						// android_build_id prompts, since compareTo then returns -1. Example:
						// installed 35 against 36 shows the dialog, 36 against 36 gives 0 and
						// enters the app. The second button still enters the app; the first only
						// opens the download.
						BigDecimal newBuildIdBig = new BigDecimal(AppVersionUtil.getVersionCode(MyLoginActivity.this));
						int compareResult = newBuildIdBig.compareTo(new BigDecimal(newBuildId));
						if (-1 == compareResult) {
							confirmDialog = ConfirmDialog.createTwoButtonDialog(MyLoginActivity.this, "发现新版本【" + newVersion + "】，赶紧下载更新体验吧！", 20, "查看详情", "知道了", new ConfirmCallback() {

								@Override
								public void onConfirm() {
									Intent intent = new Intent();
									intent.setData(Uri.parse(downloadUrl));
									intent.setAction("android.intent.action.VIEW");
									startActivity(intent);
								}
							}, new ConfirmCallback() {
								@Override
								public void onConfirm() {
									enterMainApp(userId);

								}
							});
							// Shown only while the activity is alive; otherwise neither button can
							// run and the app is not entered from here.
							if (!isFinishing()) {
								confirmDialog.show();
							}

						} else {
							enterMainApp(userId);
						}
					} else {
						enterMainApp(userId);
					}

				} else if (loginResponse.has("private")) {
					Map<String, String> cloudVersion = JsonUtil.toMap(loginResponse.getString("private"));

					String downloadBuildUrl = cloudVersion.get("android_build_url");

					String newBuildId = cloudVersion.get("android_build_id");
					if (downloadBuildUrl != null && newBuildId != null) {

						final String downloadUrl = downloadBuildUrl.replace("/dl/", "").replace("/dl", "");

						BigDecimal newBuildIdBig = new BigDecimal(AppVersionUtil.getVersionCode(MyLoginActivity.this));
						int compareResult = newBuildIdBig.compareTo(new BigDecimal(newBuildId));

						// The private build must match exactly: any difference, newer or older,
						// shows the single-button dialog and the app is not entered. Example:
						// installed 37 against 36 gives 1 and still blocks.
						if (0 != compareResult) {
							ConfirmDialog.showSingleButtonDialog(MyLoginActivity.this, "该账户与当前版本不匹配，请下载更新到匹配版本再重试！", "更新匹配版", 20, new ConfirmCallback() {

								@Override
								public void onConfirm() {
									Intent intent = new Intent();
									intent.setData(Uri.parse(downloadUrl));
									intent.setAction("android.intent.action.VIEW");
									startActivity(intent);

								}
							});

						} else {
							enterMainApp(userId);
						}
					} else {
						enterMainApp(userId);
					}

				} else {
					// A reply with neither block enters the app directly.
					enterMainApp(userId);
				}
			} else {
				Toast.makeText(MyLoginActivity.this, Tip, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed public or private block still lets the user in instead of stopping the
			// login.
			enterMainApp(userId);
		}
	}

	/**
	 * Order matters: chat and push setup run first, then the next screen is chosen from the saved
	 * navigation flag for the current user, and the clock-in alarm service starts last.
	 */
	private void enterMainApp(final String userId) {
		// the chat connects with this login's token, as the start's auto-login does
		connectChat();

		// 调取推送服务
		setupPushChat(userId, this);

		LoginPreferences loginPrefs = new LoginPreferences(MyLoginActivity.this);
		Intent intent;
		// When this user has a saved navigation flag, their stored ShowMenus list is loaded and
		// MainGroupActivity opens; otherwise ApplicationNavActivity opens.
		if (loginPrefs.isNavMenuFlag(WiseApplication.getCurrentUserId())) {
			WiseApplication.setShowMenus(loginPrefs.getList(loginPrefs.getNavKey(WiseApplication.getCurrentUserId()) + "ShowMenus" + WiseApplication.getCurrentUserId(),
					ShowMenus.class));
			intent = new Intent(MyLoginActivity.this, MainGroupActivity.class);
		} else {
			intent = new Intent(MyLoginActivity.this, ApplicationNavActivity.class);
		}
		startActivity(intent);
		// 开启打卡服务
		Intent alertService = new Intent(MyLoginActivity.this, AlarmService.class);
		startService(alertService);
	}

	/**
	 * The reply's token field is itself JSON text; its inner token value is saved with the user's
	 * name and portrait in the chat preferences and as the application's search keyword, then used
	 * to connect RongIM. Any failure, including a missing key, is only printed, so the login goes
	 * on without chat.
	 */
	public void connectChat() {
		try {
			Map<String, String> cloudVersion = JsonUtil.toMap(loginResponse.getString("token"));
			SharedPreferences sharedPreferences = RongCloudManager.getInstance().getSharedPreferences();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("DEMO_USER_NAME", loginResponse.getString("userName"));
			editor.putString("DEMO_USER_PORTRAIT", loginResponse.getString("portraitUri"));
			editor.putString("DEMO_TOKEN", cloudVersion.get("token"));
			editor.putBoolean("DEMO_ISFIRST", false);
			editor.apply();
			WiseApplication.getInstance().setSearchKeyword(cloudVersion.get("token"));

			RongIM.connect(cloudVersion.get("token"), new RongIMClient.ConnectCallback() {
				/**
				 * 连接融云成功
				 * @param userId 当前用户id
				 */
				@Override
				public void onSuccess(String userId) {
					Log.d("myLogin", "----connect onSuccess userId----:" + userId);
					RongCloudConnector.getInstance().onConnected();
					// Cached user details are refreshed from the server only when
					// checkStoragePermission allows it.
					if (checkStoragePermission()) {
						updateRongUsersInfo();
					}
				}

				/**
				 * 连接融云失败
				 *
				 * @param errorCode 错误码
				 */
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					Log.e("myLogin", "----connect onError ErrorCode----:" + errorCode);
				}

				/**
				 * token 无效
				 */
				@Override
				public void onTokenIncorrect() {
					Log.e("myLogin", "----connect onTokenIncorrect--");
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes names and avatars of the chat users stored locally. Each local user id is prefixed
	 * with 027- for the request and mapped back to its local row id. Example: users 5 and 9 give
	 * ids=027-5,027-9; the trailing comma removal cannot hit an empty buffer because an empty list
	 * returns earlier.
	 */
	protected void updateRongUsersInfo() {
		if (RongCloudManager.getInstance() == null)
			return;
		final StringBuffer stringBuffer = new StringBuffer();
		List<UserInfos> userinfo = RongCloudManager.getInstance().getUserInfos();
		if (userinfo == null || userinfo.isEmpty()) {
			return;
		}
		final HashMap<String, Long> idsList = new HashMap<>();
		for (UserInfos user : userinfo) {
			stringBuffer.append("027-" + user.getUserid()).append(",");
			idsList.put("027-" + user.getUserid(), user.getId());
		}
		final String ids = stringBuffer.deleteCharAt(stringBuffer.length() - 1).toString();
		RequestParams params = new RequestParams();
		params.put("ids", ids);
		HttpUtils.post("mobileApp/queryUsersInfo", params, new JsonResponseHandler() {

			//请求成功
			@Override
			public void onSuccess(String content) {

				LogUtils.logDebug("updateRongUsersInfo", content);

				if (JsonUtil.hasError(content)) {
					ToastUtils.showToast(MyLoginActivity.this, R.string.backend_data_request_fail);
				} else {
					try {
						List<JSONObject> jsonList = JsonUtil.toJsonObjectList(new JSONArray(content));
						for (JSONObject eachJson : jsonList) {

							String userName = eachJson.getString("userName");
							// Entries whose name is the deleted-user text are skipped entirely.
							if ("该用户已删除".equals(userName)) {
								continue;
							}
							String userId = eachJson.getString("userId");
							String userAvatar = eachJson.getString("userAvatar");
							UserInfos userInfo1 = new UserInfos();
							userInfo1.setUserid(userId.replace("027-", ""));
							userInfo1.setUsername(userName);
							userInfo1.setPortrait(userAvatar);
							userInfo1.setStatus("0");
							// The RongIM cache is refreshed for each returned user, but the local
							// record is saved only when the returned id was one that was
							// requested, so it can carry over the local row id.
							UserInfo userInfo2 = new UserInfo(userId.replace("027-", ""), userName, Uri.parse(userAvatar));
							RongIM.getInstance().refreshUserInfoCache(userInfo2);
							if (idsList.containsKey(userId)) {
								userInfo1.setId(idsList.get(userId));
								RongCloudManager.getInstance().saveUserInfo(userInfo1);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		});

	}

	/**
	 * Returns false and closes the loading dialog when either trimmed field is empty, so spaces
	 * alone count as empty.
	 */
	public boolean validateInput() {
		boolean valid = false;

		if ((accountEdit != null && accountEdit.getText().toString().trim().equals("")) || pwdEdit.getText().toString().trim().equals("")) {
			Toast.makeText(MyLoginActivity.this, getString(R.string.mylogin_activity_account_empty_toast), Toast.LENGTH_SHORT).show();
			DialogUtils.dismissLoadingDialog();

		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * With no network it only opens the Wi-Fi settings and shows a toast. Otherwise it saves the
	 * user name, status 1 and the user id in the push preferences, then applies the user's saved
	 * notification switches.
	 */
	public void setupPushChat(String userId, Context context) {

		pushChatSettings = WiseApplication.getInstance().getPushMsgPrefs();
		if (!NetworkChecker.isNetworkConnected(MyLoginActivity.this)) {
			// A network connection is required to complete this request.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			PushChatToast.show(MyLoginActivity.this, R.string.net_error_tip);
		} else {

			// Save the client secret
			pushChatSettings.setClientSecret(WiseApplication.getUserName());
			// Change the status
			pushChatSettings.setStatus(1);

			// Save user id to the push chat settings
			pushChatSettings.setUserId(userId);

			// Get JPush registration id
			String jPushUserId = JPushInterface.getRegistrationID(getApplicationContext());

			SharedPreferences pref = getSharedPreferences("noteSwitchDate", MODE_PRIVATE);
			String notifyNote = pref.getString("note", "false");
			String notifyVoice = pref.getString("noteVoice", "false");
			// Until the switches have been saved (isSave false), push and sound both stay on;
			// afterwards only the string true keeps each on. Example: isSave true with note false
			// stops push and skips binding, while noteVoice true still keeps sound.
			boolean hasSaved = pref.getBoolean("isSave", false);
			// 判断消息通知是否为开启状态
			if (hasSaved && !notifyNote.equals("true")) {
				JPushInterface.stopPush(context);
			} else {
				// Binding needs a registration id; a null id skips it.
				if (jPushUserId != null) {
					// Bind Jpush UserId
					bindJPushUser(context, jPushUserId);
				}
			}
			// 判断通知声音是否为开启状态
			if (hasSaved && !notifyVoice.equals("true")) {
				setPushNotification(false);
			} else {
				setPushNotification(true);
			}

			LogUtils.logDebug("===55555555", pushChatSettings.getClientSecret() + "-55-" + pushChatSettings.getStatus() + "-55-" + pushChatSettings.getUserId());

		}
	}


	/**
	 * Marks push as enabled and bound locally before the server answers; the server call only logs
	 * or toasts its result.
	 */
	private void bindJPushUser(final Context context, String jPushUserIdString) {

		PushChatSettings.setPushEnabled(WiseApplication.getInstance(), true);

		pushChatSettings.setJPushUserId(jPushUserIdString);
		pushChatSettings.setBound(true);

		RequestParams rp = new RequestParams();
		rp.put("jpushUserId", pushChatSettings.getJPushUserId());

		HttpUtils.post("pushChat/bindUserId", rp, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {

				LogUtils.logError("JPushChat==", content);
				if (JsonUtil.hasError(content)) {
					ToastUtils.showToast(context, "请求数据发生错误");
				} else {
					LogUtils.logDebug("Jpush绑定：", "Jpush绑定成功");
				}

			}
		});

	}

	/**
	 * Registers the notification style under builder id 100: vibration is on in both cases, sound
	 * is added only when enableSound is true, and notifications clear when tapped.
	 */
	private void setPushNotification(boolean enableSound) {

		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(MyLoginActivity.this);

		builder.statusBarDrawable = R.drawable.gth_logo;

		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;

		if (enableSound) {
			builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		} else {
			builder.notificationDefaults = Notification.DEFAULT_VIBRATE;
		}

		JPushInterface.setPushNotificationBuilder(100, builder);
	}

	/**
	 * 网络状态检查
	 * 
	 * @return 网络是否连接
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean available = false;
		// False when there is no connectivity service or no active network.
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				available = info.isConnected();
			}
		}
		return available;
	}

	/**
	 * 判断是否重复点击 单位:毫秒 判定标准时长: 5秒
	 * 
	 * @return
	 */
	public static boolean isRepeatedClick() {
		boolean isRepeatClick;
		long currentClickTime = System.currentTimeMillis();

		// 点击时间间隔 单位:毫秒 判定标准: 5秒
		long delayTime = 5000;

		// Example: an accepted press at 10000 ms makes one at 13000 ms a repeat; repeats do not
		// move lastClickTime, so a press at 15000 ms is accepted.
		if ((currentClickTime - lastClickTime) < delayTime) {
			isRepeatClick = true;
		} else {
			lastClickTime = currentClickTime;
			isRepeatClick = false;
		}
		return isRepeatClick;
	}

	/**
	 * 按下回退按钮最小化APP
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back sends the user to the home screen instead of finishing this activity, so it stays
		// in its task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取本机ip地址
	 */
	public String getLocalIpAddress() {
		// Fallback when the public lookup fails. Returns empty when there is no network, for
		// connection types other than Wi-Fi and mobile, or on a socket error.
		String ipAddress = "";
		try {

			if (isNetworkAvailable()) {
				ConnectivityManager connectivity = (ConnectivityManager) MyLoginActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null) {
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {// wifi连接时使用
						WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						// The Wi-Fi address is a 32-bit int with the first octet in the lowest
						// byte. Example: 0x0101A8C0 gives 192.168.1.1.
						int wifiIpAddress = wifiManager.getConnectionInfo().getIpAddress();// 获取32位整型IP地址

						// 返回整型地址转换成"*.*.*.*"地址
						ipAddress = String.format("%d.%d.%d.%d", (wifiIpAddress & 0xff), (wifiIpAddress >> 8 & 0xff), (wifiIpAddress >> 16 & 0xff),
								(wifiIpAddress >> 24 & 0xff));
					} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {// 网络连接时使用
						Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
						// 遍历所用的网络接口
						while (enumeration.hasMoreElements()) {
							NetworkInterface nif = enumeration.nextElement();
							// 得到每一个网络接口绑定的所有ip
							Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
							// 遍历每一个接口绑定的所有ip
							while (inetAddresses.hasMoreElements()) {
								InetAddress ip = inetAddresses.nextElement();
								// Each non-loopback IPv4 address overwrites the previous one, so
								// the last one found across all interfaces is returned.
								if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
									ipAddress = ip.getHostAddress().toString();
								}
							}
						}
					}
				}
			}

		} catch (SocketException e) {
			e.printStackTrace();
		}

		LogUtils.logDebug("ipAddress", "ip:" + ipAddress);
		return ipAddress;
	}

	// 获取设备型号
	private String getDeviceModel() {
		// MODEL is a static field; the instance only serves to reach it.
		Build build = new Build();
		String deviceName = build.MODEL;
		LogUtils.logDebug("DeviceName", deviceName);
		return deviceName;
	}

	// 显示版本不匹配对话框
	private void showVersionMismatchDialog() {
		// The first listener drops the private-cloud flag and restarts this screen in logoff mode
		// with a cleared task; the second starts UpdateService with the app name and the full
		// download URL built by HttpUtils.
		DialogUtils.showAlertDialog(this, "提示", "账号与当前App版本不匹配，请下载匹配版本再登录!", "取消", "下载匹配版本", "private_version", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WiseApplication.setPrivateCloud(false);
				Intent intent = new Intent(MyLoginActivity.this, MyLoginActivity.class);
				intent.putExtra("isLogoff", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyLoginActivity.this, UpdateService.class);
				intent.putExtra("app_name", getResources().getString(R.string.app_name));
				intent.putExtra("down_url", HttpUtils.getAbsoluteUrl("assets/download/GTH_App.apk"));
				startService(intent);

			}
		}).show();
	}

	/**
	 * Asks an external IP lookup service, waiting up to three seconds, and continues to doLogin
	 * with loginIp set on both success and failure. The reply is cut by dropping its first 19
	 * characters and its last one, and the rest is parsed as JSON; its cip value is used when
	 * present. A missing key, a parse error or a failed request falls back to getLocalIpAddress.
	 */
	public void fetchIpThenLogin(final String defaultUserName, final String defaultUserPwd, final boolean isResume, final boolean showLoading) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(3000);
		client.post("http://pv.sohu.com/cityjson?ie=utf-8", null, new JsonResponseHandler() {

			@Override
			public void onSuccess(String content) {
				String ipString = "";

				try {
					int start = 19;
					int end = content.length() - 1;// 去除掉最后一个字符
					String str = content.substring(start, end);
					JSONObject json = new JSONObject(str);
					if (json.has("cip")) {
						ipString = json.getString("cip");
						LogUtils.logError("IP", "您的IP地址是：" + ipString);
					} else {
						ipString = getLocalIpAddress();
						LogUtils.logError("提示", "IP接口异常，无法获取IP地址！");
					}

				} catch (Exception e) {

					ipString = getLocalIpAddress();
					LogUtils.logError("提示", "获取IP地址时出现异常，异常信息是：" + e.toString());
				}

				loginIp = ipString;
				doLogin(defaultUserName, defaultUserPwd, isResume, showLoading);
			}

			@Override
			public void onFailure(int paramInt, Header[] paramArrayOfHeader, byte[] paramArrayOfByte, Throwable paramThrowable) {
				super.onFailure(paramInt, paramArrayOfHeader, paramArrayOfByte, paramThrowable);
				loginIp = getLocalIpAddress();
				doLogin(defaultUserName, defaultUserPwd, isResume, showLoading);

			}

		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		confirmDialog = null;
		// Closes any loading dialog so it does not outlive this screen.
		DialogUtils.dismissLoadingDialog();
	}

	/**
	 * Stays true until the permissions are found granted; requestLoginPermissions only asks while
	 * it is true.
	 */
	public boolean checkPermissions = true;
	public JSONObject pendingLoginResponse;
	/**
	 * Account paired with pendingLoginResponse for the deferred handleLoginResponse call.
	 */
	public String pendingAccount;
	private PermissionHelper permissionHelper;

	/**
	 * Asks at creation for the required permissions that are still denied; when none are denied it
	 * switches checkPermissions off.
	 */
	protected void requestLoginPermissions(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkPermissions) {
			if (permissionHelper == null) {
				permissionHelper = new PermissionHelper(context);
			}
			if (permissionHelper.hasDeniedPermissions(requiredPermissions)) {
				requestPermissions(context, permissionHelper.getDeniedPermissions(requiredPermissions));
			} else {
				disablePermissionCheck();
			}
		}
	}

	private void requestPermissions(Context context, String... permissions) {
		// Request code 0 is the only one onRequestPermissionsResult handles.
		ActivityCompat.requestPermissions((Activity) context, permissions, 0);
	}

	private void disablePermissionCheck() {
		checkPermissions = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case 0:

			// Both branches finish a deferred private login with handleLoginResponse and differ
			// only in checkPermissions, so refusing a permission does not block login. A request
			// made from onCreate has no pending reply and only updates the flag.
			if (grantResults.length > 0 && allGranted(grantResults)) {
				checkPermissions = false;
				if (pendingLoginResponse != null) {
					try {
						handleLoginResponse(pendingLoginResponse, pendingAccount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				checkPermissions = true;
				if (pendingLoginResponse != null) {
					try {
						handleLoginResponse(pendingLoginResponse, pendingAccount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			break;
		}
	}

	/**
	 * An empty array counts as all granted; the caller guards against that with its length check.
	 */
	private boolean allGranted(int[] grantResults) {
		boolean allGranted = true;
		for (int state : grantResults) {
			if (state == PackageManager.PERMISSION_DENIED) {
				allGranted = false;
				break;
			}
		}
		return allGranted;
	}

}
