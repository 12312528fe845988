// Stand-in for the JPush SDK notification style (cn.jpush.android.api): not served as a plain jar.
// It only holds the style the app sets; the stand-in shows no notifications.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
