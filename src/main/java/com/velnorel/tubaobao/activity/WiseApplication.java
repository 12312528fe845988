/*
 * Process-wide state for the app. onCreate starts the map, pinyin, push and Rong Cloud libraries,
 * and limits the Rong setup to the main process and the "io.rong.push" process. Static fields hold
 * the logged-in user's session data, menus and flags, which other screens set after login and read
 * later. A lifecycle callback counts started activities to tell foreground from background. When a
 * return to the foreground comes at least 30 seconds after the last activity stopped, it opens
 * gesture verification if that preference is on. activityStack tracks the activities registered
 * through addActivity, so finishAllActivities, exitApp and restartApp can close them together.
 */
package com.velnorel.tubaobao.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.velnorel.tubaobao.activity.pushchat.core.util.PushChatPrefs;
import com.velnorel.tubaobao.activity.rongcloud.RongCloudConnector;
import com.velnorel.tubaobao.activity.rongcloud.RongCloudManager;
import com.velnorel.tubaobao.activity.rongcloud.message.GoldAwardMessage;
import com.velnorel.tubaobao.activity.rongcloud.message.GoldAwardProvider;
import com.velnorel.tubaobao.activity.rongcloud.message.TaskAndApprovalMessage;
import com.velnorel.tubaobao.activity.rongcloud.message.TaskAndApprovalMessageProvider;
import com.velnorel.tubaobao.activity.rongcloud.message.WorkReportMessage;
import com.velnorel.tubaobao.activity.rongcloud.message.WorkReportMessageProvider;
import com.velnorel.tubaobao.activity.rongcloud.message.file.FileMessageTemplate;
import com.velnorel.tubaobao.activity.rongcloud.message.file.NewFileMessage;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.model.MobilePanelMenu;
import com.velnorel.tubaobao.model.navigationmenu.ShowMenus;
import com.velnorel.tubaobao.setting.GestureVerifyActivity;
import com.velnorel.tubaobao.utils.PinyinHelper;
import com.velnorel.tubaobao.utils.PushManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.ipc.RongExceptionHandler;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WiseApplication extends MultiDexApplication {
	
	/**
	 * Filled only through addActivity and emptied only when an activity is destroyed. A LinkedList
	 * allows the same activity to be added twice; the destroy callback removes every copy.
	 */
	private List<Activity> activityStack = new LinkedList<Activity>();

	private Map<String, Integer> tabBadgeCounts = new HashMap<String, Integer>();
	
	private boolean firstRun = true;
	private Activity currentActivity = null;
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	/**
	 * 退出app时的时间,可能有的activity已经退出了,有的还在里边,必须要记录
	 */
	private long lastBackgroundTime = -2;
	/**
	 * activity的计数器,可以用来区分后台和前台
	 */
	private int activityCount = 0;

	/**
	 * 记录打开的页面
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		// Callers must register each activity themselves; finishing an activity does not drop it
		// from the list until onActivityDestroyed fires.
		activityStack.add(activity);
	}

	/**
	 * 关闭所有的页面
	 */
	public void finishAllActivities() {
		// finish() only requests closing, so entries stay in the list until each activity's
		// destroy callback removes them.
		for (Activity activity : activityStack) {
			if (activity != null) {
				activity.finish();
			}
			
		}
	}

	/**
	 * 一个关闭应用程序的方法，关闭页面后，再杀掉进程
	 */
	public void exitApp() {
		for (Activity activity : activityStack) {
			if (activity != null) {
				activity.finish();
			}
		}
		// Kills this process right after the finish requests, without waiting for the activities
		// to be destroyed.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private String jpushToken;

	private String rongToken;

	public String getJpushToken() {
		return jpushToken;
	}

	public void setJpushToken(String jpushToken) {
		this.jpushToken = jpushToken;
	}

	public String getRongToken() {
		return rongToken;
	}

	public void setRongToken(String rongToken) {
		this.rongToken = rongToken;
	}

	/**
	 * Singleton instance of the application.
	 */
	private static WiseApplication instance = null;

	/**
	 * Returns null until onCreate has run and assigned the instance.
	 */
	public static WiseApplication getInstance() {
		return instance;
	}

	/**
	 * Base server address used by getServerUrl when no stored address replaces it.
	 */
	public static String defaultServerUrl = "https://crm.example";

	private static String currentUserId = null;
	private static String userName = null;
	private static String businessUnitName = null;
	private static String organizationId = null;
	private static String imgBucketDomain = null;
	private static String pushAlias = null;
	private static String userRegion = null;
	private static String myAvatarUrl = null;
	private static String roleId = null;
	/**
	 * 本地的版本号默认是1.0
	 */
	private static String appVersionCode = "1.0";
	private static String platformType = "1";
	private static String apiVersion = "1";
	private static String minAppVersion = "1.0";
	private static String tokenExpire = null;
	private static String regionCode = null;

	private static boolean versionMatched = false;

	private static boolean privateCloud = false;

	/**
	 * 管理消息的红点
	 */
	private static String messageTag = "0"; // 全局变量
	/**
	 * Page size that other screens can read and change directly, because the field is public and
	 * mutable.
	 */
	public static int pageSize = 20;
	private static String searchKeyword = "";
	
	private static String loginAccount;
	
	private static String loginPassword;
	private static String lastSearchResult = "";
	private static List<MobileNavMenu> navMenus;
	private static List<MobileNavMenu> secondaryNavMenus;
	private static List<MobileNavMenu> bottomNavMenus;
	private static List<MobilePanelMenu> panelMenus;
	private static List<ShowMenus> showMenus;
	private static String userAccount;

	public static List<MobileNavMenu> getBottomNavMenus() {
		return bottomNavMenus;
	}

	public static void setBottomNavMenus(List<MobileNavMenu> bottomNavMenus) {
		WiseApplication.bottomNavMenus = bottomNavMenus;
	}
	public static List<ShowMenus> getShowMenus() {
		return showMenus;
	}
	public static void setShowMenus(List<ShowMenus> showMenus) {
		WiseApplication.showMenus = showMenus;
	}

	private static boolean hasNewMessage = false;
	private static boolean hasNewTask = false;
	private static boolean hasNewApproval = false;
	private static boolean pendingNotify = false;

	// common services
	private PushChatPrefs pushMsgPrefs;
	private PushChatPrefs privateUrlPrefs;
	
	private PushChatPrefs newServerUrlPrefs;
	
	private MediaPlayer notificationSound;
	private NotificationManager notificationManager;

	private RongIM.LocationProvider.LocationCallback locationCallback;
	public RongIM.LocationProvider.LocationCallback getLocationCallback() { 
		return locationCallback;
	}
	public void setLocationCallback(RongIM.LocationProvider.LocationCallback rongCloudLoginInfoProvider) {
		locationCallback = rongCloudLoginInfoProvider;
	}

  public void setSearchKeyword(String keyword) {
		searchKeyword = keyword;
	}
  
  /**
	 * 记住用户名密码
	 * 
	 * @param account
	 * @param password
	 */
	public void setLoginCredentials(String account, String password) {
		// Kept only in static memory, so the values are lost when the process dies; saved
		// credentials for auto-login come from LoginPreferences instead.
		loginAccount = account;
		loginPassword = password;
	}
	
	public static String getLoginAccount() {
		return loginAccount;
	}
	public static String getLoginPassword() {
		return loginPassword;
	}
	public void setLastSearchResult(String result) {
		lastSearchResult = result;
	}
	public static String getLastSearchResult() {
		return lastSearchResult;
	}
	
  public void setNewItemFlags(boolean newMsgFlag, boolean newTaskFlag,
			boolean newApprovalFlag) {
		hasNewMessage = newMsgFlag;
		hasNewTask = newTaskFlag;
		hasNewApproval = newApprovalFlag;
	}
  
  public static boolean hasNewMessage() {
		return hasNewMessage;
	}
  
  public static void setPendingNotify(boolean pending) {
		pendingNotify = pending;
	}
  
  public static boolean isPendingNotify() {
		return pendingNotify;
	}
  
  @Override
	public void onCreate() {
		super.onCreate();

		com.e.a.b.a(getApplicationContext(), 
				com.e.a.b.a_2.E_UM_NORMAL);
		com.e.a.b.a(true);
		
		// instance is assigned before the Rong setup and initServicesAndSound, both of which can
		// reach code calling getInstance.
		instance = this;
        
		
		SDKInitializer.initialize(getApplicationContext());
		PinyinHelper.init();
		PushManager.getInstance().init(getApplicationContext());
		
		// 开启调试日志
		JPushInterface.setDebugMode(true); 
		
		// If push was stopped earlier it is resumed instead of being initialized again.
		if(JPushInterface.isPushStopped(getApplicationContext())){
			JPushInterface.resumePush(getApplicationContext());
		}else {
			JPushInterface.init(getApplicationContext());
		}
		
		//Rong start
		if (getApplicationInfo().packageName.equals(getProcessName(
				getApplicationContext())) || "io.rong.push".equals(getProcessName(getApplicationContext()))) {

			// init Rong Cloud.
			RongIM.init(this);
			
			// Rong Cloud runs in more than one process. Only the main process sets up the
			// connector, the manager, the crash handler and the custom message types, while the
			// push process gets only RongIM.init.
			if (getApplicationInfo().packageName.equals(getProcessName(
					getApplicationContext()))) {
				// init Rong Cloud connection.
				RongCloudConnector.init(this);
				// init Rong Cloud manager
				RongCloudManager.init(this);
				// 截获融云SDK的异常
				Thread.setDefaultUncaughtExceptionHandler(new RongExceptionHandler(this));

				// Each message type is registered together with the template that renders it. An
				// exception stops the registrations that follow and is only printed.
				try {// 注册自定义消息类型和模板
					RongIM.registerMessageType(TaskAndApprovalMessage.class);
					RongIM.registerMessageTemplate(new TaskAndApprovalMessageProvider());
					RongIM.registerMessageType(NewFileMessage.class);
					RongIM.registerMessageTemplate(new FileMessageTemplate());
					RongIM.registerMessageType(GoldAwardMessage.class);
					RongIM.registerMessageTemplate( new GoldAwardProvider());
					RongIM.registerMessageType(WorkReportMessage.class);
					RongIM.registerMessageTemplate(new WorkReportMessageProvider());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}
		//Rong end
		
		initServicesAndSound();
		
		// 在application的生命周期中增加回调监听
		registerActivityCallbacks();
	}

	
	/**
	 * lastBackgroundTime has three states. -2 means a fresh process, or one whose activities were
	 * destroyed while none was started. -1 means the app is in front, or came back within 30
	 * seconds. Any other value is the wall-clock millisecond at which the last started activity
	 * stopped.
	 */
	private void registerActivityCallbacks() {
		// 统计已启动的activity数量以区分前后台，在后台超过30秒后回到前台时要求验证手势
		this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
				Log.d("ActLifecycleCallbacks", activity.getLocalClassName() + "-Stopped()");
				// When moving between activities, Android starts the new one before stopping the
				// old one, so the count reaches 0 only when no activity of the app is visible.
				activityCount --;
				if ( activityCount == 0){
					Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>切到后台  lifecycle");
					Date date = new Date();
					lastBackgroundTime = date.getTime();
				}else{
					lastBackgroundTime = -1;
				}
				
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				Log.d("ActLifecycleCallbacks", activity.getLocalClassName() + "-Started()");
				if(activityCount == 0){
					Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");	
					if(-2 == lastBackgroundTime ){
				    	if(isGestureOpen(activity)){
				    	}
				    } else {
				    	// Example: stopped at 100000 and started again at 131000 gives 31000 ms,
				    	// which is at least 30000, so gesture verification opens if enabled. A
				    	// return at 120000 gives 20000 ms, so the time is simply reset to -1.
				    	double miniSecs = new BigDecimal((new Date()).getTime()).subtract(new BigDecimal(lastBackgroundTime)).doubleValue();
						if (miniSecs >= 15 * 2 * 1000 ) {
							if(isGestureOpen(activity)){
								//goto GestureVerifyActivity
								Intent intent2 = new Intent(activity, GestureVerifyActivity.class);
								// NEW_TASK is needed because the intent is started from the
								// Application context rather than from an activity.
								intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent2);
							}
						} else {
							lastBackgroundTime = -1;
						}
				    }
				}else{//仅仅activity切换
					if(-2 == lastBackgroundTime ){
				    	if(isGestureOpen(activity)){
				    	}
				    } 
					// A switch between activities while the app is already in front never counts
					// as a return from the background.
					lastBackgroundTime = -1;
				}
				// The count is raised after the check, so the first start after a full stop is the
				// one that sees 0.
				activityCount ++;
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				Log.d("ActLifecycleCallbacks", activity.getLocalClassName() + "-SaveInstanceState()");
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				Log.d("ActLifecycleCallbacks", activity.getLocalClassName() + "-Resumed()");
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				Log.d("ActLifecycleCallbacks", activity.getLocalClassName() + "-Paused()");
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				Log.d("ActLifecycleCallbacks", activity.getLocalClassName() + "-Destroyed()");
				// removeAll with a singleton drops every copy of the activity, including
				// duplicates from repeated addActivity calls.
				activityStack.removeAll(Collections.singleton(activity));
				// If activities are destroyed while none is started, the next start counts as a
				// fresh launch (-2), and the 30-second check is skipped.
				if (activityCount == 0){
					Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>进程清理  lifecycle");
					lastBackgroundTime = -2 ;
				}
			}
				
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Log.d("ActLifecycleCallbacks", activity.getLocalClassName() + "-Created()");
			}
		});
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// 分包作用
		MultiDex.install(this);
	}
	
	//check gesture open or closed from sharedPreference
		private boolean isGestureOpen(Activity activity) {
			// The same preference file and key that SplashActivity reads; a missing key means
			// gestures are off.
			String GESTURE  = "OPEN_GESTRUE";
			String OPENKEY = "OpenGesture";
			SharedPreferences sp = activity.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
			return sp.getBoolean(OPENKEY, false);
		}
		
	/**
	 * 一秒后重新打开登录页，并关闭所有页面
	 */
	public void restartApp() {
		// Schedules MyLoginActivity through AlarmManager for one second from now (RTC wall-clock
		// time), then finishes the tracked activities without killing the process.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(this.getPackageName(),
				"com.velnorel.tubaobao.activity.addressbook.MyLoginActivity");
		PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); 
		
		finishAllActivities();
	}
	
	/**
	 * Finds this process's name by matching its pid in the running-process list; it returns null
	 * when no entry matches.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}
	/**
	 * 程序在前台运行时重启程序
	 * @param context
	 */
	public void restartIfForeground(Context context) {
        //返回当前系统中活动的ActivityManager.RunningAppProcessInfo列表
        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        // restartApp runs for every listed process of this package that is in the foreground.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            //用来判断在前台的应用程序  
            if (appProcess.processName.equals(context.getPackageName())  
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                restartApp();
            }
        }
    } 
	
	private void initServicesAndSound() {
		// The first two preference stores are created eagerly here; newServerUrlPrefs is created
		// only on first use by its getter.
		pushMsgPrefs = new PushChatPrefs(this, "push_msg_sp");
		privateUrlPrefs = new PushChatPrefs(this, "privateCloudUrlParam");
		notificationSound = MediaPlayer.create(this, com.velnorel.tubaobao.R.raw.office);
		notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	/**
	 * Synchronized lazy getters guarantee a single instance per store even if a getter is called
	 * before initServicesAndSound or from several threads.
	 */
	public synchronized PushChatPrefs getPushMsgPrefs() {
		if (pushMsgPrefs == null) {
			pushMsgPrefs = new PushChatPrefs(this, "push_msg_sp");
		}
		return pushMsgPrefs;
	}
	public synchronized PushChatPrefs getPrivateUrlPrefs() {
		if (privateUrlPrefs == null) {
			privateUrlPrefs = new PushChatPrefs(this, "privateCloudUrlParam");
		}
		return privateUrlPrefs;
	}
	public synchronized PushChatPrefs getNewServerUrlPrefs() {
		if (newServerUrlPrefs == null) {
			newServerUrlPrefs = new PushChatPrefs(this, "newServerUrlParam");
		}
		return newServerUrlPrefs;
	}

	public static String getDefaultServerUrl() {
		return defaultServerUrl;
	}
	/**
	 * For a private-cloud user, the address saved in newServerUrlPrefs replaces the default as it
	 * is. Otherwise, the address in privateUrlPrefs replaces the default only when it is not null.
	 */
	public static String getServerUrl() {
		String serverUrl = getDefaultServerUrl();
		if (WiseApplication.isPrivateCloud()) {
			PushChatPrefs newServerUrlPrefs = WiseApplication.getInstance().getNewServerUrlPrefs();
			if(null != newServerUrlPrefs ) {
				serverUrl = newServerUrlPrefs.getServerUrl();
			}
		} else {
			PushChatPrefs privateUrlPrefs = WiseApplication.getInstance().getPrivateUrlPrefs();
			if(null != privateUrlPrefs && null != privateUrlPrefs.getServerUrl()) {
				serverUrl = privateUrlPrefs.getServerUrl();
			}
		}
		return serverUrl;
	}

	/**
	 * Sets the session fields after login. Other statics such as pushAlias, userRegion and
	 * tokenExpire are left unchanged.
	 */
	public static void setAppInfo(String userId, String userName, String businessUnitName,
			String organizationId, String imgBucketDomain, String myAvatarUrl, String roleId) {
		WiseApplication.currentUserId = userId;
		WiseApplication.userName = userName;
		WiseApplication.businessUnitName = businessUnitName;
		WiseApplication.organizationId = organizationId;
		WiseApplication.imgBucketDomain = imgBucketDomain;
		WiseApplication.myAvatarUrl = myAvatarUrl;
		WiseApplication.roleId = roleId;
	}

	public static String getCurrentUserId() {
		return currentUserId;
	}
	public static String getUserName() {
		return userName;
	}
	public static String getBusinessUnitName() {
		return businessUnitName;
	}
	public static String getOrganizationId() {
		return organizationId;
	}
	public static String getImgBucketDomain() {
		return imgBucketDomain;
	}

	public static String getRoleId() {
		return roleId;
	}

	// 当前用户的金币余额和头像地址（"我的"页取得用户信息后记下）
	private static String goldValue = null;
	private static String avatarUrl = null;

	public static void setGoldValue(String goldValue) {
		WiseApplication.goldValue = goldValue;
	}

	public static void setAvatarUrl(String avatarUrl) {
		WiseApplication.avatarUrl = avatarUrl;
	}

	public static String getMyAvatarUrl() {
		return myAvatarUrl;
	}

	public static void setMyAvatarUrl(String myAvatarUrl) {
		WiseApplication.myAvatarUrl = myAvatarUrl;
	}

	public static String getPlatformType() {
		return platformType;
	}

	public static String getMinAppVersion() {
		return minAppVersion;
	}

	public static String getApiVersion() {
		return apiVersion;
	}

	public static String getTokenExpire() {
		return tokenExpire;
	}

	public static String getRegionCode() {
		return regionCode;
	}

	public static boolean isVersionMatched() {
		return versionMatched;
	}

	public static void setVersionMatched(boolean versionMatched) {
		WiseApplication.versionMatched = versionMatched;
	}

	public static List<MobileNavMenu> getNavMenus() {
		return navMenus;
	}

	public static void setNavMenus(List<MobileNavMenu> navMenus) {
		WiseApplication.navMenus = navMenus;
	}

	public static List<MobileNavMenu> getSecondaryNavMenus() {
		return secondaryNavMenus;
	}

	public static void setSecondaryNavMenus(
			List<MobileNavMenu> secondaryNavMenus) {
		WiseApplication.secondaryNavMenus = secondaryNavMenus;
	}

	public static boolean isTeamEdition(Context context) {
		// Mode 0 is Context.MODE_PRIVATE; the result is false until "isTeamEdition" has been
		// written.
		SharedPreferences sp = context.getSharedPreferences("appEditionFlag", 0);
		boolean isTeamEdition = sp.getBoolean("isTeamEdition", false);
		return isTeamEdition;
	}
	public static String getMessageTag() {
		return messageTag;
	}

	/**
	 * 发送广播以更改当前未读消息标记数
	 * @param context
	 * @param messageTag
	 */
	public static void updateMessageTag(Context context, String messageTag) {
		// The broadcast carries no extras, so receivers must call getMessageTag for the new value.
		// A null context still updates the value but sends nothing.
		WiseApplication.messageTag = messageTag;
		Intent intent = new Intent();
        intent.setAction("MESSAGE_TAG_UPDATE");
        if(null != context) {
        	context.sendBroadcast(intent);
        }
	}

	public static void setPanelMenus(List<MobilePanelMenu> panelMenus) {
		WiseApplication.panelMenus = panelMenus;
	}
	public static String getUserAccount() {
		return userAccount;
	}
	public static void setUserAccount(String userAccount) {
		WiseApplication.userAccount = userAccount;
	}
	/**
	 * Chooses which stored server address getServerUrl uses.
	 */
	public static boolean isPrivateCloud() {
		return privateCloud;
	}
	public static void setPrivateCloud(boolean privateCloud) {
		WiseApplication.privateCloud = privateCloud;
	}
}
