/*
 * Takes the same four arguments as AsyncHttpResponseHandler.onFailure.
 */
package com.velnorel.tubaobao.utils.loader;

import org.apache.http.Header;

public interface DownloadFailureListener {
	void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
