/*
 * Shows a short toast with the text of a string resource id.
 */
package com.velnorel.tubaobao.activity.pushchat.core.util;

import android.content.Context;
import android.widget.Toast;

public class PushChatToast {

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
