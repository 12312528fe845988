/*
 * Signs a user in from a token and server address passed in the launching intent, then routes them
 * into the app. onCreate hands both values to signIn, which posts the token to the server's
 * signLogin endpoint. handleLoginResponse stores the returned user data, menus and phone session
 * in WiseApplication and keeps the whole reply in userInfo. showLoginResult then checks the app
 * version against the reply's public or private block and either prompts for an update or calls
 * enterApp. enterApp connects chat, registers push, opens the record named by nextQuery or the
 * main page, starts the alarm service and finishes this activity.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.dialog.common.listener.ConfirmCallback;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.ExchangeMsgActivity;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactHomePageActivity;
import com.velnorel.tubaobao.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.crm.phone.PhoneSessionManager;
import com.velnorel.tubaobao.activity.crm.signin.AlarmService;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatPrefs;
import com.velnorel.tubaobao.activity.pushchat.core.util.NetworkChecker;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatSettings;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatToast;
import com.velnorel.tubaobao.activity.rongcloud.RongCloudConnector;
import com.velnorel.tubaobao.activity.rongcloud.RongCloudManager;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.model.navigationmenu.ShowMenus;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.AppVersionUtil;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.CryptoUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpenAppJumpActivity extends BaseActivity{
	private TextView jumpDataView;
	/**
	 * Full signLogin reply, set only by handleLoginResponse on success; showLoginResult and
	 * connectChat read it afterwards, so they must not run before a successful login.
	 */
	private JSONObject userInfo;
	/**
	 * Optional deep-link target in the form name.id; when non-empty, enterApp opens that record
	 * instead of the main page.
	 */
	private String nextQuery;
	/** 收到更新通知 */
	private ConfirmDialog updateDialog = null;
	/**
	 * Assigned in initPush and used by bindJPushUser, which initPush calls only after the
	 * assignment.
	 */
	private PushChatPrefs pushSession;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_app_jump_activity);
		jumpDataView = (TextView) findViewById(R.id.show_jump_data_tv);
		Intent getTokenIntent = getIntent();
		String token = getTokenIntent.getStringExtra("token");//获取token
		String serverUrl = getTokenIntent.getStringExtra("serverUrl");
		nextQuery = getTokenIntent.getStringExtra("nextQuery");
		// Sign-in starts only when both extras are present and non-empty; otherwise the activity
		// just shows its layout and does nothing more. The server URL is saved and private-cloud
		// mode set before the request.
		if (token != null && serverUrl != null && !"".equals(token) && !"".equals(serverUrl)){
			WiseApplication.setPrivateCloud(true);
			WiseApplication.getInstance().getNewServerUrlPrefs().setServerUrl(serverUrl);
			signIn(token,serverUrl);
		}
		
	}
	/**
	 * 根据token利用signLogin登录
	 * 
	 * @param token
	 * @param serverUrl
	 */
	private void signIn(String token,String serverUrl) {
		String url = "";
		if (serverUrl.startsWith("http")) {
			if (serverUrl.endsWith("/")) {
				url = serverUrl + "mobileApp/signLogin";
			} else {
				url = serverUrl + "/mobileApp/signLogin";
			}
		} else {
			url = serverUrl;
		}
		String signLoginURL = url;
		RequestParams requestParams = new RequestParams();
		requestParams.put("token", token);
		HttpUtils.setTimeout(20000);
		// 调用signLogin利用Token登陆服务器
		HttpUtils.request(signLoginURL, requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				// 返回内容含会话ID，不写入日志
				LogUtils.logError("AsyncHttpClient", "signLogin response received");
				// 检测返回的数据是否有误，如果有误提示错误信息，否则继续解析
				if (JsonUtil.isJson(result)) {
					if (JsonUtil.hasError(result)) {
						jumpDataView.setText(JsonUtil.getErrorMessage(result));
					} else {
						JSONTokener jsonParser = new JSONTokener(result);
						try {
							// 此时返回的整个数据是一个JSONObject
							JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
							handleLoginResponse(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
							showLoginResult(false, "请求数据发生错误", "");
						}
					}
				}else{
					jumpDataView.setText("登录失败，无法进入应用程序！");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				// Any failure reported by the handler, not only a timeout, is shown with the
				// timeout message.
				showLoginResult(false, "登入超时", "");
			}
		});
	}
	/**
	 * Reads each required field with getString, so one absent key aborts the login with a
	 * JSONException and nothing after that read is stored. On success it fills WiseApplication's
	 * user info and three menu lists, saves the phone session ID, starts the reminder service and
	 * then hands off to showLoginResult.
	 */
	private void handleLoginResponse(JSONObject jsonObject) throws JSONException {
		// 服务器返回
		if (!jsonObject.has("error")) {
			// 获取需要的数据在客户端使用
			String userName = jsonObject.getString("userName");
			String userId = jsonObject.getString("userId");
			String userBu = jsonObject.getString("businessUnitName");
			String imgBucketDomain = jsonObject.getString("imgBucketDomain");
			String myAvatarUrl = jsonObject.getString("myAvatarUrl");
			// 保存用户的角色ID
			String roleId = jsonObject.getString("roleId");

			userInfo = jsonObject;
			// 获取二级导航设置的字符串
			String navMenuStrList = jsonObject.getString("navMenu");
			List<MobileNavMenu> secondaryNavMenuList = JsonUtil.fromJson(navMenuStrList,
					new TypeToken<List<MobileNavMenu>>() {
					});
			WiseApplication.setSecondaryNavMenus(secondaryNavMenuList);

			String allNavMenuStrList = jsonObject.getString("allMenu");
			List<MobileNavMenu> allNavMenuList = JsonUtil.fromJson(allNavMenuStrList,
					new TypeToken<List<MobileNavMenu>>() {
					});
			String organizationId = jsonObject.getString("organizationId");
			//解密organizationId
			organizationId = CryptoUtil.decrypt(organizationId);
			LogUtils.logDebug("organizationId",organizationId);
			WiseApplication.setAppInfo(userId, userName, userBu, organizationId,imgBucketDomain,myAvatarUrl,roleId);
			// This pass removes entries labelled 首页 and the next pass removes entries labelled 消息,
			// both before the list is stored with setNavMenus.
			for (int i = 0; i < allNavMenuList.size(); i++) {
				// 隐藏首页
				if ("首页".equals(allNavMenuList.get(i).getMenuLabel())) {
					allNavMenuList.remove(i);
				}
			}
			for (int i = 0; i < allNavMenuList.size(); i++) {
				// 隐藏消息
				if ("消息".equals(allNavMenuList.get(i).getMenuLabel())) {
					allNavMenuList.remove(i);
				}
			}

			WiseApplication.setNavMenus(allNavMenuList);
			// The bottom bar has its own list under the key navMenu3.1, separate from navMenu and
			// allMenu.
			List<MobileNavMenu> bottomNavMenuList = JsonUtil.fromJson(jsonObject.getString("navMenu3.1"),
					new TypeToken<List<MobileNavMenu>>() {
					});
			WiseApplication.setBottomNavMenus(bottomNavMenuList);

			// 获取电话服务器的会话ID
			PhoneSessionManager.setSessionId(jsonObject.getString("sessionId"));
			
			// 开始后台提醒服务
			Intent intent = new Intent(this, ReminderService.class);
			intent.setAction("com.velnorel.tubaobao.activity.pushchat.REMINDER");
			startService(intent);
			showLoginResult(true, "", userId);
		} else {
			showLoginResult(false, jsonObject.getString("error"), "");
		}
	}
	/**
	 * Closes the loading dialog unless the activity is finishing, then on success gates entry on
	 * the app version. A public block prompts only when the local version code is lower, and the
	 * user may still continue; a private block requires an exact match and its dialog offers no
	 * way in. With neither block the user goes straight in; on failure only a toast with errorMsg
	 * is shown.
	 */
	protected void showLoginResult(boolean success, String errorMsg, String userId) {
		if (!isFinishing()) {
			DialogUtils.dismissLoadingDialog();
		}
		try {
			if (success) {
				//公有服务器检测版本更新
				if (userInfo.has("public")) {
					Map<String, String> versionMap = JsonUtil.toMap(userInfo.getString("public"));
					// 检测是否存在新版本
					final String serverVersion = versionMap.get("android_verison");
					// Removes every "/dl/" and then any remaining "/dl" from the download URL; for
					// example a value ending in "/dl" loses that suffix before it is opened.
					final String buildUrl = versionMap.get("android_build_url").replace("/dl/", "").replace("/dl", "");
					String serverVersionId = versionMap.get("android_build_id");
					// Version codes are compared as BigDecimal: with local 12 and server 13,
					// compareTo returns -1 and the dialog appears, while a local 13 or higher
					// enters directly.
					BigDecimal nativeBigDecimalVersionId = new BigDecimal(AppVersionUtil.getVersionCode(this));
					BigDecimal serverBigDecimalVersionId = new BigDecimal(serverVersionId);
					// 本地版本低于服务器版本时提示更新，否则直接进入
					if (nativeBigDecimalVersionId.compareTo(serverBigDecimalVersionId) == -1) {
						// The first button only opens the download page through ACTION_VIEW and
						// leaves this screen as it is; the second button continues into the app.
						updateDialog = ConfirmDialog.createTwoButtonDialog(OpenAppJumpActivity.this,
								"发现新版本【" + serverVersion + "】，赶紧下载更新体验吧！", 20, "查看详情", "知道了",
								new ConfirmCallback() {
									@Override
									public void onConfirm() {
										Intent intent = new Intent();        
							            intent.setData(Uri.parse(buildUrl));//url为你要链接的地址
							            intent.setAction(Intent.ACTION_VIEW);
							            startActivity(intent);
									}
								}, new ConfirmCallback() {
									@Override
									public void onConfirm() {
										enterApp(userId);
									}
								});
						// If the activity is already finishing, the dialog is not shown and
						// enterApp is not reached from this branch.
						if (!isFinishing()) {
							updateDialog.show();
						}
					}else {
						enterApp(userId);
					}
				}
				//企业云检测版本是否匹配
				else if (userInfo.has("private")) {
					Map<String, String> versionMap = JsonUtil.toMap(userInfo.getString("private"));
					final String buildUrl = versionMap.get("android_build_url").replace("/dl/", "").replace("/dl", "");
					String serverVersionId = versionMap.get("android_build_id");
					BigDecimal nativeBigDecimalVersionId = new BigDecimal(AppVersionUtil.getVersionCode(OpenAppJumpActivity.this));
					BigDecimal serverBigDecimalVersionId = new BigDecimal(serverVersionId);
					// 本地版本与服务器版本不一致时提示更新到匹配版本
					if (nativeBigDecimalVersionId.compareTo(serverBigDecimalVersionId) != 0) {
						ConfirmDialog.showSingleButtonDialog(OpenAppJumpActivity.this, "该账户与当前版本不匹配，请下载更新到匹配版本再重试！", "更新匹配版", 20, new ConfirmCallback() {
							@Override
							public void onConfirm() {
								Intent intent = new Intent();        
					            intent.setData(Uri.parse(buildUrl));//url为你要链接的地址
					            intent.setAction(Intent.ACTION_VIEW);
					            startActivity(intent);
							}
						});
					}else {
						enterApp(userId);
					}
				}
				else {
					enterApp(userId);
				}
			} else {
				Toast.makeText(OpenAppJumpActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			enterApp(userId);
		}
	}
	/**
	 * Steps run in a fixed order: chat connection, push setup, navigation, alarm service, then
	 * finish. finish closes this screen on both the record path and the main page path.
	 */
	private void enterApp(String userId){
		// 以登录返回的 token 连接融云，同另外两处登录
		connectChat();
		// 开启后台注册推送服务
		initPush(userId, OpenAppJumpActivity.this);
		// 跳转到主界面
		Intent mainPageIntent = null;
		LoginPreferences loginPreferences = new LoginPreferences(this);
		if (!StringUtils.isEmpty(nextQuery)) {
			// A nextQuery such as A.B splits on the dot into entity name A and record ID B.
			String[] infos = nextQuery.split("\\.");
			String entityName = infos[0];
			String entityId = infos[1];
			openRecord(entityName, entityId);
		} else {
			// If the current user has the nav-menu flag set, the saved ShowMenus list is restored
			// from the key navKey + "ShowMenus" + userId and the main group screen opens;
			// otherwise the application navigation screen opens.
			if (loginPreferences.isNavMenuFlag(WiseApplication.getCurrentUserId())) {
				String key = loginPreferences.getNavKey(WiseApplication.getCurrentUserId()) + "ShowMenus" + WiseApplication.getCurrentUserId();
				List<ShowMenus> arraylistShowmenu = loginPreferences.getList(key, ShowMenus.class);
				WiseApplication.setShowMenus(arraylistShowmenu);
				mainPageIntent = new Intent(this, MainGroupActivity.class);
			} else {
				mainPageIntent = new Intent(this, ApplicationNavActivity.class);
			}
			
			// NEW_TASK is added only on the main page path; the record path starts its screen
			// without it.
			mainPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainPageIntent);
		}
		// 后台自动提示迟到未签到
		Intent alarmServiceIntent = new Intent(this, AlarmService.class);
		startService(alarmServiceIntent);
		//关闭当前的登录页面
		finish();
	}
	/**
	 * 存下融云所用的用户名、头像和 token，再连接融云；连接成功后由 RongCloudConnector 设好当前用户和聊天插件
	 */
	private void connectChat() {
		// The chat token sits in a nested JSON string: userInfo's token field is parsed to a map
		// and its own token entry is used. A JSONException here skips both the preference write
		// and the connection.
		try {
			String token = JsonUtil.toMap(userInfo.getString("token")).get("token");
			SharedPreferences.Editor editor = RongCloudManager.getInstance().getSharedPreferences().edit();
			editor.putString("DEMO_USER_NAME", userInfo.getString("userName"));
			editor.putString("DEMO_USER_PORTRAIT", userInfo.getString("portraitUri"));
			editor.putString("DEMO_TOKEN", token);
			editor.putBoolean("DEMO_ISFIRST", false);
			editor.apply();
			// enterApp does not wait for this callback, so login continues whatever the outcome;
			// errors and a rejected token are only logged.
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String rongUserId) {
					RongCloudConnector.getInstance().onConnected();
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					LogUtils.logError("openAppJump", "connect onError: " + errorCode);
				}

				@Override
				public void onTokenIncorrect() {
					LogUtils.logError("openAppJump", "connect onTokenIncorrect");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void openRecord(String entityName, String entityId) {
		
		// Only IDs of exactly 40 characters are opened; any other length shows a not-found toast
		// and opens nothing. The first four characters, dash included, choose the screen and the
		// extra key the ID is sent under. An unknown prefix falls back to the generic home page,
		// the only branch that also passes entityName.
		if(entityId.length()!=40){
			Toast.makeText(this, "该记录不存在或已删除",Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		if ("004-".equals(entityId.substring(0, 4))) {
			intent.setClass(this, EventViewGraphActivity.class);
			intent.putExtra("activityId", entityId);
			intent.putExtra("eventMsgParam", "eventMsgParam");
		}else if ("011-".equals(entityId.substring(0, 4))) {
			intent.setClass(this, ApprovalDetailActivity.class);
			intent.putExtra("approvalId", entityId);
			intent.putExtra("approvalParam", "approvalNOCommentParam");
		}else if ("014-".equals(entityId.substring(0, 4))) {
			intent.setClass(this, FreshDetailActivity.class);
			intent.putExtra("activityId", entityId);
			intent.putExtra("eventMsgParam", "eventMsgParam");	
		}else if ("002-".equals(entityId.substring(0, 4))) {
			intent.setClass(this, AccountHomePageActivity.class);
			intent.putExtra("accountId", entityId);
		}else if ("003-".equals(entityId.substring(0, 4))) {
			intent.setClass(this, ContactHomePageActivity.class);
			intent.putExtra("contactId", entityId);
		}else if ("225-".equals(entityId.substring(0, 4))) {
			intent.setClass(this, ExchangeMsgActivity.class);
			intent.putExtra("exchangeId", entityId);
		}else {	
			intent.setClass(this, GenericHomePageActivity.class);
			intent.putExtra("entityId", entityId);
			intent.putExtra("entityName", entityName);
		}
		startActivity(intent);
	}
	
	/**
	 * When offline, opens Wi-Fi settings and shows a tip, skipping all push setup. Online, it
	 * records the user on the push session, then reads the noteSwitchDate preferences. Until
	 * isSave is true, the app binds to JPush and uses sound. Once isSave is true, note and
	 * noteVoice must each equal "true" to keep binding and sound; otherwise push is stopped or set
	 * to vibrate only.
	 */
	public void initPush(String userId,Context context) {
		pushSession = WiseApplication.getInstance().getPushMsgPrefs();
		if (!NetworkChecker.isNetworkConnected(OpenAppJumpActivity.this)) {
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			PushChatToast.show(this, R.string.net_error_tip);
		}else {
			pushSession.setClientSecret(WiseApplication.getUserName());
			pushSession.setStatus(1);
			pushSession.setUserId(userId);
			// 获取JPush的注册Id
			String registrationID = JPushInterface.getRegistrationID(getApplicationContext());
			// 根据注册通知状态，调节后台开启停用该APP的通知
			SharedPreferences preferences = getSharedPreferences("noteSwitchDate", android.content.Context.MODE_PRIVATE);
			if (preferences.getBoolean("isSave", false)) {
				if (!preferences.getString("note", "false").equals("true")) {
					JPushInterface.stopPush(context);//这个必须context
				} else {
					// Binding is skipped when JPush returns no registration ID.
					if (registrationID != null) {
						bindJPushUser(context, registrationID);
					}
				}
			} else {
				if (registrationID != null) {
					bindJPushUser(context, registrationID);
				}
			}

			// 根据声音提醒状态，调节后台开启停用该APP的声音提醒
			if (preferences.getBoolean("isSave", false)) {
				if (!preferences.getString("noteVoice", "false").equals("true")) {
					setPushNotification(false);
				} else {
					setPushNotification(true);
				}
			} else {
				setPushNotification(true);
			}
			LogUtils.logDebug("===55555555", pushSession.getClientSecret() + "-55-" + pushSession.getUserId() + "-55-" + pushSession.getStatus());
		}		
	}
	
	/**
	 * Push is marked enabled and the session bound before the server replies; an error reply only
	 * shows a toast and leaves that local state as set.
	 */
	private void bindJPushUser(Context context, String registrationID) {
		PushChatSettings.setPushEnabled(WiseApplication.getInstance(), true);
		pushSession.setJPushUserId(registrationID);//这段Id是JPush的id
		pushSession.setBound(true);
		RequestParams params = new RequestParams();
		params.put("jpushUserId", pushSession.getJPushUserId());
		HttpUtils.request("pushChat/bindUserId", params,
				new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.logError("JPushChat==", content);
				if (JsonUtil.hasError(content)) {// 系统级报错：弹出Toast
					ToastUtils.showToast(context, "请求数据发生错误");
					return;
				} else {// 绑定成功
					LogUtils.logDebug("Jpush绑定：", "Jpush绑定成功");
				}
			}
		});
	}
	
	/**
	 * 设置推送通知的提醒方式，true时声音与震动，false时仅震动
	 */
	private void setPushNotification(boolean CustomDefault) {

		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
		builder.statusBarDrawable = R.drawable.gth_logo;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		if (CustomDefault) {// 声音与震动
			builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		} else {// 仅震动
			builder.notificationDefaults = Notification.DEFAULT_VIBRATE;
		}
		// Both modes register under the same builder ID 100, so this call sets the notification
		// style used for that ID.
		JPushInterface.setPushNotificationBuilder(100, builder);

	}

}
