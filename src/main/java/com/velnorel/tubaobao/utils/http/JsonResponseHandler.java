package com.velnorel.tubaobao.utils.http;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;

import org.apache.http.Header;

import java.nio.charset.StandardCharsets;

/**
 * Response handler of HttpUtils: callers override onSuccess(String), which gets the body decoded
 * as UTF-8 on the thread that made the request. A failure is logged and toasted unless the caller
 * overrides onFailure.
 */
public class JsonResponseHandler extends AsyncHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		onSuccess(responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8));
	}

	public void onSuccess(String response) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		LogUtils.logError("JsonResponseHandler", "request failed: " + statusCode + " " + error);
		ToastUtils.showToast(WiseApplication.getInstance(), R.string.net_error_tip);
	}
}
