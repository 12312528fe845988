package com.velnorel.tubaobao.activity.rongcloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.model.rongim.UserInfos;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the chat settings in their own preferences file: the signed-in user's chat token, name and
 * portrait (DEMO_* keys, written at login) and the known chat partners (a JSON list of UserInfos).
 * Null until init runs at application start.
 */
public class RongCloudManager {

	private static final String PREFS_NAME = "rongCloudPrefs";
	private static final String KEY_USER_INFOS = "USER_INFOS";

	private static RongCloudManager instance;

	private final SharedPreferences sharedPreferences;
	private final Gson gson = new Gson();

	private RongCloudManager(Context context) {
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		instance = new RongCloudManager(context.getApplicationContext());
	}

	public static RongCloudManager getInstance() {
		return instance;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public List<UserInfos> getUserInfos() {
		String json = sharedPreferences.getString(KEY_USER_INFOS, null);
		if (json == null) {
			return new ArrayList<UserInfos>();
		}
		return gson.fromJson(json, new TypeToken<List<UserInfos>>() {
		}.getType());
	}

	/**
	 * Replaces the entry with the same chat id, or adds one, numbered after the last, when the
	 * partner is new.
	 */
	public synchronized void saveUserInfo(UserInfos userInfo) {
		List<UserInfos> userInfos = getUserInfos();
		int index = 0;
		while (index < userInfos.size() && !userInfos.get(index).getUserid().equals(userInfo.getUserid())) {
			index++;
		}
		if (index < userInfos.size()) {
			userInfos.set(index, userInfo);
		} else {
			if (userInfo.getId() == null) {
				userInfo.setId((long) userInfos.size() + 1);
			}
			userInfos.add(userInfo);
		}
		sharedPreferences.edit().putString(KEY_USER_INFOS, gson.toJson(userInfos)).apply();
	}
}
