package com.velnorel.tubaobao.model.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The default WebChromeClient of WiseH5WebView: it shows the page's title as the title of the
 * activity that holds the view.
 */
public class ReWiseWebChomeClient extends WebChromeClient {

	private Activity mActivity;

	public ReWiseWebChomeClient(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		mActivity.setTitle(title);
	}
}
