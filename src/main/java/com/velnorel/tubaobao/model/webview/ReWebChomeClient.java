package com.velnorel.tubaobao.model.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that hands the page's file-input requests (<input type="file">) to its host,
 * which picks the files and answers the callback.
 */
public class ReWebChomeClient extends WebChromeClient {

	public interface OpenFileChooserCallBack {

		// before Android 5.0
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

		void showFileChooserCallBack(WebView webView, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams);
	}

	private OpenFileChooserCallBack mOpenFileChooserCallBack;

	public ReWebChomeClient(OpenFileChooserCallBack openFileChooserCallBack) {
		mOpenFileChooserCallBack = openFileChooserCallBack;
	}

	// called by WebViews before Android 5.0 (not part of the public API)
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		mOpenFileChooserCallBack.showFileChooserCallBack(webView, filePathCallback, fileChooserParams);
		return true;
	}
}
