package com.velnorel.tubaobao.utils;

import android.content.Context;

/**
 * Holds the application context for the push code. The push service itself (JPush) is set up
 * by WiseApplication and bound to the user after login.
 */
public class PushManager {

	private static PushManager instance;
	private Context context;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}
}
