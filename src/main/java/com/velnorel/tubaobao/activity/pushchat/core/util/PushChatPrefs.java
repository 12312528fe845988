/*
 * Reads and writes the push and server settings in the one preferences file named by the caller.
 * Each setter writes a single key.
 */
package com.velnorel.tubaobao.activity.pushchat.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送与服务器地址的本地设置，每个实例对应一个 SharedPreferences 文件
 */
public class PushChatPrefs {

	private SharedPreferences prefs;

	public PushChatPrefs(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public String getServerUrl() {
		// Each getter returns its default when the key was never written: null for strings, 0 for
		// status.
		return prefs.getString("serverUrl", null);
	}

	public void setServerUrl(String serverUrl) {
		// commit writes to disk before returning, so the setter blocks its thread briefly and a
		// read right after sees the new value.
		prefs.edit().putString("serverUrl", serverUrl).commit();
	}

	public String getClientSecret() {
		return prefs.getString("clientSecret", null);
	}

	public void setClientSecret(String clientSecret) {
		prefs.edit().putString("clientSecret", clientSecret).commit();
	}

	public int getStatus() {
		return prefs.getInt("status", 0);
	}

	public void setStatus(int status) {
		prefs.edit().putInt("status", status).commit();
	}

	public String getUserId() {
		return prefs.getString("userId", null);
	}

	public void setUserId(String userId) {
		prefs.edit().putString("userId", userId).commit();
	}

	public String getJPushUserId() {
		return prefs.getString("jpushUserId", null);
	}

	public void setJPushUserId(String jpushUserId) {
		prefs.edit().putString("jpushUserId", jpushUserId).commit();
	}

	public void setBound(boolean bound) {
		prefs.edit().putBoolean("bound", bound).commit();
	}

	public void setPushOpen(boolean open) {
		prefs.edit().putBoolean("pushOpen", open).commit();
	}
}
