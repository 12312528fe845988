/*
 * Shows the home page as an H5 page in a WiseH5WebView inside MainGroupActivity. Before the first
 * load it copies the cookies from CookieLoader into the web view, and it exposes JsBridge to page
 * scripts as "tbbcrm". When the page has a file input, the ReWebChomeClient callbacks store the
 * page's ValueCallback and show a two-item menu. The chosen gallery, system chooser or camera
 * intent is then launched, after a permission request if needed, and onActivityResult answers the
 * stored callback with the picked URIs or with null. The fields uploadCallback,
 * uploadCallbackArray, fileChooserParams, acceptTypes and pendingIntent carry this state between
 * those calls, and resetUploadCallbacks answers null and clears it when a choice is cancelled,
 * denied or comes back empty.
 */
package com.velnorel.tubaobao.activity.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;

import com.dialog.common.listener.ConfirmCallback;
import com.popup.menu.listener.OperCancelClickListener;
import com.popup.menu.listener.OperItemClickListener;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.ApplicationNavActivity;
import com.velnorel.tubaobao.activity.addressbook.MyLoginActivity;
import com.velnorel.tubaobao.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity;
import com.velnorel.tubaobao.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.DialogFactory;
import com.velnorel.tubaobao.model.webview.ReWebChomeClient;
import com.velnorel.tubaobao.model.webview.WiseH5WebView;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.file.FileUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.CookieLoader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

public class NewHomePageH5Fragment extends Fragment implements ReWebChomeClient.OpenFileChooserCallBack, WiseH5WebView.OnWebViewListener {

    /**
     * Custom web view; initWebView registers this fragment as its listener and the JsBridge as its
     * script interface.
     */
    private WiseH5WebView webView;

    private String pageTitle;
    private Button navButton;
    /**
     * Handed to EventImgFileListActivity as "photolists" and "photobuffer" by createGalleryIntent;
     * a gallery result clears the list and replaces the buffer with an empty one.
     */
    protected ArrayList<String> photoList;
    protected StringBuffer photoBuffer;
    private String homeUrl;
    private MainGroupActivity activity;
    private JsBridge jsBridge;
    /**
     * Intent built for the latest menu choice, kept so onRequestPermissionsResult can launch it
     * once the storage or camera permission is granted.
     */
    private Intent pendingIntent;
    /**
     * Single-file callback from the openFileChooserCallBack path; answered by onActivityResult or
     * resetUploadCallbacks and then set to null so it is answered once.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Multi-file callback from showFileChooserCallBack; follows the same answer-once-then-null
     * rule as uploadCallback.
     */
    private ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * Set only by showFileChooserCallBack. Together with acceptTypes[0] it decides between the
     * system chooser (request 4) and the in-app image list (request 1111).
     */
    private FileChooserParams fileChooserParams;
    private String[] acceptTypes;
    private ArrayList<String> dialogItems;

    /**
     * Starts true and changes only on a permission result with request code 0: it becomes false
     * when the results are non-empty and every one is granted, and true otherwise.
     */
    public boolean permissionDenied = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout parameters are not applied to the
        // layout root.
        View view = inflater.inflate(R.layout.new_home_page_h5_fragment_layout, null);
        // find views and bind listener.
        bindViews(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {

        // The cast throws ClassCastException if the host is not a MainGroupActivity; this
        // reference is used for intents, toasts, permissions and dialogs throughout.
        this.activity = (MainGroupActivity) activity;

        WiseApplication.getInstance().addActivity(this.activity);

        super.onAttach(activity);

    }

    private void bindViews(View view) {

        webView = (WiseH5WebView) view.findViewById(R.id.new_home_page_h5_fragment_layout_webview);

        navButton = (Button) view.findViewById(R.id.new_home_page_h5_system_nav_switching_btn);
        // The button opens ApplicationNavActivity with isRefreshMainActivity set to true.
        navButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity,
                        ApplicationNavActivity.class);
                intent.putExtra("isRefreshMainActivity", true);
                startActivity(intent);

            }
        });

        // initWebView needs webView assigned above, so it runs last.
        initWebView();


    }

    private void initWebView() {

        // Each new view starts with an empty selection list and buffer.
        photoList = new ArrayList<>();
        photoBuffer = new StringBuffer();

        // One JsBridge is reused across view re-creation and onResume.
        if (jsBridge == null) {
            jsBridge = new JsBridge();
        }

        // Page scripts reach JsBridge's annotated methods through a global object named tbbcrm.
        webView.addJavascriptInterface(jsBridge, "tbbcrm");
        webView.setOnWebViewListener(this);
        webView.setIsNeedGoBack(true);
        homeUrl = HttpUtils.getAbsoluteUrl("h5tbb/profileView");

        // Makes sure the WebViewUploadImage directory under external storage exists before any
        // upload.
        createImageDir();

        webView.getSettings().setJavaScriptEnabled(true);
        // Gets this fragment as its OpenFileChooserCallBack, which is how page file inputs reach
        // openFileChooserCallBack and showFileChooserCallBack.
        webView.setWebChromeClient(new ReWebChomeClient(this));
        // Cookies are copied before loadUrl so that the first request for homeUrl already carries
        // them.
        syncCookies(activity, homeUrl);
        webView.loadUrl(homeUrl);


    }


    /**
     * Removes the web view's session cookies, then writes every cookie CookieLoader returns. Each
     * cookie is set under its own domain as name=value;domain=d;path=p. For example, a cookie S
     * with value v, domain example.com and path / becomes S=v;domain=example.com;path=/. Any
     * exception is caught and logged, and the page then loads with whatever cookies were already
     * stored. The url argument is used only for the two debug lookups.
     */
    private void syncCookies(Context context, String url) {

        try {

            LogUtils.logDebug("Nat: webView.syncCookie.url", url);

            // >= API21 changed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);
            }

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptCookie(true);

            // >= API21 changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeSessionCookie();
                cookieManager.flush();
            } else {
                cookieManager.removeSessionCookie();
                CookieSyncManager.getInstance().sync();
            }

            // just for check out, no further usage.
            String oldCookie = cookieManager.getCookie(url);
            if (oldCookie != null) {
                // the cookie value holds the session id, so it is not logged
                LogUtils.logDebug("Nat: webView.syncCookieOutter.oldCookie", "[hidden]");
            }

            List<Cookie> cookies = CookieLoader.loadCookies(activity);

            // A null list skips the copy entirely.
            if (cookies != null) {

                for (int i = 0; i < cookies.size(); i++) {
                    Cookie cookie = cookies.get(i);
                    String cookieString = String.format("%s=%s",
                            cookie.getName(), cookie.getValue());
                    String domain = String
                            .format(";domain=%s", cookie.getDomain());
                    String path = String.format(";path=%s", cookie.getPath());
                    cookieManager.setCookie(cookie.getDomain(), cookieString
                            + domain + path);
                    // >= API21 changed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cookieManager.flush();
                    } else {
                        CookieSyncManager.getInstance().sync();
                    }
                }
            }

            // just for check out, no further usage.
            String newCookie = cookieManager.getCookie(url);
            if (newCookie != null) {
                // the cookie value holds the session id, so it is not logged
                LogUtils.logDebug("Nat: webView.syncCookie.newCookie", "[hidden]");
            }

        } catch (Exception e) {
            LogUtils.logError("Nat: webView.syncCookie failed", e.toString());
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onLoadError(WebView view, WebResourceRequest request, WebResourceError error) {

        int errorCode = error.getErrorCode();
        String errorUrl = error.getDescription().toString();

    }

    @Override
    public void onPageFinish(WebView view, String url) {

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (pageTitle != null && "".equals(pageTitle)) {
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /**
     * The web view's onResume is paired with onPause below. The bridge is registered again here,
     * but an interface added to a page that is already loaded appears in JavaScript only after the
     * page next loads.
     */
    @Override
    public void onResume() {

        super.onResume();

        webView.onResume();

        if (jsBridge == null) {
            jsBridge = new JsBridge();
        }

        webView.addJavascriptInterface(jsBridge, "tbbcrm");

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();

    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super.onDestroy, so nothing may use webView after this.
        webView.destroy();
        super.onDestroy();

    }

    /**
     * Static file URI of the last photo file made by createImageFile. onActivityResult for request
     * 1 reads the captured path from it, and because it is static it outlives this fragment
     * instance.
     */
    private static Uri captureUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatch order: this cancel check runs first. Request 1111 counts as success only with
        // result code 1112, and request 1 only with RESULT_OK; pressing back in the camera, for
        // example, gives RESULT_CANCELED. The callback answered with null is chosen by SDK level,
        // and the method returns before super.onActivityResult.
        if ((requestCode == 1111 && resultCode != 1112) || (requestCode == 1 && resultCode != Activity.RESULT_OK)) {//窗口关闭
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uploadCallbackArray.onReceiveValue(null);
            } else {
                uploadCallback.onReceiveValue(null);
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);


        // Request 1 is the camera, 1111 the in-app image list, 2 a plain scan, 3 a login scan, and
        // anything else falls to the system chooser branch.
        if (requestCode == 1) {//处理拍照的返回结果
            String path = null;
            // A file URI, which is what createImageFile stores, gives the path directly and the
            // media scanner is asked to index the photo. Any other scheme is resolved through the
            // content resolver, taking column 1 of the first row.
            if ("file".equals(captureUri.getScheme())) {
                path = captureUri.getPath();
                //send broadcast to update the gallery.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, captureUri));
            } else {
                Cursor cursor = activity.getContentResolver().query(captureUri, null, null, null, null);
                cursor.moveToFirst();
                path = cursor.getString(1);
            }
            // The photo is answered only if the path is non-empty and the file exists; otherwise
            // resetUploadCallbacks answers null.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                Uri uri = Uri.fromFile(new File(path));

                // The SDK level picks which stored callback gets the single URI, and that callback
                // is set to null after use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadCallbackArray != null) {
                        Uri[] uris = new Uri[]{uri};
                        uploadCallbackArray.onReceiveValue(uris);
                        uploadCallbackArray = null;
                    }
                } else {
                    if (uploadCallback != null) {
                        uploadCallback.onReceiveValue(uri);
                        uploadCallback = null;
                    }
                }
            } else {
                resetUploadCallbacks();
            }

        } else if (requestCode == 1111) {//处理相册的返回结果

            boolean original = data.getBooleanExtra("isOriginal", false);
            // Earlier selection state is dropped whenever a gallery result arrives.
            photoList.clear();
            photoBuffer = new StringBuffer();
            // Picked paths come in the "files" extra, and a non-empty list becomes a URI array of
            // the same length.
            ArrayList<String> files = data.getStringArrayListExtra("files");
            if (files.size() > 0) {
                Uri[] uris = new Uri[files.size()];
                for (int i = 0; i < files.size(); i++) {

                    String file = files.get(i);
                    if (file != null && !"".equals(file)) {
                        // Paths whose type is not 0 are converted through FileUtils.toFile to a
                        // plain file path before the existence check.
                        if (FileUtils.getPathType(file) != 0) {
                            file = FileUtils.toFile(file).getPath();
                        }
                        File f = new File(file);
                        if (f.exists()) {
                            // Empty or missing entries leave a null slot at their index. For
                            // example, ["a.jpg", "", "b.jpg"] with both files present gives
                            // [uri(a), null, uri(b)].
                            uris[i] = Uri.fromFile(f);
                        }
                    }

                }
                // Only the multi-file callback is answered on this branch.
                if (uploadCallbackArray != null) {
                    uploadCallbackArray.onReceiveValue(uris);
                    uploadCallbackArray = null;
                }
            } else {
                // An empty "files" list answers the page with null.
                resetUploadCallbacks();
            }

        } else if (requestCode == 2) {

            // A scan result comes in the "result" extra. Text that matches the URL pattern opens
            // in MyMessageWebViewActivity, and any other text is shown in a toast.
            if (data != null) {
                // 显示扫描到的内容
                Bundle bundle = data.getExtras();
                String result = bundle.getString("result");

                if (result.toString().matches("((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?")) {
                    Intent intent = new Intent(activity, MyMessageWebViewActivity.class);
                    intent.putExtra("loadUrl", result);
                    intent.putExtra("titleValue", "扫码结果");
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(activity, "扫码结果:" + result);
                }
            }

        } else if (requestCode == 3) {
            if (data != null) {
                // 显示扫描到的内容
                Bundle bundle = data.getExtras();
                String result = bundle.getString("result");
                // Text starting with the wisecrm login prefix is checked with the server first.
                // URL-like text opens in the web activity, and any other text opens
                // AuthorizedLoginActivity with isAuthorizedLogin false.
                if (result.startsWith("wisecrm://login/")) {
                    scanLoginQrCode(result);
                } else if (result.toString().matches("((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?")) {
                    Intent intent = new Intent(activity, MyMessageWebViewActivity.class);
                    intent.putExtra("loadUrl", result);
                    intent.putExtra("titleValue", "扫码结果");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity,
                            AuthorizedLoginActivity.class);
                    intent.putExtra("qrCodeValue", result);
                    intent.putExtra("isAuthorizedLogin", false);
                    startActivity(intent);
                }
            }

        } else {

            try {

                // Request 4 comes from fileChooserParams.createIntent(). parseResult turns the
                // result into URIs, and a null or empty array answers null instead. Exceptions
                // here are printed, not rethrown.
                if (requestCode == 4 && uploadCallbackArray != null) {//>=android 5

                    Uri[] uris = FileChooserParams.parseResult(resultCode, data);
                    if (uris != null && uris.length >= 1) {
                        uploadCallbackArray.onReceiveValue(uris);
                        uploadCallbackArray = null;
                    } else {
                        resetUploadCallbacks();
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Posts the scanned text as qrCodeStr. An error in the reply is shown as a toast, and a reply
     * with a success key opens AuthorizedLoginActivity with isAuthorizedLogin true. Any other
     * reply, or a request failure, shows the scan-failed toast.
     */
    private void scanLoginQrCode(final String qrCode) {
        RequestParams params = new RequestParams();
        params.put("qrCodeStr", qrCode);
        HttpUtils.post("/mobileApp/scanLoginScanSuccess",
                params, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtil.hasError(response)) {

                            ToastUtils.showToast(activity,
                                    JsonUtil.getErrorMessage(response));

                        } else if (JsonUtil.hasKey(response, "success")) {

                            Intent intent = new Intent(activity,
                                    AuthorizedLoginActivity.class);
                            intent.putExtra("qrCodeValue", qrCode);
                            intent.putExtra("isAuthorizedLogin", true);
                            startActivity(intent);

                        } else {
                            ToastUtils.showToast(activity, "扫码失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        ToastUtils.showToast(activity, "扫码失败");
                    }
                });
    }


    /**
     * 处理文件选择窗口打开的回调
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> valueCallback, String acceptType) {

        // acceptType is ignored and fileChooserParams is not assigned here, so the file option on
        // this path opens the in-app image list unless params remain from an earlier call.
        this.uploadCallback = valueCallback;
        showUploadDialog();

    }

    @Override
    public void showFileChooserCallBack(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // The params and their accept types are kept so that showUploadDialog and
        // createGalleryIntent can choose between the system chooser and the in-app image list.
        this.uploadCallbackArray = filePathCallback;
        this.fileChooserParams = fileChooserParams;
        this.acceptTypes = fileChooserParams.getAcceptTypes();

        acceptTypes.toString();
        fileChooserParams.getMode();
        showUploadDialog();

    }

    /**
     * Shows a two-item popup anchored to the web view: the first item uploads a file, the second
     * takes a photo. Each choice first builds its intent into pendingIntent. It then either
     * launches the intent at once if the permission is held, or requests storage (code 1) or
     * camera (code 2) so that onRequestPermissionsResult can launch it. Cancelling the popup by
     * button or by dismissal answers the page with null.
     */
    public void showUploadDialog() {

        dialogItems = new ArrayList<>();
        dialogItems.add("文件上传");
        dialogItems.add("拍照上传");
        PopupMenuHelper.showOperMenu(activity, webView, dialogItems, null, new OperItemClickListener() {

            @Override
            public void onOperItemClick(AdapterView<?> adapterView, View v, int position, long id) {

                String selectedValue = dialogItems.get(position);

                if (selectedValue.equals("文件上传")) {
                    pendingIntent = createGalleryIntent();
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showToast(activity, "请检查存储权限是否开启");
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

                    } else {

                        if (fileChooserParams != null && !"image/*".equals(acceptTypes[0])) {
                            startActivityForResult(pendingIntent, 4);
                        } else {
                            startActivityForResult(pendingIntent, 1111);
                        }

                    }

                } else if (selectedValue.equals("拍照上传")) {
                    pendingIntent = createCameraIntent();
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showToast(activity, "请检查相机权限是否开启");
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2);
                    } else {
                        startActivityForResult(pendingIntent, 1);
                    }
                }

            }

        }, new OperCancelClickListener() {
            @Override
            public void OnOperCancelClick(View v) {
                //点击取消按钮取消上传
                resetUploadCallbacks();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                //取消上传
                resetUploadCallbacks();
            }
        });
    }

    /**
     * Answers each stored callback with null and drops it, so the page's file input ends without a
     * file; the array path also forgets fileChooserParams. A callback that is already null is
     * skipped.
     */
    private void resetUploadCallbacks() {
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
        if (uploadCallbackArray != null) {
            uploadCallbackArray.onReceiveValue(null);
            uploadCallbackArray = null;
            fileChooserParams = null;
        }
    }

    private void createImageDir() {
        String imageDirPath = getImageDirPath();
        File imageDir = new File(imageDirPath);
        if (!imageDir.exists())
            imageDir.mkdirs();
    }

    private Intent createGalleryIntent() {
        Intent intent;
        if (fileChooserParams != null && !"image/*".equals(acceptTypes[0])) {
            intent = fileChooserParams.createIntent();
        } else {
            intent = new Intent();
            intent.setClass(activity, EventImgFileListActivity.class);
            intent.putStringArrayListExtra("photolists", photoList);
            intent.putExtra("photobuffer", photoBuffer.toString());
        }
        return intent;
    }

    /**
     * An output file is created and passed as a FileProvider content URI only when some app
     * handles ACTION_IMAGE_CAPTURE. If no app does, or the file cannot be created, the intent
     * carries no EXTRA_OUTPUT and captureUri keeps its earlier value.
     */
    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = null;
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (photoFile != null) {
                // getUriForFile throws IllegalArgumentException unless this authority names a
                // FileProvider whose configured paths cover the pictures directory.
                imageUri = FileProvider.getUriForFile(activity, "com.velnorel.tubaobao.FileProvider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            }
        }
        intent.putExtra("orientation", 0);
        return intent;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Acme_" + timeStamp + "_";

        // createTempFile puts random digits between the prefix and ".jpg", so two photos taken in
        // the same second still get distinct names, in the form
        // Acme_<yyyyMMdd_HHmmss>_<digits>.jpg. The URI is stored in captureUri only after the file
        // exists.
        File imageFile = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
        );
        captureUri = Uri.fromFile(imageFile);
        return imageFile;
    }

    private static String getImageDirPath() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/WebViewUploadImage";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && allPermissionsGranted(grantResults)) {

                // 该权限已被允许
                permissionDenied = false;

            } else {

                // 该权限被拒绝
                permissionDenied = true;
            }

        } else if (requestCode == 1) {

            // Storage granted: pendingIntent is launched with the same chooser-or-image-list
            // choice as showUploadDialog. An empty result array, which comes from a cancelled
            // request, or a denial answers the page with null and shows the denied toast.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (pendingIntent != null) {

                    if (fileChooserParams != null && !"image/*".equals(acceptTypes[0])) {
                        startActivityForResult(pendingIntent, 4);
                    } else {
                        startActivityForResult(pendingIntent, 1111);
                    }

                }

            } else {
                // 权限被拒绝
                resetUploadCallbacks();

                ToastUtils.showPermissionDenied(activity);
            }

        } else if (requestCode == 2) {

            // Camera granted: pendingIntent is launched as request 1, so the photo comes back
            // through the camera branch of onActivityResult. A denial or an empty result answers
            // null.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (pendingIntent != null) {

                    startActivityForResult(pendingIntent, 1);

                }

            } else {
                // 权限被拒绝
                resetUploadCallbacks();

                ToastUtils.showPermissionDenied(activity);
            }

        }
    }

    /**
     * Returns false at the first denied entry. An empty array returns true, which is why callers
     * check the length first.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void showUpdateDialog(final String downloadUrl, final String versionName, String serverVersion) {

        // Compares the installed version code with serverVersion as decimals and prompts only when
        // the installed one is lower. For example, installed 12 prompts for server "13" but not
        // for "12" or "11". A serverVersion that is not a number makes the BigDecimal constructor
        // throw NumberFormatException.
        BigDecimal currentVersion = new BigDecimal(com.velnorel.tubaobao.utils.AppVersionUtil.getVersionCode(activity));

        BigDecimal serverVersionValue = new BigDecimal(serverVersion);

        // BigDecimal.compareTo returns -1, 0 or 1 and ignores scale, so "13.0" counts as equal to
        // 13.
        if (currentVersion.compareTo(serverVersionValue) == -1) {

            ConfirmDialog confirmDialog = DialogFactory.createConfirmDialog(activity, "发现新版本【" + versionName + "】，赶紧下载更新体验吧！",
                    20, "现在更新", "不更新", new ConfirmCallback() {

                        @Override
                        public void onConfirm() {

                            // Every "/dl/" is removed, then any remaining "/dl", before the link
                            // is opened with ACTION_VIEW.
                            String url = downloadUrl.replace("/dl/", "").replace("/dl", "");
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            startActivity(intent);
                        }

                    }, new ConfirmCallback() {

                        @Override
                        public void onConfirm() {

                            // The decline button finishes the host activity.
                            activity.finish();
                        }
                    });

            // The dialog is not shown while the activity is finishing.
            if (!activity.isFinishing()) {
                confirmDialog.show();
            }
        }

    }


    class JsBridge {

        @JavascriptInterface
        public void finishCurrActivity() {
            activity.finish();
        }

        @JavascriptInterface
        public void backToLoginPage() {
            Intent intent = new Intent(activity, MyLoginActivity.class);
            intent.putExtra("isLogoff", true);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so the login
            // screen becomes its only activity and back cannot return to the pages behind it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }


        @JavascriptInterface
        public void openLocation(String url) {

        }


        @JavascriptInterface
        public void scanCode() {


        }


        @JavascriptInterface
        public void scanCodeLogin() {


        }

        @JavascriptInterface
        public void checkNewVersionAndDownload(final String url, final String newAppName, final String versionCode) {
            // The update dialog is built on the UI thread, which is why the call is posted here.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog(url, newAppName, versionCode);
                }
            });
        }

        @JavascriptInterface
        public void openURLWithBrowser(String url) {
            // Opens the URL in whichever app handles ACTION_VIEW for it. If no app can view it,
            // startActivity throws ActivityNotFoundException.
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(android.content.Intent.ACTION_VIEW);
            startActivity(intent);
        }


        @JavascriptInterface
        public void startAttendance() {

            Intent intent = new Intent(activity, FragmentsStorageActivity.class);
            // FragmentsStorageActivity receives flag "2".
            intent.putExtra("flag", "2");
            startActivity(intent);

        }


        @JavascriptInterface
        public void checkNearbyAccount() {

            // NewNearbyLocationActivity receives empty city, address and account name, with
            // isFromHomePage true.
            Intent intent = new Intent(activity, NewNearbyLocationActivity.class);
            intent.putExtra("city", "");
            intent.putExtra("address", "");
            intent.putExtra("accountName", "");
            intent.putExtra("isFromHomePage", true);
            startActivity(intent);

        }

        @JavascriptInterface
        public void clearWebCache() {

        }

    }

}
