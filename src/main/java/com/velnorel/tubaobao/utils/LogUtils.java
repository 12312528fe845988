/*
 * Logs through android.util.Log at debug, info, warn and error levels, each first replacing a null
 * message with "no msg".
 */
package com.velnorel.tubaobao.utils;

public class LogUtils {

	public static void logDebug(String tag, String msg) {

		if (null == msg) {
			msg = "no msg";
		}

		android.util.Log.d(tag, msg);
	}

	public static void logInfo(String tag, String msg) {

		if (null == msg) {
			msg = "no msg";
		}

		android.util.Log.i(tag, msg);
	}
	
	public static void logWarn(String tag, String msg) {

		if (null == msg) {
			msg = "no msg";
		}
		android.util.Log.w(tag, msg);
	}
	
	public static void logError(String tag, String msg) {

		if (null == msg) {
			msg = "no msg";
		}
		android.util.Log.e(tag, msg);
	}
}
