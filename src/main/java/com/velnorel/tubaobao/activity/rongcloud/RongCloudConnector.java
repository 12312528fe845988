package com.velnorel.tubaobao.activity.rongcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.velnorel.tubaobao.utils.DialogUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

/**
 * Reacts to the chat connection. Once connected, the signed-in user's name and portrait (stored by
 * the login in RongCloudManager's preferences) become the chat's current user info, which goes with
 * every message sent, and the private chat gets the app's input plugins. When the connection reports that the
 * account signed in on another device, the kicked-offline dialog offers to log off or to log in again.
 */
public class RongCloudConnector {

	private static RongCloudConnector instance;

	public static void init(final Context context) {
		instance = new RongCloudConnector();
		RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
			@Override
			public void onChanged(ConnectionStatus status) {
				if (status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
					DialogUtils.showAlertDialog(context, "下线通知", "您的账号已在其他设备登录，如非本人操作请及时修改密码",
							"退出", "重新登录", "KickedOffline", null, null).show();
				}
			}
		});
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
