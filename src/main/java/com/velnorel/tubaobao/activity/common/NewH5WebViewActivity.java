/*
 * Hosts a web page in a WebView, copies the app's stored login cookies into the WebView cookie
 * store, and exposes a small JavaScript bridge named "tbbcrm" before the page loads. When the
 * intent marks it as a detail page, it also sends several independent POST requests for
 * privileges, custom menus, layout and record counts. Their asynchronous responses fill fields
 * that the bottom bar's New, Related and More popup menus read later, so a menu opened before a
 * response arrives sees defaults. File inputs on the page are answered through a shared pair of
 * pending ValueCallbacks: a popup of pick/capture options starts another activity with a request
 * code, and onActivityResult or the permission callback later hands back Uris or null. Menu
 * actions open other screens, including further instances of this activity, with fixed request
 * codes.
 */
package com.velnorel.tubaobao.activity.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.a.a.a.c.i;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperCancelClickListener;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.tubaobao.activity.crm.account.AssignAndShareInitDataActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactDetailActivity;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity;
import com.velnorel.tubaobao.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.customizable.GenericCommentActivity;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.MessageDialogHelper;
import com.velnorel.tubaobao.model.CustomizableLayoutJsonEntity;
import com.velnorel.tubaobao.model.RecordCustomMenuEntity;
import com.velnorel.tubaobao.model.RecordMenu;
import com.velnorel.tubaobao.model.SerializableMap;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.model.webview.ReWebChomeClient;
import com.velnorel.tubaobao.model.webview.WiseH5WebView;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.file.FilePathResolver;
import com.velnorel.tubaobao.utils.file.FileUtils;
import com.velnorel.tubaobao.utils.http.CookieLoader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

/**
 * ReWebChomeClient calls back into the two file chooser methods, and WiseH5WebView reports page
 * events through the OnWebViewListener methods; both are wired up in initData.
 */
public class NewH5WebViewActivity extends BaseActivity implements ReWebChomeClient.OpenFileChooserCallBack, WiseH5WebView.OnWebViewListener {

    private ImageView backButton;
    private TextView titleText;
    private WiseH5WebView webView;
    private LinearLayout bottomLayout;
    private RelativeLayout newButton, relateButton, moreButton;

    /**
     * Raw URL extra; a value not starting with "http" is treated as relative and expanded into
     * pageUrl.
     */
    private String h5UrlStr;
    private String pageUrl;
    private String titleValue;

    /**
     * Sent as id or objectId in every server request and written into the prefill data of records
     * created from the menus; an empty or null value makes buildEntityData and buildHomeFilter add
     * nothing.
     */
    private String entityId; // 当前entity Id
    private String entityName;
    /**
     * Only read by the bridge's backActivity, where it selects result code 3107 when entityId is
     * empty.
     */
    private String relativeId;

    /**
     * Cleared whenever the in-app picker (request code 1111) returns, and passed to
     * EventImgFileListActivity when the file upload option opens it.
     */
    protected ArrayList<String> photoList; // 存放选择的图片
    protected StringBuffer photoBuffer; // 用于拼接选择的图片，供在转入多选图片窗口时使用
    /**
     * Null until the getCustomMenu response arrives, and stays null when the record is missing or
     * deleted; showNewMenu then builds an empty list.
     */
    private List<RecordMenu> recordMenus;
    /**
     * Menu label to entity name; showNewMenu and onNewMenuClick fall back to it only when
     * recordMenus is an empty list.
     */
    private Map<String, String> relateItemsMap;
    /**
     * Target entity name to the field names that must receive the current entityId when a related
     * record is created.
     */
    private Map<String, List<String>> referenceFieldNameMap;
    /**
     * Shared by showFileChooserMenu and showMoreMenu: each rebuilds it before showing its popup,
     * and its click listener looks the tapped label up by position in this field.
     */
    private ArrayList<String> menuItems;

    private String showLabel;
    /**
     * Only written by the permission result for request code 0; stays true unless every requested
     * permission there was granted.
     */
    public boolean permissionDenied = true;
    /**
     * The five create flags stay false until the checkPrivileges response arrives, so a New menu
     * tapped earlier reports missing privileges.
     */
    private boolean activityPrivilege;
    private boolean approvalPrivilege;
    private boolean contactPrivilege;
    private boolean accountPrivilege;

    private Map<String, String> layoutData;
    private boolean taskPrivilege;

    /**
     * Filled from the checkGenericEntityPrivilegeOn response by the last digit of each privilege
     * code; showMoreMenu offers only the entries whose flag is true when it opens.
     */
    private boolean distributePrivilege;
    private boolean sharePrivilege;
    private boolean editPrivilege;
    private boolean deletePrivilege;
    /**
     * Set from the layout response; when true the More menu gains a comment entry.
     */
    private boolean commentEnabled = false;

    /**
     * Keyed by "Task", "Activity" or "Approval"; each value is a comma-separated list of layout
     * field names that buildShowFields turns into a summary string.
     */
    private Map<String, String> recordMenuShowFieldsMap;
    private String entityLabel;

    /**
     * Rebuilt on every New menu open so its contents match the popup; the click handler resolves
     * the tapped view's tag against this list.
     */
    private List<RecordMenu> relateMenus;

    /**
     * Related entity key to record count, replaced on every onResume while the related button is
     * visible; null until the first valid response.
     */
    private Map<String, Integer> recordCounts; // 相关详情页数量

    /**
     * Chooses detail mode: bottom bar shown and menu data loaded; otherwise the bar is hidden and
     * only the page is loaded.
     */
    public boolean isJjctyDetailPage = false;

    /**
     * Passed URL-encoded into the follow-up creation pages opened by openEntityPage.
     */
    public String location = "";

    /**
     * initViews must run before initData, because initData writes into titleText, bottomLayout,
     * relateButton and webView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_h5_webview_activity);

        initViews();
        initData();
    }


    /**
     * Looks up every view and attaches the click listeners; the back arrow closes the activity
     * outright, unlike the hardware back key, which first walks WebView history.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.new_h5_webview_activity_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.new_h5_webview_activity_title_tv);
        webView = (WiseH5WebView) findViewById(R.id.new_h5_webview_activity_webview_main);
        bottomLayout = (LinearLayout) findViewById(R.id.new_h5_webview_activity_bottom_lay);
        newButton = (RelativeLayout) findViewById(R.id.new_h5_webview_activity_new_btn);
        relateButton = (RelativeLayout) findViewById(R.id.new_h5_webview_activity_relate_btn);
        moreButton = (RelativeLayout) findViewById(R.id.new_h5_webview_activity_more_btn);

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewMenu(view);
            }
        });

        relateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRelateMenu(view);
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });
    }

    /**
     * Sent as the historyId and layoutType parameters of the layout request.
     */
    private String emptyString = "";

    /**
     * Reads the extras, optionally starts the detail-mode requests, then configures the WebView
     * and loads the page. The request callbacks run later in any order and only fill fields, so
     * none depends on another having finished.
     */
    private void initData() {
        photoList = new ArrayList<String>();
        photoBuffer = new StringBuffer();
        final Intent intent = getIntent();
        if (intent != null) {
            titleValue = getIntent().getStringExtra("titleValue");

            entityId = getIntent().getStringExtra("entityId");
            relativeId = getIntent().getStringExtra("relativeId");
            entityName = getIntent().getStringExtra("entityName");

            h5UrlStr = intent.getStringExtra("h5UrlStr");
            isJjctyDetailPage = intent.getBooleanExtra("isJjctyDetailPage", false);
            if (!i.b(titleValue)) {
                titleText.setText(titleValue);
            }

            // The four requests are fired together without waiting; each handler writes only its
            // own fields.
            if (isJjctyDetailPage) {
                location = intent.getStringExtra("location");

                bottomLayout.setVisibility(View.VISIBLE);
                // Only this entity gets the Related button, and onResume queries counts only while
                // that button is visible.
                if ("e__jjcty".equals(entityName)) {
                    relateButton.setVisibility(View.VISIBLE);
                }

                // 加载菜单权限
                loadPrivileges();
                loadEntityPrivileges();
                loadCustomMenu();
                loadRecordLayout();
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }

        // 注册供网页调用的JavaScript接口
        if (jsBridge == null) {
            jsBridge = new JsBridge();
        }
        // The page reaches these methods as window.tbbcrm.<method>(...); only methods marked
        // @JavascriptInterface in JsBridge are exposed.
        webView.addJavascriptInterface(jsBridge, "tbbcrm");
        webView.setOnWebViewListener(this);
        webView.setIsNeedGoBack(true);

        if (!h5UrlStr.startsWith("http")) {
            pageUrl = HttpUtils.getAbsoluteUrl(h5UrlStr);
        } else {
            pageUrl = h5UrlStr;
        }

        ensureUploadDir();

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        // Appends an app identifier token to the WebView's default user agent so the page can tell
        // it runs inside this app.
        String appendMsg = webSettings.getUserAgentString();
        appendMsg += " " + "TuBaoBao Android/3.8.5_1829(2026092215)";
        webSettings.setUserAgentString(appendMsg);
        // Every load goes to the network rather than the HTTP cache, so pages reflect the latest
        // server state.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Pins text zoom at 100% so the system font size setting does not rescale the page layout.
        webSettings.setTextZoom(100);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The chrome client forwards file input requests to openFileChooserCallBack or
        // showFileChooserCallBack on this activity.
        webView.setWebChromeClient(new ReWebChomeClient(this));

        // Cookies must be in the WebView store before loadUrl, otherwise the first request would
        // go out without the login session.
        syncCookies(this, pageUrl);

        webView.loadUrl(pageUrl);
    }

    // 加载自定义菜单
    private void loadCustomMenu() {
        // Posts the entity name and id to the custom menu endpoint. A null result or one marked
        // deleted shows the "record deleted" toast and leaves all menu fields unset; otherwise the
        // related items, record menus, reference fields, show-field map and labels are stored for
        // the New menu and event pages.
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityName", entityName);
        requestParams.put("entityId", entityId);
        HttpUtils.post("mobileApp/getCustomMenu", requestParams, new JsonResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String responseString) {
                LogUtils.logError("AsyncHttpClient", responseString);
                if (JsonUtil.hasError(responseString)) {
                    ToastUtils.showToast(NewH5WebViewActivity.this, JsonUtil.getErrorMessage(responseString));
                } else {
                    RecordCustomMenuEntity customMenus = JsonUtil.fromJson(responseString, new TypeToken<RecordCustomMenuEntity>() {
                    });
                    // True when the entity is null or when it parsed but is flagged deleted.
                    if (customMenus != null && customMenus.isDeleted() || customMenus == null) {
                        Toast.makeText(NewH5WebViewActivity.this, getResources().getString(R.string.current_record_is_delete), Toast.LENGTH_LONG).show();
                    } else {
                        relateItemsMap = customMenus.getRelateItemsMap();
                        recordMenus = customMenus.getRecordMenu();
                        referenceFieldNameMap = customMenus.getReferenceFieldNameMap();
                        recordMenuShowFieldsMap = customMenus.getRecordMenuShowFields();
                        showLabel = customMenus.getShowLabel();
                        entityLabel = customMenus.getEntityLabel();
                    }
                }
            }
        });
    }

    // 初始化菜单权限
    private void loadPrivileges() {
        // Sends a JSON array of privilege codes with the record id and reads back a map of code to
        // Boolean. Only the five create flags are read from the response; an error reply toasts
        // and leaves all flags false.
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(Privileges.CREATE_CONTACT.getCode());
        pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());
        pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
        pCodeList.add(Privileges.CREATE_APPROVAL.getCode());
        pCodeList.add(Privileges.CREATE_TASK.getCode());
        pCodeList.add(3317);
        pCodeList.add(1);

        RequestParams requestParams = new RequestParams();

        // The list is serialized to a JSON array string, which the endpoint receives as the single
        // pCodeList parameter.
        String pCodeListJson = JsonUtil.toJson(pCodeList);

        requestParams.put("pCodeList", pCodeListJson);

        requestParams.put("objectId", entityId);

        HttpUtils.post("mobileApp/checkPrivileges", requestParams, new JsonResponseHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String responseString) {
                LogUtils.logError("AsyncHttpClient", responseString);
                if (JsonUtil.hasError(responseString)) {
                    Toast.makeText(NewH5WebViewActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                } else {
                    Map<Integer, Boolean> privilegesData = JsonUtil.fromJson(responseString, new TypeToken<Map<Integer, Boolean>>() {
                    });
                    // A null map from parsing sets every flag to false rather than leaving the
                    // previous value.
                    contactPrivilege = privilegesData != null ? privilegesData.get(Privileges.CREATE_CONTACT.getCode()) : false;
                    accountPrivilege = privilegesData != null ? privilegesData.get(Privileges.CREATE_ACCOUNT.getCode()) : false;
                    activityPrivilege = privilegesData != null ? privilegesData.get(Privileges.CREATE_ACTIVITY.getCode()) : false;
                    approvalPrivilege = privilegesData != null ? privilegesData.get(Privileges.CREATE_APPROVAL.getCode()) : false;
                    taskPrivilege = privilegesData != null ? privilegesData.get(Privileges.CREATE_TASK.getCode()) : false;
                }
            }
        });
    }

    // 加载详情页权限
    private void loadEntityPrivileges() {
        // Reads the record-level privilege map and assigns flags by the last decimal digit of each
        // code: 3 edit, 4 delete, 5 and 6 distribute and share. For entity names starting with
        // "e__" a code ending in 5 means distribute; for other names it means share. For example a
        // code 1235 sets distributePrivilege on "e__abc" but sharePrivilege on "Account". Codes
        // ending in any other digit are ignored.
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityName", entityName);
        requestParams.put("objectId", entityId);
        HttpUtils.post("mobileApp/checkGenericEntityPrivilegeOn", requestParams, new JsonResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String responseString) {
                LogUtils.logError("AsyncHttpClient", responseString);
                if (!JsonUtil.isValidJson(responseString)) {
                    ToastUtils.showToast(NewH5WebViewActivity.this, getString(R.string.request_data_wrong));
                } else if (JsonUtil.hasError(responseString)) {
                    ToastUtils.showToast(NewH5WebViewActivity.this, JsonUtil.getErrorMessage(responseString));
                } else {
                    Map<Integer, Boolean> privilegesData = JsonUtil.fromJson(responseString, new TypeToken<Map<Integer, Boolean>>() {
                    });
                    Set<Integer> keys = privilegesData.keySet();
                    for (Integer key : keys) {
                        switch (key % 10) {
                            case 3:
                                editPrivilege = privilegesData.get(key);
                                break;
                            case 4:
                                deletePrivilege = privilegesData.get(key);
                                break;
                            case 5:
                            case 6:
                                if (entityName.startsWith("e__")) {
                                    if (key % 10 == 5) {
                                        distributePrivilege = privilegesData.get(key);
                                    } else {
                                        sharePrivilege = privilegesData.get(key);
                                    }
                                } else {
                                    if (key % 10 == 5) {
                                        sharePrivilege = privilegesData.get(key);
                                    } else {
                                        distributePrivilege = privilegesData.get(key);
                                    }
                                }
                                break;
                        }
                    }
                }
            }

        });
    }

    /**
     * Requests the record's view layout; invalid JSON, a general error and the two named errors
     * each only show a toast. On success it keeps the field-to-display-value map used by
     * buildShowFields and whether comments are enabled.
     */
    public void loadRecordLayout() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityName", entityName);
        requestParams.put("entityId", entityId);
        requestParams.put("isView", true);
        requestParams.put("historyId", emptyString);
        requestParams.put("layoutType", emptyString);
        HttpUtils.post("mobileApp/queryCustomizableLayout", requestParams, new JsonResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String responseString) {
                LogUtils.logDebug("response:", responseString);
                if (!JsonUtil.isValidJson(responseString)) {
                    ToastUtils.showToast(NewH5WebViewActivity.this, R.string.backend_has_been_settings_layout);
                } else {
                    if (JsonUtil.hasError(responseString)) {
                        String errMsg = JsonUtil.getErrorMessage(responseString);
                        ToastUtils.showToast(NewH5WebViewActivity.this, errMsg);
                    } else if (JsonUtil.hasKey(responseString, "NotCurrentFZRError")) {
                        String notCurFzMsg = JsonUtil.getValue(responseString, "NotCurrentFZRError");
                        ToastUtils.showToast(NewH5WebViewActivity.this, notCurFzMsg);
                    } else if (JsonUtil.hasKey(responseString, "NoFZRError")) {
                        String noFzMsg = JsonUtil.getValue(responseString, "NoFZRError");
                        ToastUtils.showToast(NewH5WebViewActivity.this, noFzMsg);
                    } else {
                        CustomizableLayoutJsonEntity customizableLayoutJsonEntity = JsonUtil.parseLayoutEntity(responseString);
                        layoutData = customizableLayoutJsonEntity.getData();
                        commentEnabled = customizableLayoutJsonEntity.getUseComment();
                    }
                }
            }
        });
    }

    // 将cookie登录信息同步到webview
    private void syncCookies(Context context, String url) {
        // Clears session cookies, then writes each cookie loaded by CookieLoader under its own
        // domain with domain and path attributes, flushing after each write. A cookie with name n,
        // value v, domain d and path "/" is stored as "n=v;domain=d;path=/". Only lengths are
        // logged, never values, and any exception is logged and swallowed so the page still loads.
        try {
            LogUtils.logDebug("Nat: webView.syncCookie.url", url);
            // Before API 21 the legacy sync manager must exist before CookieManager is used and
            // synced.
            if (Build.VERSION.SDK_INT < 21) {
                // 如果SDK版本< 21 就用该方法
                CookieSyncManager.createInstance(context);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.removeSessionCookie();
                cookieManager.flush();
            } else {
                cookieManager.removeSessionCookie();
                CookieSyncManager.getInstance().sync();
            }

            String oldCookie = cookieManager.getCookie(url);
            if (oldCookie != null) {
                LogUtils.logDebug("Nat: webView.syncCookieOutter.oldCookie", "length=" + oldCookie.length());
            }

            List<Cookie> cookies = CookieLoader.loadCookies(this);
            if (cookies != null) {
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie cookie = cookies.get(i);
                    String cookievar = String.format("%s=%s", cookie.getName(), cookie.getValue());
                    String cookiedomain = String.format(";domain=%s", cookie.getDomain());
                    String cookiepath = String.format(";path=%s", cookie.getPath());
                    // The cookie's own domain is used as the URL key, so it applies to that host
                    // regardless of which url is being loaded.
                    cookieManager.setCookie(cookie.getDomain(), cookievar + cookiedomain + cookiepath);
                    if (Build.VERSION.SDK_INT >= 21) {
                        cookieManager.flush();
                    } else {
                        CookieSyncManager.getInstance().sync();
                    }
                }
            }

            String newCookie = cookieManager.getCookie(url);
            if (newCookie != null) {
                LogUtils.logDebug("Nat: webView.syncCookie.newCookie", "length=" + newCookie.length());
            }

        } catch (Exception e) {
            LogUtils.logError("Nat: webView.syncCookie failed", e.toString());
        }

    }

    @Override
    public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
    }

    @TargetApi(23)
    @Override
    public void onLoadError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        int errorCode = webResourceError.getErrorCode();
        CharSequence description = webResourceError.getDescription();

        String s = description.toString();

    }

    @Override
    public void onPageFinish(WebView webView, String s) {

    }

    @Override
    public void onReceivedTitle(WebView webView, String s) {
        if (titleValue != null && "".equals(titleValue)) {

        }
    }

    /**
     * Returning false lets the WebView load every navigation itself inside this activity.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String s) {
        return false;
    }

    /**
     * Back first walks the WebView's history; only when there is no page to return to does the
     * default handling close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    /**
     * Resumes WebView timers and rendering, registers the bridge again, and refreshes the related
     * counts so labels show current numbers after returning from a creation screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();

        if (jsBridge == null) {
            jsBridge = new JsBridge();
        }
        webView.addJavascriptInterface(jsBridge, "tbbcrm");

        if (relateButton != null && relateButton.getVisibility() == View.VISIBLE) {
            queryRecordCount();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }


    /**
     * The WebView is destroyed before the activity's own teardown so it releases its resources
     * while the window still exists.
     */
    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }


    // 文件选择、拍照、录像及扫码的回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 photo capture, 5 video capture, 1111 the in-app image list (which
        // reports success as 1112), 4 system pickers, 2 and 3 scanned codes. For example code 1111
        // with result 0 matches this first test, so null goes to the pending callback and the page
        // can open its chooser again.
        if ((requestCode == 1111 && resultCode != 1112) ||
                (requestCode == 1 && resultCode != Activity.RESULT_OK) ||
                (requestCode == 5 && resultCode != Activity.RESULT_OK)) {
            // 既不是图库，也不是拍照，说明是取消
            if (Build.VERSION.SDK_INT >= 21) {
                if (filePathCallbackArray != null) {
                    filePathCallbackArray.onReceiveValue(null);
                    filePathCallbackArray = null;
                }
            } else {
                if (filePathCallback != null) {
                    // 取消后调用回调函数，不然网页就会一直等待回调上传文件
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
            return;
        }

        // Only reached for results that were not cancellations of codes 1, 5 or 1111.
        super.onActivityResult(requestCode, resultCode, data);

        // 拍照的结果
        if (requestCode == 1) {
            // cameraImageUri is set by createImageFile through Uri.fromFile, so in that flow its
            // scheme is "file": the path is used directly and a media scan broadcast makes the
            // photo visible to gallery apps.
            String filePath = null;
            if ("file".equals(cameraImageUri.getScheme())) {
                filePath = cameraImageUri.getPath();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraImageUri);
                sendBroadcast(intent);
            } else {
                Cursor cursor = getContentResolver().query(cameraImageUri, null, null, null, null);
                cursor.moveToFirst();
                filePath = cursor.getString(1);
            }
            // The path must be non-empty and the file must exist, otherwise the pending callback
            // receives null.
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                Uri result = Uri.fromFile(new File(filePath));
                if (Build.VERSION.SDK_INT >= 21) {
                    if (filePathCallbackArray != null) {
                        Uri[] uris = {result};
                        filePathCallbackArray.onReceiveValue(uris);
                        filePathCallbackArray = null;
                    }
                } else {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(result);
                        filePathCallback = null;
                    }
                }
            } else {
                resetFileChooserCallbacks();
            }
        } else if (requestCode == 1111) {
            photoList.clear();
            photoBuffer = new StringBuffer();

            ArrayList<String> fileList = data == null ? null : data.getStringArrayListExtra("files");
            if (fileList != null && fileList.size() > 0) {
                Uri[] results = new Uri[fileList.size()];
                for (int i = 0; i < fileList.size(); i++) {
                    String fileStr = fileList.get(i);
                    if (fileStr == null || "".equals(fileStr)) {
                        continue;
                    }
                    // A non-zero path type is converted through FileUtils.toFile before the
                    // existence check.
                    if (FileUtils.getPathType(fileStr) != 0) {
                        fileStr = FileUtils.toFile(fileStr).getPath();
                    }
                    File compressedFile = new File(fileStr);
                    if (compressedFile.exists()) {
                        results[i] = Uri.fromFile(compressedFile);
                    }
                }
                if (filePathCallbackArray != null) {
                    filePathCallbackArray.onReceiveValue(results);
                    filePathCallbackArray = null;
                }
            } else {
                resetFileChooserCallbacks();
            }
        } else if (requestCode == 2) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                final String result = bundle.getString("result");
                if (result.toString().matches("((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?")) {
                    Intent intent = new Intent(NewH5WebViewActivity.this, MyMessageWebViewActivity.class);
                    intent.putExtra("loadUrl", result);
                    intent.putExtra("titleValue", "扫码结果");
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(NewH5WebViewActivity.this, "扫码结果:" + result);
                }
            }
        } else if (requestCode == 3) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                final String result = bundle.getString("result");
                if (result.startsWith("wisecrm://login/")) {
                    // 向服务器端拿到登录数据后，在另一个登录终端登录
                    requestScanLogin(result);
                } else {
                    if (result.toString().matches("((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?")) {
                        Intent intent = new Intent(NewH5WebViewActivity.this, MyMessageWebViewActivity.class);
                        intent.putExtra("loadUrl", result);
                        intent.putExtra("titleValue", "扫码结果");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(NewH5WebViewActivity.this, AuthorizedLoginActivity.class);
                        intent.putExtra("qrCodeValue", result);
                        intent.putExtra("isAuthorizedLogin", false);
                        startActivity(intent);
                    }
                }
            }
        } else if (requestCode == 5) {
            handleCaptureResult(data);
        } else if (requestCode == 4) {
            // 相册/文件选择：非视频的 content:// URI 先复制到应用私有目录，再回传给 WebView
            try {
                // Only the API 21+ callback is served here. Each picked Uri is passed through
                // copyUriToLocal so the page receives local file Uris; an empty result or any
                // exception answers the callback with null so the page does not wait.
                if (filePathCallbackArray == null) {
                    LogUtils.logDebug("H5FileChooser", "onActivityResult: uploadMsgArray 为空，忽略本次选择");
                } else {
                    Uri[] results = parseResultUris(resultCode, data);
                    if (results != null && results.length >= 1) {
                        Uri[] localResults = new Uri[results.length];
                        for (int k = 0; k < results.length; k++) {
                            localResults[k] = copyUriToLocal(results[k]);
                        }
                        LogUtils.logDebug("H5FileChooser", "onActivityResult: 回传 " + localResults.length
                                + " 个文件, first=" + localResults[0]);
                        filePathCallbackArray.onReceiveValue(localResults);
                        filePathCallbackArray = null;
                    } else {
                        resetFileChooserCallbacks();
                        ToastUtils.showToast(NewH5WebViewActivity.this, "未获取到选择的文件，请重试");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logDebug("H5FileChooser", "onActivityResult 异常:" + e);
                resetFileChooserCallbacks();
            }
        }
    }

    /**
     * 将外部 content:// URI 复制到应用私有目录下的临时文件，返回 file:// URI。
     * 非 content:// URI 与视频原样返回；复制失败时返回路径兜底的结果。
     */
    private Uri copyUriToLocal(Uri srcUri) {
        // Non-content Uris return unchanged, and content Uris whose MIME type starts with "video/"
        // also return unchanged; everything else is copied into the "h5_upload" folder under app
        // storage.
        if (srcUri == null) return null;
        if (!"content".equals(srcUri.getScheme())) return srcUri;

        String mime = null;
        try {
            mime = getContentResolver().getType(srcUri);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        boolean isAllowed = true;
        if (mime != null) {
            // 视频保持原 URI，其它类型复制
            isAllowed = !mime.startsWith("video/");
        }
        if (!isAllowed) return srcUri;

        InputStream in = null;
        OutputStream out = null;
        File dstFile = null;
        try {
            // The extension comes from a substring of the MIME type and defaults to ".jpg" for
            // anything unrecognised or unknown, so "image/png" gives ".png" and "application/pdf"
            // gives ".jpg".
            String ext = ".jpg";
            if (mime != null) {
                if (mime.contains("png")) ext = ".png";
                else if (mime.contains("gif")) ext = ".gif";
                else if (mime.contains("webp")) ext = ".webp";
                else if (mime.contains("bmp")) ext = ".bmp";
            }
            File baseDir = getExternalFilesDir(null);
            if (baseDir == null) baseDir = getFilesDir();
            File dir = new File(baseDir, "h5_upload");
            // When the folder cannot be created the original Uri is passed on unchanged.
            if (!dir.exists() && !dir.mkdirs()) {
                return srcUri;
            }
            // Name is "IMG_" plus the current time in milliseconds plus the extension.
            dstFile = new File(dir, "IMG_" + System.currentTimeMillis() + ext);
            in = getContentResolver().openInputStream(srcUri);
            if (in == null) {
                // 系统返回 null InputStream 时，尝试文件路径兜底
                return resolveFilePath(srcUri);
            }
            out = new FileOutputStream(dstFile);
            byte[] buffer = new byte[8 * 1024];
            int read;
            long total = 0;
            // 20 * 1024 * 1024 = 20,971,520 bytes; the count is checked before each write, so a
            // larger source throws, its partial copy is deleted in the catch block, and the path
            // fallback is used instead.
            final long MAX_SIZE = 20 * 1024 * 1024; // 拷贝副本保留 20MB 上限
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (total > MAX_SIZE) {
                    throw new IOException("file too large");
                }
                out.write(buffer, 0, read);
            }
            out.flush();
            LogUtils.logDebug("H5FileChooser", "已拷贝为本地文件:" + dstFile.getAbsolutePath() + ", size=" + total);
            return Uri.fromFile(dstFile);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logDebug("H5FileChooser", "拷贝失败，尝试路径兜底:" + e);
            // 删除半成品文件，避免 WebView 读到不完整的文件
            if (dstFile != null && dstFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dstFile.delete();
            }
            // 路径兜底：拷贝失败时，尝试解析文件路径，直接使用 file:// URI
            return resolveFilePath(srcUri);
        } finally {
            // Both streams are closed on every exit path, including the early returns and the
            // fallback.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 解析 content:// URI 对应的真实文件路径，返回 file:// URI。
     * 解析失败或文件不存在时返回原 URI。
     */
    private Uri resolveFilePath(Uri srcUri) {
        // FilePathResolver maps the content Uri to a path; only an existing regular file is
        // accepted, so a directory or missing path falls back to the original Uri.
        try {
            String path = FilePathResolver.resolve(this, srcUri);
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                if (f.exists() && f.isFile()) {
                    LogUtils.logDebug("H5FileChooser", "路径兜底成功:" + path);
                    return Uri.fromFile(f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.logDebug("H5FileChooser", "兜底失败，回退原 uri:" + srcUri);
        return srcUri;
    }

    /**
     * Sends the scanned login code to the server; a reply without error that contains the success
     * key opens the authorization screen with isAuthorizedLogin true, and any other reply or a
     * transport failure shows a toast.
     */
    private void requestScanLogin(String qrCodeStr) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("qrCodeStr", qrCodeStr);

        HttpUtils.post("/mobileApp/scanLoginScanSuccess", requestParams, new JsonResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String responseString) {
                if (JsonUtil.hasError(responseString)) {
                    ToastUtils.showToast(NewH5WebViewActivity.this, JsonUtil.getErrorMessage(responseString));
                } else {
                    boolean success = JsonUtil.hasKey(responseString, "success");

                    if (success) {
                        // 登录另一个终端
                        Intent intent = new Intent(NewH5WebViewActivity.this, AuthorizedLoginActivity.class);
                        intent.putExtra("qrCodeValue", qrCodeStr);
                        intent.putExtra("isAuthorizedLogin", true);
                        startActivity(intent);
                    } else {
                        ToastUtils.showToast(NewH5WebViewActivity.this, "扫码失败");
                    }
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                ToastUtils.showToast(NewH5WebViewActivity.this, "扫码失败");
            }
        });

    }

    /**
     * Set only on the API 21+ path; its presence decides between the system chooser and the in-app
     * image list.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Filled by either chooser path and read by acceptsType and the image-list decision.
     */
    private String[] acceptTypes;
    private ValueCallback<Uri> filePathCallback; // <5.0
    private ValueCallback<Uri[]> filePathCallbackArray; // >=5.0
    /**
     * Held so the permission callback can start the same intent once access is granted.
     */
    private Intent pendingIntent;

    // android 系统版本低于android 5.0走这个方法打开文件对话框
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> filePathCallback, String acceptType) {
        this.filePathCallback = filePathCallback;
        this.acceptTypes = TextUtils.isEmpty(acceptType) ? null : acceptType.split(",");
        showFileChooserMenu();
    }

    // android 系统版本大于等于android 5.0走这个方法打开文件对话框
    @Override
    public void showFileChooserCallBack(WebView webView, ValueCallback<Uri[]> filePathCallbackArray, WebChromeClient.FileChooserParams fileChooserParams) {
        // Stores the callback and params, copies the accept types and logs them before showing the
        // option popup.
        this.filePathCallbackArray = filePathCallbackArray;
        this.fileChooserParams = fileChooserParams;
        this.acceptTypes = this.fileChooserParams.getAcceptTypes();

        LogUtils.logDebug("H5FileChooser", "onShowFileChooser accept=" + (acceptTypes == null ? "null" : TextUtils.join(",", acceptTypes))
                + ", capture=" + fileChooserParams.isCaptureEnabled() + ", mode=" + fileChooserParams.getMode());

        showFileChooserMenu();
    }

    // 先展示选择弹窗，再根据需要申请权限
    public void showFileChooserMenu() {
        // Builds the option labels from the accept types: video options first, then image options,
        // and file upload plus photo when neither matches. For example accept ["video/mp4",
        // "image/png"] yields four options. The click listener compares the tapped label against
        // the same literal strings, so added labels and compared labels must stay identical.
        menuItems = new ArrayList<>();
        boolean isVideo = acceptsType("video/");
        boolean isImage = acceptsType("image/");
        if (isVideo) {
            menuItems.add("拍摄视频");
            menuItems.add("从相册选择视频");
        }
        if (isImage) {
            menuItems.add("拍照上传");
            menuItems.add("从相册选择图片");
        }
        if (menuItems.isEmpty()) {
            menuItems.add("文件上传");
            menuItems.add("拍照上传");
        }

        PopupMenuHelper.showOperMenu(this, webView, menuItems, null, new OperItemClickListener() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                String label = menuItems.get(position);
                if ("拍摄视频".equals(label)) {
                    pendingIntent = createVideoCaptureIntent();
                    // Without a camera app the callback is answered with null at once, so the page
                    // is not left waiting.
                    if (pendingIntent.resolveActivity(getPackageManager()) == null) {
                        ToastUtils.showToast(NewH5WebViewActivity.this, "未找到可用的相机应用");
                        resetFileChooserCallbacks();
                        return;
                    }
                    // Missing camera permission requests it with code 2; the capture then starts
                    // from onRequestPermissionsResult using pendingIntent.
                    if (ActivityCompat.checkSelfPermission(NewH5WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showToast(NewH5WebViewActivity.this, "请检查相机权限是否开启");
                        ActivityCompat.requestPermissions(NewH5WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
                    } else {
                        startActivityForResult(pendingIntent, 5);
                    }
                } else if ("从相册选择视频".equals(label)) {
                    pendingIntent = createVideoPickIntent();
                    startActivityForResult(pendingIntent, 4);
                } else if ("文件上传".equals(label)) {
                    pendingIntent = createFileChooserIntent();
                    // 需要判断存储权限
                    if (ActivityCompat.checkSelfPermission(NewH5WebViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showToast(NewH5WebViewActivity.this, "请检查存储权限是否开启");
                        ActivityCompat.requestPermissions(NewH5WebViewActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    } else {
                        if (fileChooserParams != null && !"image/*".equals(acceptTypes[0])) {
                            startActivityForResult(pendingIntent, 4);
                        } else {
                            startActivityForResult(pendingIntent, 1111);
                        }
                    }
                } else if ("从相册选择图片".equals(label)) {
                    pendingIntent = createImagePickIntent();
                    startActivityForResult(pendingIntent, 4);
                } else if ("拍照上传".equals(label)) {
                    pendingIntent = createCameraIntent();
                    if (ActivityCompat.checkSelfPermission(NewH5WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showToast(NewH5WebViewActivity.this, "请检查相机权限是否开启");
                        ActivityCompat.requestPermissions(NewH5WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
                    } else {
                        startActivityForResult(pendingIntent, 1);
                    }
                }
            }
        }, new OperCancelClickListener() {
            @Override
            public void OnOperCancelClick(View view) {
                // 取消后调用回调函数，不然网页就会一直等待回调上传文件
                resetFileChooserCallbacks();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                // 取消后调用回调函数，不然网页就会一直等待回调上传文件
                resetFileChooserCallbacks();
            }
        });
    }

    /**
     * Answers whichever callback is pending with null and clears it, so the WebView can open a new
     * chooser; fields are nulled, so a second call does nothing.
     */
    private void resetFileChooserCallbacks() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (filePathCallbackArray != null) {
            filePathCallbackArray.onReceiveValue(null);
            filePathCallbackArray = null;
            fileChooserParams = null;
        }
    }

    /**
     * Fixed folder at the root of shared external storage; ensureUploadDir creates it at startup.
     */
    private static String getUploadDirPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/WebViewUploadImage";
    }

    /**
     * The result of mkdirs is not checked, so a failure here does not stop the page from loading.
     */
    private void ensureUploadDir() {
        File dir = new File(getUploadDirPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Uses the same test as the menu: a non-image first accept type with API 21+ params gets the
     * WebView's own chooser intent, otherwise the in-app image list preloaded with the current
     * selection.
     */
    private Intent createFileChooserIntent() {
        Intent intent;
        if (fileChooserParams != null && !"image/*".equals(acceptTypes[0])) {
            intent = fileChooserParams.createIntent();
        } else {
            intent = new Intent();
            intent.setClass(this, EventImgFileListActivity.class);
            intent.putStringArrayListExtra("photolists", photoList);
            intent.putExtra("photobuffer", photoBuffer.toString());
        }
        return intent;
    }

    /*
     * 判断 H5 accept 是否包含指定类型（如 video/ 或 image/）
     */
    private boolean acceptsType(String prefix) {
        // Matches each entry after trimming and lowercasing, so " Image/JPEG" matches the prefix
        // "image/"; empty entries are skipped, and a null or empty array matches nothing.
        if (acceptTypes == null || acceptTypes.length == 0) return false;
        for (String accept : acceptTypes) {
            if (!TextUtils.isEmpty(accept) && accept.trim().toLowerCase().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * GET_CONTENT with CATEGORY_OPENABLE asks only for Uris that can be opened as streams.
     */
    private Intent createVideoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        return intent;
    }

    private Intent createImagePickIntent() {
        // Android 13 起系统提供的 Photo Picker
        if (Build.VERSION.SDK_INT >= 33) {
            // Tries in order: the system photo picker on API 33+, a media pick restricted to each
            // known gallery package in list order, an unrestricted media pick, and finally a
            // GET_CONTENT image chooser. Each candidate is used only if some activity resolves it.
            Intent pickerIntent = new Intent("android.provider.action.PICK_IMAGES");
            pickerIntent.setType("image/*");
            if (pickerIntent.resolveActivity(getPackageManager()) != null) {
                return pickerIntent;
            }
        }
        // 优先直接打开已安装的相册应用，避免弹出包含文件管理器的"选择应用"对话框
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The first installed package in galleryPackages wins, so list order sets the preference.
        for (String pkg : galleryPackages) {
            Intent directIntent = new Intent(pickIntent);
            directIntent.setPackage(pkg);
            if (directIntent.resolveActivity(getPackageManager()) != null) {
                return directIntent;
            }
        }
        // 兜底：使用标准相册选择器（可能会弹出选择应用的对话框）
        pickIntent.setType("image/*");
        // setType on an Intent clears any data Uri set before it, so this fallback pick carries
        // the image type but no MediaStore Uri.
        if (pickIntent.resolveActivity(getPackageManager()) != null) {
            return pickIntent;
        }
        // 再兜底：使用文件选择器
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("image/*");
        return fileIntent;
    }

    /*
     * 常见系统与第三方相册应用包名列表，用于 Android 12 及以下直接打开相册
     */
    private static final String[] galleryPackages = new String[]{
            "com.google.android.apps.photos",  // Google Photos
            "com.android.gallery3d",           // AOSP Gallery
            "com.miui.gallery",                // 小米
            "com.huawei.gallery",              // 华为
            "com.hihonor.photos",              // 荣耀
            "com.coloros.gallery3d",           // OPPO/ColorOS
            "com.oppo.gallery3d",
            "com.oneplus.gallery",             // 一加
            "com.vivo.gallery",                // vivo
            "com.bbk.gallery",
            "com.sec.android.gallery3d",       // 三星
            "com.meizu.media.gallery",         // 魅族
            "com.lenovo.gallery",              // 联想
            "com.zui.gallery",
    };

    /*
     * 从 onActivityResult 回调中解析 WebView file chooser 返回的文件 Uri。
     * parseResult 无结果时，依次从 data / clipData / extras 兜底解析。
     */
    private Uri[] parseResultUris(int resultCode, Intent data) {
        // The WebView's own parser is tried first; when it yields nothing from an OK result with
        // data, the data Uri, then every ClipData item, then an "output" extra, then any extra
        // holding a readable Uri are tried in turn. For example data with no Uri but a ClipData of
        // three items returns three Uris.
        LogUtils.logDebug("H5FileChooser", "onActivityResult resultCode=" + resultCode + ", data=" + data
                + (data == null ? "" : ", uri=" + data.getData() + ", clip=" + data.getClipData() + ", extras=" + data.getExtras()));
        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        if (results != null && results.length > 0) {
            return results;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri != null) {
            return new Uri[]{uri};
        }
        // 处理 clipData（多个文件通过 ClipData 返回）
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] clipUris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipUris.length; i++) {
                clipUris[i] = clipData.getItemAt(i).getUri();
            }
            return clipUris;
        }
        // 处理 extras（uri 可能以 String/ArrayList/Uri 等结构放在任意 key 中）
        Bundle extras = data.getExtras();
        if (extras != null) {
            Uri parsed = toUri(extras.get("output"));
            if (parsed != null) {
                return new Uri[]{parsed};
            }
            // Keys are visited in the Bundle's iteration order and only the first readable
            // candidate is returned.
            for (String key : extras.keySet()) {
                Uri candidate = toUri(extras.get(key));
                if (candidate != null && isUriReadable(candidate)) {
                    LogUtils.logDebug("H5FileChooser", "从 extras[" + key + "] 取到 uri:" + candidate);
                    return new Uri[]{candidate};
                }
            }
        }
        return null;
    }

    /*
     * 将 extras 中可能为 Uri / String / ArrayList 的对象尝试转换为 Uri。
     * content:// / file:// / 绝对路径字符串都尝试解析。
     */
    private Uri toUri(Object value) {
        if (value == null) return null;
        if (value instanceof Uri) return (Uri) value;
        if (value instanceof String) {
            String uriStr = ((String) value).trim();
            if (uriStr.length() == 0) return null;
            if (uriStr.startsWith("content://") || uriStr.startsWith("file://")) {
                return Uri.parse(uriStr);
            } else if (uriStr.startsWith("/")) {
                File f = new File(uriStr);
                if (f.exists()) return Uri.fromFile(f);
            }
            return null;
        }
        if (value instanceof ArrayList) {
            for (Object item : (ArrayList<?>) value) {
                Uri candidate = toUri(item);
                if (candidate != null) return candidate;
            }
            return null;
        }
        return null;
    }

    /*
     * 简单校验 Uri 是否可用：文件存在或能成功打开输入流即视为可读。
     */
    private boolean isUriReadable(Uri uri) {
        // A file Uri counts as readable when its file exists; any other Uri when a stream can be
        // opened, and that probe stream is closed in the finally block.
        if (uri == null) return false;
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return path != null && new File(path).exists();
        }
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return in != null;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Requests high quality capture and, when a camera app resolves, points it at a fresh
     * app-storage file through the FileProvider authority, granting write and read access.
     * videoFile and videoUri keep the latest target for handleCaptureResult; without a camera app
     * the intent carries no output and the caller checks resolveActivity.
     */
    private Intent createVideoCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        if (intent.resolveActivity(getPackageManager()) != null) {
            videoFile = createCaptureFile("VID_", ".mp4", Environment.DIRECTORY_MOVIES);
            if (videoFile != null) {
                videoUri = FileProvider.getUriForFile(this, "com.velnorel.tubaobao.FileProvider", videoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return intent;
    }

    /**
     * Uses the app-specific directory of the given type, or internal files when external storage
     * is unavailable; createTempFile inserts random digits, giving names like
     * "VID_<yyyyMMdd_HHmmss>_<digits>.mp4". Returns null when the file cannot be created.
     */
    private File createCaptureFile(String prefix, String suffix, String dirType) {
        File baseDir = getExternalFilesDir(dirType);
        if (baseDir == null) baseDir = getFilesDir();
        if (baseDir != null && !baseDir.exists()) {
            baseDir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            return File.createTempFile(prefix + timeStamp + "_", suffix, baseDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers the target file when the camera wrote non-empty data to it, then a Uri returned in
     * the result, then the FileProvider Uri. For example a camera app that ignores EXTRA_OUTPUT
     * leaves the file empty and returns its own data Uri, which is used instead.
     */
    private void handleCaptureResult(Intent data) {
        Uri resultUri = null;
        if (videoFile != null && videoFile.exists() && videoFile.length() > 0) {
            resultUri = Uri.fromFile(videoFile);
        } else if (data != null && data.getData() != null) {
            resultUri = data.getData();
        } else if (videoUri != null) {
            resultUri = videoUri;
        }
        if (resultUri == null) {
            resetFileChooserCallbacks();
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (filePathCallbackArray != null) {
                filePathCallbackArray.onReceiveValue(new Uri[]{resultUri});
                filePathCallbackArray = null;
            }
        } else if (filePathCallback != null) {
            filePathCallback.onReceiveValue(resultUri);
            filePathCallback = null;
        }
    }

    /**
     * Static, so it outlives the activity instance; set when the photo intent is built and read
     * when the code 1 result returns.
     */
    private static Uri cameraImageUri;
    private Uri videoUri;
    private File videoFile;

    /**
     * The camera writes to a FileProvider Uri for the new photo file; if the file cannot be
     * created the intent has no output extra.
     */
    private Intent createCameraIntent() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photoFile != null) {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.velnorel.tubaobao.FileProvider", photoFile));
            }
        }
        captureIntent.putExtra("orientation", 0);
        return captureIntent;
    }

    /**
     * The camera is given a content Uri, but the plain file Uri is stored so onActivityResult can
     * read the path directly.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "WiseCRM_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        cameraImageUri = Uri.fromFile(imageFile);
        return imageFile;
    }

    /**
     * Code 0 updates the location flag; codes 1 and 2 restart the stored pendingIntent after a
     * grant, choosing the request code the same way as the popup did. A denial answers the pending
     * callback with null and shows the denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) { // 获取地理位置权限
            if (grantResults.length > 0
                    && allGranted(grantResults)) { // 同意获取地理位置权限
                permissionDenied = false;
            } else {// 禁止获取地理位置权限
                permissionDenied = true;
            }
        } else if (requestCode == 1) {
            // 文件选择（权限申请回调中重新触发选择入口）
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingIntent != null) {
                    if (fileChooserParams != null && !"image/*".equals(acceptTypes[0])) {
                        startActivityForResult(pendingIntent, 4);
                    } else {
                        startActivityForResult(pendingIntent, 1111);
                    }
                }
            } else {
                resetFileChooserCallbacks();
                ToastUtils.showPermissionDenied(this);
            }
        } else if (requestCode == 2) {
            // 拍摄（权限申请回调中重新触发拍摄）
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingIntent != null) {
                    // A video capture intent is resumed under code 5 and a photo capture under
                    // code 1, so the result reaches the matching branch.
                    int resultCode = (pendingIntent != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(pendingIntent.getAction())) ? 5 : 1;
                    startActivityForResult(pendingIntent, resultCode);
                }
            } else {
                resetFileChooserCallbacks();
                ToastUtils.showPermissionDenied(this);
            }
        }

    }

    /**
     * @param results grantResults
     * @return 是否全部同意
     */
    private boolean allGranted(int[] results) {
        // Any denied entry makes the result false; an empty array returns true, which the caller
        // guards with its length check.
        for (int r : results) {
            if (r == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each annotated method is callable from page script as tbbcrm.<name>; calls arrive on a
     * thread owned by the WebView, not the main thread.
     */
    class JsBridge {

        /**
         * Sets result 3108 with the entity id when one exists, otherwise 3107 with the entity name
         * when a relative id exists, otherwise no result, and always finishes.
         */
        @JavascriptInterface
        public void backActivity(String titleStr) {
            ToastUtils.showToast(NewH5WebViewActivity.this, titleStr);
            if (!StringUtils.isEmpty(entityId)) {
                Intent intent = new Intent();
                intent.putExtra("entityId", entityId);
                setResult(3108, intent);
            } else if (!StringUtils.isEmpty(relativeId)) {
                Intent intent = new Intent();
                intent.putExtra("entityName", entityName);
                setResult(3107, intent);
            }
            finish();
        }

        @JavascriptInterface
        public void openURLWithBrowser(String url) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));//Url 就是你要打开的网址
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent); //启动浏览器
        }

        @JavascriptInterface
        public void startAttendance() {
            Intent intent = new Intent(NewH5WebViewActivity.this, FragmentsStorageActivity.class);
            intent.putExtra("flag", "2");
            startActivity(intent);
        }

        @JavascriptInterface
        public void checkNearbyAccount() {
            Intent intent = new Intent(NewH5WebViewActivity.this, NewNearbyLocationActivity.class);
            intent.putExtra("city", "");
            intent.putExtra("address", "");
            intent.putExtra("accountName", "");
            intent.putExtra("isFromHomePage", true);
            startActivity(intent);
        }

        @JavascriptInterface
        public void clearWebCache() {
            // WebView methods must run on the main thread, so the cache clear is posted there from
            // the bridge thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                }
            });
        }
    }

    /**
     * Created once and reused so the same object is registered in initData and onResume.
     */
    private JsBridge jsBridge;

    // 查询数量汇总
    private void queryRecordCount() {
        // Asks for counts of the three related entities as one comma-joined parameter; an invalid
        // or error reply keeps the previous counts.
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", entityId);
        requestParams.put("recordCounts", "e__bqyhzjjcba,e__jjctygj,e__jjcwhzgj");
        HttpUtils.post("mobileApp/queryRecordCount", requestParams, new JsonResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String responseString) {
                LogUtils.logError("queryRecordCount", responseString);
                if (!JsonUtil.isValidJson(responseString) || JsonUtil.hasError(responseString)) {
                    return;
                }
                recordCounts = JsonUtil.fromJson(responseString, new TypeToken<Map<String, Integer>>() {
                });
            }
        });
    }

    /**
     * With counts {"e__jjctygj": 5} the label becomes "label(5)", a missing key gives "(0)", and a
     * null map leaves the label unchanged.
     */
    private String appendRecordCount(String label, String entityKey) {
        if (recordCounts != null) {
            Integer count = recordCounts.get(entityKey);
            label = label + "(" + (count == null ? 0 : count) + ")";
        }
        return label;
    }

    // 相关详情页
    private void showRelateMenu(View view) {
        // 与详情页菜单可选项 - 相关
        ArrayList<String> menuItems = new ArrayList<>();
        // The local menuItems shadows the field, so this popup does not disturb the list used by
        // the chooser and More menus.
        menuItems.add(appendRecordCount("本区域合作家具厂备案", "e__bqyhzjjcba"));
        menuItems.add(appendRecordCount("家具厂未合作跟进", "e__jjcwhzgj"));
        menuItems.add(appendRecordCount("家具厂已合作跟进", "e__jjctygj"));

        // Positions follow the order the items were added above: 0 and 1 name their entities and
        // any other position opens the already-cooperating follow-up list, filtered to this
        // record.
        PopupMenuHelper.show(view.getContext(), view, menuItems, null, new OperItemClickListener() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entityName;
                if (position == 0) {
                    entityName = "e__bqyhzjjcba";
                } else if (position == 1) {
                    entityName = "e__jjcwhzgj";
                } else {
                    entityName = "e__jjctygj";
                }
                Intent intent = new Intent(NewH5WebViewActivity.this, CustomizeActivity.class);
                intent.putExtra("entityName", entityName);
                String filterSql = buildHomeFilter(entityName);
                if (!TextUtils.isEmpty(filterSql)) {
                    intent.putExtra("homeFilterSql", filterSql);
                }
                startActivity(intent);
                ActivityTransitionUtils.applyEnterAnimation(NewH5WebViewActivity.this);
            }
        });
    }

    /**
     * Returns "" for an empty entity id so no filter is sent. For id "abc'd" on a non-follow-up
     * entity the result is "(1=1) and c__jiajuchangmingcheng='abc''d'", with each quote doubled.
     */
    private String buildHomeFilter(String entityName) {
        if (TextUtils.isEmpty(entityId)) {
            return "";
        }
        String field;
        if ("e__jjctygj".equals(entityName)) {
            field = "c__jiajuchangtiaoyan";
        } else {
            field = "c__jiajuchangmingcheng";
        }
        // 单引号转义，避免拼接出错误的过滤条件
        return "(1=1) and " + field + "='" + entityId.replace("'", "''") + "'";
    }

    // 添加
    private void showNewMenu(View view) {
        // 与详情页菜单可选项
        relateMenus = new ArrayList<>();
        // Uses the server's record menus when non-empty, otherwise one entry per related item
        // under the "korrelat" parent; with recordMenus still null the popup is empty.
        if (recordMenus != null) {
            if (recordMenus.size() > 0) {
                relateMenus.addAll(recordMenus);
            } else {
                for (String key : relateItemsMap.keySet()) {
                    relateMenus.add(new RecordMenu(relateItemsMap.get(key), key, "korrelat", false));
                }
            }
        }
        // Each tap first asks the server to check the relation; only a clean reply continues to
        // onNewMenuClick, while an error with text shows a dialog and an empty error a toast.
        PopupMenuHelper.showRecordMenu(view.getContext(), view, relateMenus, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String relateEntity = NewH5WebViewActivity.this.findMenuId(NewH5WebViewActivity.this.relateMenus, v.getTag());
                RequestParams requestParams = new RequestParams();

                requestParams.put("id", entityId);
                requestParams.put("relateEntity", relateEntity);

                HttpUtils.post("mobileCheck/createRelate", requestParams,
                        new JsonResponseHandler() {

                            @Override
                            public void onSuccess(String responseString) {
                                LogUtils.logError("createRelate", responseString);
                                if (!JsonUtil.isValidJson(responseString)) {
                                    Toast.makeText(NewH5WebViewActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                                } else if (JsonUtil.hasError(responseString)) {
                                    if (!"".equals(JsonUtil.getErrorMessage(responseString))) {
                                        MessageDialogHelper.create(NewH5WebViewActivity.this, JsonUtil.getErrorMessage(responseString), "知道了", 20, false, null).show();
                                    } else {
                                        Toast.makeText(NewH5WebViewActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    onNewMenuClick(v);
                                }
                            }

                        });
            }
        });
    }

    /**
     * Tags are compared with localized labels: built-in event types use codes 1, 2, 4, 7, 8 and 9,
     * approvals use types 1, 5, 6 and 7, and contact and account require their create privileges.
     * Unmatched tags check "fresh" record menus for event types. A second pass then runs for every
     * tag, opening entity creation pages for non-parent menus whose parent is null or "korrelat",
     * excluding account and contact.
     */
    private void onNewMenuClick(View v) {
        if (v.getTag().equals(getString(R.string.phone_text))) {
            openEventPage(1,
                    getString(R.string.phone_text), "", false);
        } else if (v.getTag().equals(getString(R.string.visit_text))) {
            openEventPage(2,
                    getString(R.string.visit_text), "", false);
        } else if (v.getTag().equals(getString(R.string.task))) {
            openEventPage(4,
                    getString(R.string.task), "", true);
        } else if (v.getTag().equals(getString(R.string.other_text))) {
            openEventPage(7,
                    getString(R.string.other_text), "", false);
        } else if (v.getTag().equals(getString(R.string.online))) {
            openEventPage(8,
                    getString(R.string.online), "", false);
        } else if (v.getTag().equals(getString(R.string.email))) {
            openEventPage(9,
                    getString(R.string.email), "", false);
        } else if (v.getTag().equals(getString(
                R.string.home_page_normal_approval))) { // 普通审批
            openApprovalPage(1);
        } else if (v.getTag().equals(getString(
                R.string.home_page_expense_approval))) { // 费用审批
            openApprovalPage(5);
        } else if (v.getTag().equals(getString(
                R.string.home_page_quote_approval))) { // 报价审批
            openApprovalPage(6);
        } else if (v.getTag().equals(getString(
                R.string.home_page_offer_approval))) {
            openApprovalPage(7);
        } else if (v.getTag().equals(getString(R.string.contact_text))) { // 联系人
            if (contactPrivilege) {
                SerializableMap data = buildEntityData("Contact");
                Intent intent = new Intent(this,
                        ContactDetailActivity.class);
                intent.putExtra("accountId", entityId);
                intent.putExtra("pageStatus", "NEWPAGE");
                intent.putExtra("pageEdit", "contactNewEdit");
                Bundle bundle = new Bundle();
                bundle.putSerializable("initData", data);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2060);
                ActivityTransitionUtils.applyEnterAnimation(this);
            } else {
                ToastUtils.showToast(NewH5WebViewActivity.this, R.string.no_privileges);
            }
        } else if (v.getTag().equals(getString(R.string.account_text))) { // 账户

            if (accountPrivilege && contactPrivilege) {
                SerializableMap data = buildEntityData("Account");
                Intent intent = new Intent(this,
                        AccountContactCompositeCreateActivity.class);
                intent.putExtra("pageStatus", "NEWPAGE");
                intent.putExtra("initFormWithDataFlag", "true");
                intent.putExtra("initFormLinkedAccountFlag", "true");
                intent.putExtra("relativeId", entityId);
                Bundle bundle = new Bundle();
                bundle.putSerializable("initData", data);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2017);
                ActivityTransitionUtils.applyEnterAnimation(this);
            } else {
                ToastUtils.showToast(NewH5WebViewActivity.this, R.string.no_privileges);
            }
        } else {
            for (RecordMenu menu : recordMenus) {
                if (!menu.isParent() && v.getTag().equals(menu.getMenuLabel()) && "fresh".equals(menu.getParentId())) {
                    // Event type code 4 is the task type, which openEventPage checks against the
                    // task privilege.
                    boolean isTask = menu.getEventTypeCode() == 4 ? true : false;
                    openEventPage(menu.getEventTypeCode(), menu.getMenuLabel(), "", isTask);
                }
            }
        }

        if (recordMenus.size() > 0) {
            for (RecordMenu menu : recordMenus) {
                String parentId = menu.getParentId();
                if (!menu.isParent() && (parentId == null || "korrelat".equals(parentId))) {
                    if (!menu.getMenuLabel().equals(getString(R.string.account_text))
                            && !menu.getMenuLabel().equals(getString(R.string.contact_text))) {
                        if (v.getTag().equals(menu.getMenuLabel())) {
                            openEntityPage(buildEntityData(menu.getMenuId()), menu.getMenuId(), menu.getMenuLabel());
                        }
                    }
                }
            }
        } else {
            for (String key : relateItemsMap.keySet()) {
                if (v.getTag().equals(key)) {
                    if (!key.equals(getString(R.string.account_text))
                            && !key.equals(getString(R.string.contact_text))) {
                        openEntityPage(buildEntityData(relateItemsMap.get(key)), relateItemsMap.get(key), key);
                    }
                }
            }
        }
    }

    /**
     * For each reference field of the target entity, writes the current id under both the field
     * name and the name plus "-value". For example {"Contact": ["accountId"]} gives {"accountId":
     * id, "accountId-value": id}; an empty id or unknown entity gives an empty map.
     */
    private SerializableMap buildEntityData(String entityName) {
        Map<String, String> data = new HashMap<>();
        if (!"".equals(entityId) && entityId != null) {
            if (referenceFieldNameMap.containsKey(entityName)) {
                List<String> relateFields = referenceFieldNameMap.get(entityName);
                for (String field : relateFields) {
                    data.put(field + "-value", entityId);
                    data.put(field, entityId);
                }
            }
        }
        SerializableMap map = new SerializableMap();
        map.setMap(data);
        return map;
    }


    /**
     * Tasks need taskPrivilege and other events need activityPrivilege; for example isTask true
     * with taskPrivilege false shows the no-privilege toast and returns. AccountPool records pass
     * account id and label, other records pass the relation id, and the show-fields summary uses
     * the "Task" or "Activity" entry.
     */
    protected void openEventPage(int systemTypeCode, String menuLabel,
                                 String address, boolean isTask) {
        if (!(activityPrivilege && !isTask || isTask && taskPrivilege)) {
            ToastUtils.showToast(NewH5WebViewActivity.this, R.string.no_privileges);
            return;
        }
        Intent intent = new Intent(this, EventActivity.class);
        intent.putExtra("systemTypeCode", systemTypeCode);
        intent.putExtra("pageTransParam", "homePage");
        if ("AccountPool".equals(entityName)) {
            intent.putExtra("accountId", entityId);
            intent.putExtra("accountName", showLabel);
        } else {
            intent.putExtra("relateId", entityId);
        }
        intent.putExtra("isTask",
                systemTypeCode == 4);
        intent.putExtra("menuLabel", menuLabel);
        if (address != "") {
            intent.putExtra("address", address);
        }

        if (systemTypeCode == 4) {
            intent.putExtra("recordMenuShowFields", buildShowFields("Task"));
        } else {
            intent.putExtra("recordMenuShowFields", buildShowFields("Activity"));
        }

        startActivityForResult(intent, 9999);
        ActivityTransitionUtils.applyEnterAnimation(this);
    }


    /**
     * The approval type doubles as the request code for the result.
     */
    protected void openApprovalPage(int approvalType) {
        if (!approvalPrivilege) {
            ToastUtils.showToast(NewH5WebViewActivity.this, R.string.no_privileges);
            return;
        }

        Intent intent = new Intent(this, NewApprovalActivity.class);
        intent.putExtra("approvalType", approvalType);
        intent.putExtra("pageTransParam", "homePage");
        intent.putExtra("relateId", entityId);
        intent.putExtra("recordMenuShowFields", buildShowFields("Approval"));
        startActivityForResult(intent, approvalType);
        ActivityTransitionUtils.applyEnterAnimation(this);
    }

    /**
     * Starts with the entity label and a dash, then appends each listed field present in
     * layoutData followed by "|".
     */
    private String buildShowFields(String menuId) {
        String fields = recordMenuShowFieldsMap.get(menuId);
        StringBuffer relateBuff = new StringBuffer();
        relateBuff.append(entityLabel).append("-");
        if (!TextUtils.isEmpty(fields)) {
            String fieldsArray[] = fields.split(",");
            for (String field :
                    fieldsArray) {
                if (layoutData.containsKey(field)) {
                    relateBuff.append(layoutData.get(field)).append("|");
                }
            }
        }

        // Drops the final character: label "Factory" with fields "a,b" and layout {a: "X", b: "Y"}
        // gives "Factory-X|Y|" and then "Factory-X|Y"; with no fields "Factory-" becomes
        // "Factory".
        return relateBuff.substring(0, relateBuff.length() - 1).toString();
    }

    /**
     * Two groups of entity names open another instance of this activity on a server page, passing
     * the current user, this record and the type; every other entity opens the generic create form
     * prefilled with the reference data.
     */
    private void openEntityPage(SerializableMap data, String entityName, String menuLabel) {
        if ("e__yshfjl".equals(entityName) || "e__zsgsgj".equals(entityName)) {
            String h5UrlStr = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&relativeId=" + entityId
                    + "&type=" + entityName);
            Intent intent = new Intent(this, NewH5WebViewActivity.class);
            intent.putExtra("relativeId", entityId);
            intent.putExtra("entityName", entityName);
            intent.putExtra("h5UrlStr", h5UrlStr);
            intent.putExtra("titleValue", "新建" + menuLabel);

            startActivityForResult(intent, 9999);
        } else if ("e__jjctygj".equals(entityName) || "e__jjcwhzgj".equals(entityName)) {
            String h5UrlStr = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId=" + WiseApplication.getCurrentUserId() + "&location=" + Uri.encode(location)
                    + "&type=" + entityName + "&dyId=" + entityId);
            Intent intent = new Intent(this, NewH5WebViewActivity.class);
            intent.putExtra("relativeId", entityId);
            intent.putExtra("entityName", entityName);
            intent.putExtra("h5UrlStr", h5UrlStr);
            intent.putExtra("titleValue", "新建" + menuLabel);

            startActivityForResult(intent, 9999);
        } else {
            Intent intent = new Intent(this,
                    GenericActivity.class);
            intent.putExtra("entityName", entityName);
            intent.putExtra("relativeId", entityId);
            Bundle bundle = new Bundle();
            bundle.putSerializable("entityData", data);
            intent.putExtras(bundle);
            intent.putExtra("pageStatus", "NEWPAGE");
            startActivityForResult(intent, 9999);
        }
    }

    /**
     * Lists only actions whose flag is currently true, and the click handler matches the tapped
     * label text back to an action.
     */
    private void showMoreMenu(View view) {
        // 与详情页菜单可选项
        menuItems = new ArrayList<>();
        if (commentEnabled) {
            menuItems.add(getString(R.string.comment)); // 评论
        }
        if (editPrivilege) {
            menuItems.add(getString(R.string.edit_record)); // 编辑
        }
        if (deletePrivilege) {
            menuItems
                    .add(getString(R.string.event_view_graph_activity_edit_delete)); // 删除
        }
        if (distributePrivilege) {
            menuItems.add(getString(R.string.home_page_distribution)); // 分配
        }

        if (sharePrivilege) {
            menuItems.add(getString(R.string.home_page_share_to_other)); // 共享
        }

        PopupMenuHelper.show(view.getContext(), view, menuItems, null, new OperItemClickListener() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                String menuStr = menuItems.get(position);

                // Editing routes by entity group: five names to one web page path, three to
                // another, and every other entity to the generic form in edit mode, all under
                // request code 9999.
                if (menuStr.equals(getString(R.string.edit_record))) {
                    if ("e__qdkhbf".equals(entityName) || "e__zsgl".equals(entityName) || "e__xzxd".equals(entityName) ||
                            "e__zsgsjt".equals(entityName) || "e__zsgsgj".equals(entityName)) {
                        String h5UrlStr = HttpUtils.getAbsoluteUrl("yjx/visit?userId=" + WiseApplication.getCurrentUserId() + "&id=" + entityId +
                                "&type=" + entityName);
                        Intent intent = new Intent(NewH5WebViewActivity.this, NewH5WebViewActivity.class);
                        intent.putExtra("entityId", entityId);
                        intent.putExtra("h5UrlStr", h5UrlStr);
                        intent.putExtra("titleValue", "编辑" + entityLabel);

                        startActivityForResult(intent, 9999);
                    } else if ("e__jjcty".equals(entityName) || "e__jjctygj".equals(entityName) || "e__jjcwhzgj".equals(entityName)) {
                        String h5UrlStr = HttpUtils.getAbsoluteUrl("jjcdy/visit?userId=" + WiseApplication.getCurrentUserId() + "&type=" + entityName +
                                "&id=" + entityId);
                        Intent intent = new Intent(NewH5WebViewActivity.this, NewH5WebViewActivity.class);
                        intent.putExtra("h5UrlStr", h5UrlStr);
                        intent.putExtra("titleValue", "编辑" + entityLabel);

                        startActivityForResult(intent, 9999);
                    } else {
                        Intent intent = new Intent(NewH5WebViewActivity.this,
                                GenericActivity.class);
                        intent.putExtra("entityName", entityName);
                        intent.putExtra("entityId", entityId);
                        intent.putExtra("pageStatus", "EDITPAGE");
                        startActivityForResult(intent, 9999);
                    }
                } else if (menuStr
                        .equals(getString(R.string.event_view_graph_activity_edit_delete))) {
                    // Deletion runs only after the confirm button; dismissing the dialog sends
                    // nothing.
                    DialogUtils.showConfirmDialog(
                            NewH5WebViewActivity.this,
                            "确定删除？",
                            null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deleteRecord(entityId);
                                }
                            }).show();
                } else if (menuStr
                        .equals(getString(R.string.home_page_distribution))) {
                    // The flag is checked again at tap time, so the action stays blocked if the
                    // flag has changed since the menu opened.
                    if (distributePrivilege) {
                        Intent intent = new Intent(NewH5WebViewActivity.this,
                                AssignAndShareInitDataActivity.class);
                        intent.putExtra("entityName", entityName);
                        intent.putExtra("entityId", entityId);
                        intent.putExtra("isAssignRelated", true);
                        startActivityForResult(intent, 2040);
                    } else {
                        ToastUtils.showToast(NewH5WebViewActivity.this, R.string.no_privileges);
                    }
                } else if (menuStr
                        .equals(getString(R.string.home_page_share_to_other))) {
                    if (sharePrivilege) {
                        Intent intent = new Intent(NewH5WebViewActivity.this,
                                AssignAndShareInitDataActivity.class);
                        intent.putExtra("entityName", entityName);
                        intent.putExtra("entityId", entityId);
                        startActivityForResult(intent, 2220);
                    } else {
                        ToastUtils.showToast(NewH5WebViewActivity.this, R.string.no_privileges);
                    }
                } else if (menuStr.equals(getString(
                        R.string.comment))) {
                    Intent intent = new Intent(NewH5WebViewActivity.this, GenericCommentActivity.class);
                    intent.putExtra("objectId", entityId);
                    intent.putExtra("entityName", entityName);
                    intent.putExtra("replyId", "");
                    intent.putExtra("noComment", "no");
                    intent.putExtra("shareFlag", sharePrivilege);

                    startActivity(intent);
                    ActivityTransitionUtils.applyEnterAnimation(NewH5WebViewActivity.this);
                }
            }
        });
    }

    // 删除
    private void deleteRecord(final String entityId) {

        // Posts the delete request; on success sets result 3106 with the deleted id so the caller
        // can drop the record, then closes with the back transition. Invalid JSON or a server
        // error only shows a toast and keeps the page open.
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityId", entityId);
        HttpUtils.post("mobileApp/delete", requestParams,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String responseString) {
                        if (!JsonUtil.isValidJson(responseString)) {
                            ToastUtils.showToast(NewH5WebViewActivity.this, R.string.delete_data_fail);
                        } else {
                            if (JsonUtil.hasError(responseString)) {
                                ToastUtils.showToast(NewH5WebViewActivity.this, JsonUtil.getErrorMessage(responseString));
                            } else {
                                ToastUtils.showToast(NewH5WebViewActivity.this, R.string.delete_data_success);
                                Intent intent = new Intent();
                                intent.putExtra("entityId", entityId);
                                setResult(3106, intent);
                                NewH5WebViewActivity.this.finish();
                                ActivityTransitionUtils.applyBackTransition(NewH5WebViewActivity.this);
                            }
                        }
                    }

                });
    }
}
