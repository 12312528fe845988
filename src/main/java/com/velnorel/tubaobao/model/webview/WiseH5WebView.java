/*
 * An Android WebView subclass that sets itself up when built (JavaScript, DOM storage, no-cache
 * loading, an extended user agent) and installs its own Chrome and page clients. It forwards page
 * events to one optional OnWebViewListener. Hosts set the listener and the back-key flag after
 * construction; both are read when events arrive, so they can be changed later. The two syncCookie
 * overloads write into the process-wide CookieManager. One writes a given cookie string; the other
 * writes a JSESSIONID cookie built from the app's stored cookies.
 */
package com.velnorel.tubaobao.model.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.utils.http.CookieLoader;
import com.velnorel.tubaobao.utils.LogUtils;

import java.util.List;

import org.apache.http.cookie.Cookie;

@SuppressWarnings("deprecation")
public class WiseH5WebView extends WebView{
	/**
	 * When true, the back key walks the page history before the host sees it; the default false
	 * leaves the back key to the host.
	 */
	private boolean isNeedGoBack=false;
	private OnWebViewListener mListener;
    private Context mContext;
    private ReWiseWebChomeClient mReWiseWebChomeClient;

    public interface OnWebViewListener{

        void onReceivedTitle(WebView view, String title);

        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinish(WebView view, String url);

        void onLoadError(WebView view, WebResourceRequest request, WebResourceError error);

    }
    public WiseH5WebView(Context context)
    {
        super(context);
        mContext=context;
        initView(context);
    }
    public WiseH5WebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext=context;
        initView(context);
    }

    public void setIsNeedGoBack(boolean d){
    	this.isNeedGoBack=d;
    }

    public ReWiseWebChomeClient getWiseWebChromeClient()
    {
        return mReWiseWebChomeClient;
    }
    private CookieManager cookieManager;
    private void initView(Context context)
    {
    	this.requestFocus();
        cookieManager = CookieManager.getInstance();
        
        WebSettings webSetting = this.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setJavaScriptEnabled(true);
        String userAgent = webSetting.getUserAgentString();
        userAgent += " TuXiaoBang Android/5.5.0_1849";
        webSetting.setUserAgentString(userAgent);

        // Every load goes to the network, because LOAD_NO_CACHE bypasses the HTTP cache even
        // though app cache is enabled below.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setTextZoom(100);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // The cast requires the constructing context to be an Activity; any other Context throws
        // ClassCastException during construction.
        mReWiseWebChomeClient = new ReWiseWebChomeClient((Activity)mContext);
        setWebChromeClient(mReWiseWebChomeClient);
        setWebViewClient(new WiseClient());
    }

    @Override
    public void loadUrl(String url)
    {
        // Null or empty URLs are dropped silently instead of reaching the platform loader.
        if(!TextUtils.isEmpty(url))
            super.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	// Back is consumed only when the flag is on and there is history to go back to; otherwise
    	// the default handling runs, so the Activity can still close.
    	if (keyCode == KeyEvent.KEYCODE_BACK && this.isNeedGoBack) {
    		if(this.canGoBack()){
    			goBack();
    			return true;
    		}
    		ret = super.onKeyDown(keyCode, event);
    	} else {
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }


    private class WiseClient extends WebViewClient
    {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(mListener!=null) mListener.onPageStarted(view,url,favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // tel: links open the dialer with the number filled in and are never loaded in the
            // page.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                mContext.startActivity(intent);
                return true;
            }
        	// The listener is only notified; returning false lets the WebView load every non-tel
        	// URL itself.
        	if(mListener!=null) mListener.shouldOverrideUrlLoading(view,url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The listener runs before the superclass callback, not after it.
            if(mListener != null) mListener.onPageFinish(view,url);
            super.onPageFinished(view, url);
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if(mListener != null) mListener.onLoadError(view,request,error);

        }
    }
    public void setOnWebViewListener(OnWebViewListener listener)
    {
        mListener=listener;
    }


	/**
	 * 同步cookie
	 * @param baseurl
	 * @param cookieValue
	 */
	@TargetApi(21)
	public void syncCookie(String baseurl, String cookieValue) {
		if (cookieManager == null) {
			cookieManager = CookieManager.getInstance();
		}
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(baseurl, cookieValue);
		// flush() exists from API 21, hence the TargetApi mark; it writes the cookie to persistent
		// storage at once.
		cookieManager.flush();
	}

	/**
	 * 在webView有效期内同步cookie
	 * 
	 * @param context
	 *            上下文
	 * @param baseUrl
	 *            webView.url
	 */
	public void syncCookie(Context context, String baseUrl) {
		// Clears all stored cookies, then sets a single JSESSIONID cookie for baseUrl from
		// CookieLoader. Any exception is logged and swallowed, which can leave the store already
		// cleared.
		try {
			LogUtils.logDebug("Nat: webView.syncCookie.url", baseUrl);

			// createInstance must run before CookieSyncManager.getInstance() is called further
			// down.
			CookieSyncManager.createInstance(context);

			if (cookieManager == null) {
				cookieManager = CookieManager.getInstance();
			}
			cookieManager.setAcceptCookie(true);
			// 5.0及以上
			if (Build.VERSION.SDK_INT >= 21) {
				cookieManager.removeSessionCookie();
			} else {
				cookieManager.removeSessionCookie();
			}
			// This removes cookies for every site, not only for baseUrl.
			cookieManager.removeAllCookie();

			String oldCookie = cookieManager.getCookie(baseUrl);
			if (oldCookie != null) {
				LogUtils.logDebug("Nat: webView.syncCookieOutter.oldCookie",
						"[redacted]");
			}
			List<Cookie> cookies = CookieLoader.loadCookies(context);
			if (cookies != null) {
				// The first cookie is used when only one is loaded.
				Cookie cookie = cookies.get(0);
				// 多个cookie时取域名与服务器地址匹配的一个
				if (cookies.size() > 1) {
					String serverUrl = WiseApplication.getServerUrl();

					// The match is a substring test on the server URL, on the JSESSIONID cookie. If
					// nothing matches, the first cookie is kept.
					for (Cookie c : cookies) {
						if (!serverUrl.contains(c.getDomain()) || !"JSESSIONID".equals(c.getName()))
							continue;
						cookie = c;
						break;
					}
				}

				// Example: value abc, domain example.com and path / give
				// "JSESSIONID=abc;domain=example.com;path=/"; the name is JSESSIONID whichever
				// cookie was picked.
				String cookieValue = String
						.format("JSESSIONID=%s", cookie.getValue())
						.concat(String.format(";domain=%s",
								cookie.getDomain()))
						.concat(String.format(";path=%s", cookie.getPath()));

				cookieManager.setCookie(baseUrl, cookieValue);

				CookieSyncManager.getInstance().sync(); // 同步一下cookie
			}
			// The cookie is read back only for the debug log.
			String newCookie = cookieManager.getCookie(baseUrl);
			if (newCookie != null) {
				LogUtils.logDebug("Nat: webView.syncCookie.newCookie", "[redacted]");
			}
		} catch (Exception e) {
			LogUtils.logError("Nat: webView.syncCookie failed", e.toString());
		}
	}

}
