package com.velnorel.tubaobao.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Requests to the CRM server. Every request is a form POST on one shared client, whose cookie
 * store keeps the session cookie (JSESSIONID) set by the login and sends it with later requests.
 * A path is relative to WiseApplication.getServerUrl() unless it starts with "http".
 */
public class HttpUtils {

	private static AsyncHttpClient client;
	private static PersistentCookieStore cookieStore;

	public static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			cookieStore = new PersistentCookieStore(WiseApplication.getInstance());
			client = new AsyncHttpClient() {
				// the client's one context (with the cookie store) would be shared by requests that run at
				// once, each writing its connection into it: each request gets its own context over it
				@Override
				protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
						HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
					return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
							responseHandler, context);
				}
			};
			client.setCookieStore(cookieStore);
		}
		return client;
	}

	public static PersistentCookieStore getCookieStore() {
		getClient();
		return cookieStore;
	}

	// 连接和读取的超时时间（毫秒），对之后的所有请求有效
	public static void setTimeout(int timeout) {
		getClient().setTimeout(timeout);
	}

	public static String getAbsoluteUrl(String path) {
		if (path.startsWith("http")) {
			return path;
		}
		return WiseApplication.getServerUrl() + "/" + path;
	}

	public static void post(String path, RequestParams params, JsonResponseHandler handler) {
		getClient().post(getAbsoluteUrl(path), params, handler);
	}

	// 请求与context关联，可按context取消
	public static void post(Context context, String path, RequestParams params,
			JsonResponseHandler handler) {
		getClient().post(context, getAbsoluteUrl(path), params, handler);
	}

	public static void sendRequest(String path, RequestParams params, JsonResponseHandler handler) {
		post(path, params, handler);
	}

	public static void request(String pathOrUrl, RequestParams params, JsonResponseHandler handler) {
		post(pathOrUrl, params, handler);
	}

	public static void postWithContext(Context context, String path, RequestParams params,
			JsonResponseHandler handler) {
		post(context, path, params, handler);
	}

	public static void postWithoutContext(String path, RequestParams params,
			JsonResponseHandler handler) {
		post(path, params, handler);
	}

	/**
	 * Posts to the current server; with newSession the stored cookies are dropped first, so a
	 * login starts a session of its own instead of sending the previous user's one.
	 */
	public static void postToDefaultServer(String path, RequestParams params, boolean newSession,
			JsonResponseHandler handler) {
		if (newSession) {
			getCookieStore().clear();
		}
		post(path, params, handler);
	}
}
