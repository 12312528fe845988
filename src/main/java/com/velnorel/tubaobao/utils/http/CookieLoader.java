/*
 * Reads the cookie list straight from the store HttpUtils keeps, on each call, with nothing cached
 * here.
 */
package com.velnorel.tubaobao.utils.http;

import android.content.Context;

import com.velnorel.tubaobao.utils.HttpUtils;

import org.apache.http.cookie.Cookie;

import java.util.List;

// 取出HttpUtils保存的cookie（登录后的JSESSIONID），供WebView同步会话
public class CookieLoader {

	public static List<Cookie> loadCookies(Context context) {
		return HttpUtils.getCookieStore().getCookies();
	}
}
