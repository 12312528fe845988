/*
 * Shows a web page for one record in a landscape WebView that carries over the app's HTTP session,
 * with buttons to comment on the record and, when the server permits, to reject it. onCreate reads
 * the URL, entity name, label and id from the intent and asks the server whether rejection is
 * allowed. It then configures the WebView and loads the URL after copying a JSESSIONID cookie into
 * the WebView cookie store. A successful comment and a successful rejection both reload the page.
 * The back key steps through the WebView history before it leaves the activity.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.CookieLoader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class JyfxWebViewActivity extends BaseActivity{
	
	private WebView webView;
	private TextView titleView;
	
	/**
	 * Replaced by the intent extra in onCreate, so it may be null from then on; every load checks
	 * for null and empty first.
	 */
	private String loadUrl = "";
	private String entityName;
	private String entityLabel;
	private String objectId;
	/**
	 * Kept as a field because the permission reply shows it later; it keeps its layout visibility
	 * unless the server allows rejection.
	 */
	private Button disallowanceButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jyfx_webview_activity);
		
		loadUrl = getIntent().getStringExtra("loadUrl");
		entityName = getIntent().getStringExtra("entityName");
		entityLabel = getIntent().getStringExtra("entityLabel");
		objectId = getIntent().getStringExtra("entityId");
		
		ImageView backButton = (ImageView) findViewById(R.id.jyfx_webview_activity_back);
		Button commentButton = (Button) findViewById(R.id.jyfx_webview_activity_comment_btn);
		disallowanceButton = (Button) findViewById(R.id.jyfx_webview_activity_disallowance_btn);
		
		commentButton.setVisibility(View.VISIBLE);
		
		
		titleView = (TextView) findViewById(R.id.jyfx_webview_activity_title_tv);

		webView = (WebView) findViewById(R.id.jyfx_webview_activity_webview);
		
		// An absent or empty label leaves the title blank, so the page title received by the
		// chrome client can fill it instead.
		if (entityLabel == null || "".equals(entityLabel)) {
			titleView.setText("");
		}else{
			titleView.setText(entityLabel);
		}
		
		
		// Sent before the WebView is set up; the button only changes when the reply reaches the
		// handler.
		loadDisallowancePermission();
		
		WebSettings webSettings = webView.getSettings();

		webView.getSettings().setAllowFileAccess(true);

		webSettings.setJavaScriptEnabled(true);

		// A fixed suffix is appended to the platform's default user agent for every request from
		// this WebView.
		String ua = webSettings.getUserAgentString()
				+ " WiseCRM365/WB1.0";

		webSettings.setUserAgentString(ua);

		// LOAD_NO_CACHE makes each load fetch from the network, so a reload after a comment or
		// rejection shows current server data.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setAllowFileAccess(true);

		webSettings.setAppCacheEnabled(true);

		webSettings.setDomStorageEnabled(true);

		webSettings.setDatabaseEnabled(true);

		// 对window.open的支持
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// 支持缩放
		webSettings.setSupportZoom(true);
		// 内置缩放图标
		webSettings.setBuiltInZoomControls(true);

		webView.getSettings().setUseWideViewPort(true);

		

		// The cookie is copied before loadUrl so the first request already carries the session;
		// with no URL nothing is loaded and no cookie is written.
		if (loadUrl != null && !"".equals(loadUrl)) {
			// 同步Cookie到webView
			syncCookie(this, loadUrl);
			webView.loadUrl(loadUrl);
		}

		WebChromeClient chromeClient = new WebChromeClient() {

			// 网页加载标题
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				
				// The page title is used only when no entity label was supplied, so a given label
				// is never overwritten.
				if (entityLabel == null || "".equals(entityLabel)) {
					titleView.setText(title);
				}
			}

			// Alert
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			// Confirm
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			// Prompt

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}
		};

		webView.setWebChromeClient(chromeClient);
		

		webView.setWebViewClient(new WebViewClient() {
 
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			

				if (Build.VERSION.SDK_INT < 19) {

					webView.loadUrl(url);

				}

				// Returning false lets the WebView handle the URL itself, so links stay inside
				// this view instead of opening elsewhere.
				return false;
			}

		});
		
		
	    backButton.setOnClickListener(this);
	    commentButton.setOnClickListener(this);
	    disallowanceButton.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.jyfx_webview_activity_back:
			finish();
			// The exit transition is applied right after finish so the closing animation matches
			// the one used on entry.
			ActivityTransitionUtils.applyExitTransition(this);
			break;

		case R.id.jyfx_webview_activity_comment_btn:
			// The comment screen is started with request code 1234; onActivityResult reloads the
			// page when it returns RESULT_OK.
			Intent intent = new Intent(this, GenericCommentActivity.class);
			intent.putExtra("objectId", objectId);
			intent.putExtra("entityName", entityName);
			intent.putExtra("replyId", "");
			intent.putExtra("noComment", "no");
			intent.putExtra("shareFlag", false);
			startActivityForResult(intent, 1234);
			ActivityTransitionUtils.applyEnterAnimation(this);
			break;
			
		case R.id.jyfx_webview_activity_disallowance_btn:
			// The rejection request is sent only from the dialog's confirm click; dismissing the
			// dialog sends nothing.
			DialogUtils.showCustomConfirmDialog(this, true, "确认驳回？", null, new View.OnClickListener() {
			    @Override
                public void onClick(View v) {
                	sendDisallowance();
                }
			}).show();
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * Posts the record id to the rejection endpoint. On an error reply the server's message is
	 * shown, or a generic text when that message is empty. On a reply with a "success" key its
	 * text is shown and the page is reloaded. A reply with neither produces no feedback.
	 */
	private void sendDisallowance() {
        RequestParams params = new RequestParams();
        params.put("id", objectId);
        com.velnorel.tubaobao.utils.HttpUtils.sendRequest(
                "businessAnalysis/disallowance", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String resp_body) {
                    	LogUtils.logError("disallowance", resp_body);
                        if (JsonUtil.hasError(resp_body)) {
                            if (!"".equals(JsonUtil.getErrorMessage(resp_body))) {
                                ToastUtils.showToast(JyfxWebViewActivity.this,
                                		JsonUtil.getErrorMessage(resp_body));
                            } else {
                                ToastUtils.showToast(JyfxWebViewActivity.this,
                                        getString(R.string.request_data_wrong));
                            }

                        } else {
                        	
                            if (JsonUtil.hasKey(resp_body, "success")) {
                                // 解析 resp_body
                                HashMap<String, String> m = JsonUtil.fromJson(resp_body,
                                        new TypeToken<HashMap<String, String>>() {
                                        });

                                ToastUtils.showToast(JyfxWebViewActivity.this, m.get("success"));
                                if (loadUrl != null && !"".equals(loadUrl)) {
                					webView.loadUrl(loadUrl);
                				}
                            }
                        }
                    }
                });
    }
	
	/**
	 * Asks the server whether this record may be rejected. Error replies are ignored and leave the
	 * button as laid out; only an allowDisallowance value of true makes it visible.
	 */
	private void loadDisallowancePermission() {
        RequestParams params = new RequestParams();
        params.put("id", objectId);
        com.velnorel.tubaobao.utils.HttpUtils.sendRequest(
                "mobileApp/allowDisallowance", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String resp_body) {
                    	LogUtils.logError("allowDisallowance", resp_body);
                        if (JsonUtil.hasError(resp_body)) {
                            
                        } else {
                            if (JsonUtil.hasKey(resp_body,
                                    "allowDisallowance")) {
                                HashMap<String, Boolean> m = JsonUtil
                                        .fromJson(resp_body,
                                                new TypeToken<HashMap<String, Boolean>>() {
                                                });
                                boolean isAllowDisallowance = m.get("allowDisallowance");
                                if (isAllowDisallowance) {
                                	disallowanceButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and only reaches the default handling once
		// there is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Clears every WebView cookie, then writes one JSESSIONID cookie built from the app's stored
	 * cookies for url. Any exception is logged, and the page then loads without the session.
	 */
	private void syncCookie(Context mContext, String url) {
		try {
			LogUtils.logDebug("Nat: webView.syncCookie.url", url);
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			if (Build.VERSION.SDK_INT >= 21) {
				cookieManager.removeSessionCookie();
			} else {
				cookieManager.removeSessionCookie();
			}
			// Every cookie is wiped first, so only the session cookie written below remains for
			// the page.
			cookieManager.removeAllCookie();

			List<Cookie> cookies = CookieLoader
					.loadCookies(this);

			// A null list skips the copy; an empty list makes get(0) throw, which the catch below
			// logs.
			if (cookies != null) {
				// 有多个Cookie时,取与服务器地址匹配的那个
				Cookie cookie = cookies.get(0);
				// With several cookies, the JSESSIONID whose domain is contained in the server URL
				// wins. If none matches, the first cookie is kept.
				if (cookies.size() > 1) {
					String serverUrl = WiseApplication
							.getServerUrl();
					for (Cookie cookieTemp : cookies) {
						if (serverUrl.contains(cookieTemp.getDomain()) && "JSESSIONID".equals(cookieTemp.getName())) {
							cookie = cookieTemp;
							break;
						}
					}
				}

				// The string is built as JSESSIONID=v;domain=d;path=p from the chosen cookie's
				// value, domain and path, whatever that cookie's own name is.
				String value = String.format("JSESSIONID=%s",
						cookie.getValue());
				value += String.format(";domain=%s", cookie.getDomain());
				value += String.format(";path=%s", cookie.getPath());
				cookieManager.setCookie(url, value);
				// createInstance at the top must have run before getInstance here; sync writes the
				// new cookie to storage.
				CookieSyncManager.getInstance().sync();
			}
		} catch (Exception e) {
			LogUtils.logError("Nat: webView.syncCookie failed", e.toString());
		}
	}
	
	@Override
	protected void onResume() {
		// Landscape is requested on each resume before super.onResume, and only when the activity
		// is not already landscape.
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){ 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		} 
		
		super.onResume();
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from the comment screen started under 1234 reloads the page.
		if (requestCode == 1234 &&
				resultCode == Activity.RESULT_OK) {
			if (loadUrl != null && !"".equals(loadUrl)) {
				webView.loadUrl(loadUrl);
			}
		}
	}
	
	
}
