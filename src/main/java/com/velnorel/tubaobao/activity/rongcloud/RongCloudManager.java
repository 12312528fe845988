package com.velnorel.tubaobao.activity.rongcloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.activity.rongcloud.message.ApprovalProvider;
import com.velnorel.tubaobao.activity.rongcloud.message.GoldAwardSendProvider;
import com.velnorel.tubaobao.activity.rongcloud.message.TaskPluginProvider;
import com.velnorel.tubaobao.activity.rongcloud.message.WorkReportPluginProvider;
import com.velnorel.tubaobao.model.rongim.UserInfos;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the chat settings in their own preferences file: the signed-in user's chat token, name and
 * portrait (DEMO_* keys, written at login) and the known chat partners (a JSON list of UserInfos);
 * and puts the app's input plugins on a private chat. Null until init runs at application start.
 */
public class RongCloudManager {

	private static final String PREFS_NAME = "rongCloudPrefs";
	private static final String KEY_USER_INFOS = "USER_INFOS";

	private static RongCloudManager instance;

	private final Context context;
	private final SharedPreferences sharedPreferences;
	private final Gson gson = new Gson();

	private RongCloudManager(Context context) {
		this.context = context;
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

	/**
	 * The "more" panel of a private chat: work report, task, approval and gold award. Set once the
	 * chat is connected, so that the work-report plugin loads its menus in the signed-in session.
	 */
	public void setInputProviders() {
		RongContext rongContext = new RongContext(context);
		RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, new InputProvider.ExtendProvider[] {
				new WorkReportPluginProvider(rongContext), new TaskPluginProvider(rongContext), new ApprovalProvider(rongContext),
				new GoldAwardSendProvider(rongContext) });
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
