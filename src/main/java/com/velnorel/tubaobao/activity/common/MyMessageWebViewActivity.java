/*
 * Opens a page in a WebView from intent extras, in one of two modes. In verification mode the
 * "loadUrl" extra is treated as escaped HTML, unescaped and rendered directly with JavaScript off.
 * Otherwise the h5 URL, then the page URL, then a fixed announcement address is loaded, with
 * JavaScript on. Links stay inside the WebView, and the back key steps through its history before
 * leaving the screen.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.a.a.a.c.i;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;

public class MyMessageWebViewActivity extends BaseActivity{

	private WebView webView;
	private String h5Url ="";
	private String pageUrl = "";
	private String title ="";
	private boolean isVerificationMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message_team_webview);
		 
		Intent intent = getIntent();
		h5Url = intent.getStringExtra("h5UrlStr");// 取得消息的参数
		pageUrl = intent.getStringExtra("loadUrl");// 取得消息的参数
		title = intent.getStringExtra("titleValue");
		isVerificationMode = intent.getBooleanExtra("isVerificationSign", false);
		
		ImageView backImage = (ImageView)findViewById(R.id.my_message_team_webview_back);
		TextView titleView = (TextView)findViewById(R.id.my_message_team_webview_tv);
		// The title extra is set only when i.b returns false for it; otherwise the layout's own
		// title text stays.
		if(!i.b(title)){
			titleView.setText(title);
		}
		webView = (WebView)findViewById(R.id.my_message_team_webview_main);
		// 处理网页中的js事件
		webView.getSettings().setJavaScriptEnabled(true);
		// This turns off the JavaScript setting enabled just above.
		if(isVerificationMode){
			WebSettings wSettings = webView.getSettings(); 
			wSettings.setJavaScriptEnabled(false); 
		    wSettings.setAllowFileAccess(true);
		    //设置不使用缩放
		    wSettings.setBuiltInZoomControls(false);  
		    wSettings.setSupportZoom(false);
		    wSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 

		    wSettings.setDefaultTextEncodingName("utf-8");
		    wSettings.setAppCacheEnabled(true);
		    wSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	       
	        if (!i.b(pageUrl)) {
	        	// These five replacements turn common HTML entities back into characters, and
	        	// "&nbsp;" is removed rather than turned into a space. Because "&amp;" is replaced
	        	// first, "&amp;lt;" becomes "&lt;" and then "<".
	        	pageUrl = pageUrl.replaceAll("&amp;", "&");
		        pageUrl = pageUrl.replaceAll("&quot;", "\"");
		        pageUrl = pageUrl.replaceAll("&lt;", "<");
		        pageUrl = pageUrl.replaceAll("&gt;", ">");
		        pageUrl = pageUrl.replaceAll("&nbsp;", "");
		        webView.setHorizontalScrollBarEnabled(false);//水平不显示  
		        webView.setVerticalScrollBarEnabled(false); //垂直不显示  
				// With a null base URL the markup is rendered as data rather than fetched.
				webView.loadDataWithBaseURL(null,pageUrl, "text/html","utf-8", null);
			}
		} else {
			if(h5Url!= null && !"".equals(h5Url)){
				// Backslashes are stripped before loading, so an escaped "a\/b" becomes "a/b".
				webView.loadUrl(h5Url.replace("\\",""));
			}else if(pageUrl!= null && !"".equals(pageUrl)){
				webView.loadUrl(pageUrl);
			}else{
				webView.loadUrl("https://portal.example/pub/announcement/");
			}
		}
		// 在webview内部打开网页
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
			
		backImage.setOnClickListener(this);
	}
	
	/**
	 * 
	 * @Title: onClick
	 * @Description: 点击返回按钮关闭页面
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.my_message_team_webview_back:
			this.finish();
			ActivityTransitionUtils.applyBackTransition(this);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back navigates within the WebView only while it has history; otherwise BaseActivity's
		// key handling decides the result.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();// 返回前一个页面
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
        return flag;
	}
}
