// Stand-in for the JPush SDK (cn.jpush.android.api): not served as a plain jar. It keeps a
// registration id in memory, made from the package name once push is started, and a stopped flag.
// No push server is reached.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class JPushInterface {

	private static String registrationId;
	private static boolean stopped;
	private static boolean debugMode;
	private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** Registers this app: the id is stable for a package, so it survives restarts as a real one would. */
	public static void init(Context context) {
		stopped = false;
		registrationId = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString().replace("-", "");
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void resumePush(Context context) {
		init(context);
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	/** Null until init or resumePush has run, as callers check. */
	public static String getRegistrationID(Context context) {
		return registrationId;
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
		builders.put(builderId, builder);
	}
}
