/*
 * Stores the push on/off switch as pushOpen in the push_msg_sp preferences file.
 */
package com.velnorel.tubaobao.activity.pushchat.core.util;

import android.content.Context;

/**
 * 推送开关
 */
public class PushChatSettings {

	public static void setPushEnabled(Context context, boolean enabled) {
		new PushChatPrefs(context, "push_msg_sp").setPushOpen(enabled);
	}
}
