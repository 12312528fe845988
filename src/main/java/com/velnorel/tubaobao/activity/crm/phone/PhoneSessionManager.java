/*
 * Holds a session ID in a static field, written through setSessionId.
 */
package com.velnorel.tubaobao.activity.crm.phone;

/**
 * 登录会话号
 */
public class PhoneSessionManager {

	private static String sessionId;

	public static void setSessionId(String id) {
		sessionId = id;
	}
}
