package com.velnorel.tubaobao.activity.rongcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/**
 * Reacts to the chat connection. Once connected, the signed-in user's name and portrait (stored by
 * the login in RongCloudManager's preferences) become the chat's current user info, which goes with
 * every message sent, and the private chat gets the app's input plugins.
 */
public class RongCloudConnector {

	private static RongCloudConnector instance;

	public static void init(Context context) {
		instance = new RongCloudConnector();
	}

	public static RongCloudConnector getInstance() {
		return instance;
	}

	public void onConnected() {
		SharedPreferences prefs = RongCloudManager.getInstance().getSharedPreferences();
		String portrait = prefs.getString("DEMO_USER_PORTRAIT", null);
		RongIM.getInstance().setCurrentUserInfo(new UserInfo(RongIM.getInstance().getCurrentUserId(),
				prefs.getString("DEMO_USER_NAME", null), TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait)));
		RongCloudManager.getInstance().setInputProviders();
	}
}
