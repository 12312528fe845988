/*
 * Base activity with helpers shared by its subclasses. onCreate registers each new activity with
 * the application object and keeps the window's decor view as titleBar. It also offers a
 * runtime-permission check-and-request helper, a lookup from menu label to menu id, and an
 * asynchronous loader that fills a search box hint from the server's list of searchable lookup
 * fields. onClick is empty, so clicks sent to this listener do nothing unless a subclass overrides
 * it.
 */
package com.velnorel.tubaobao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.model.RecordMenu;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * 页面基类：标题栏（窗口顶层视图）、登录所需权限、点击监听
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	protected View titleBar;

	protected String[] requiredPermissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The decor view is the window's root view, so titleBar is the whole window content rather
		// than one title widget; registration with the application follows right after.
		titleBar = getWindow().getDecorView();
		((WiseApplication) getApplication()).addActivity(this);
	}

	@Override
	public void onClick(View v) {
	}

	public boolean checkStoragePermission() {
		// Below API 23, permissions are granted at install time, so the check returns true at
		// once; from 23 on it asks the framework.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 已有permission权限时返回true；否则申请permissions（结果回到activity的requestCode），需要说明时先提示message，返回false
	 */
	public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, String permission,
			int requestCode, String message) {
		// A null activity counts as not granted, and no request is made.
		if (activity == null) {
			return false;
		}
		if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// The rationale toast shows only when the framework reports the user has declined before;
		// the request below is sent either way.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}
		// The whole permissions array is requested, not just permission. The answer arrives later
		// in the activity's onRequestPermissionsResult with requestCode, so false here means
		// pending, not refused.
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
		return false;
	}

	/**
	 * 菜单文字（点击项的tag）对应的菜单id；没有对应项时为null
	 */
	public String findMenuId(List<RecordMenu> menus, Object tag) {
		// Linear scan that returns the first menu whose label equals tag; getMenuLabel() must be
		// non-null because equals is called on it, and an empty list gives null.
		for (RecordMenu menu : menus) {
			if (menu.getMenuLabel().equals(tag)) {
				return menu.getMenuId();
			}
		}
		return null;
	}

	/**
	 * 引用字段查找页的搜索框提示："搜索 "加上可搜索字段的名称（以"/"分隔）。params带entity（所在实体）
	 * 和lookupField（引用字段）；服务器答可搜索字段的列表[{"label":..}]，为空时提示不变
	 */
	public void loadLookupHint(final Activity activity, RequestParams params, final EditText searchBox) {
		HttpUtils.post("mobileApp/getLookupSearchFields", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Invalid or error responses are dropped silently, and the existing hint stays.
				if (!JsonUtil.isValidJson(response) || JsonUtil.hasError(response)) {
					return;
				}
				List<Map<String, String>> fields = JsonUtil.fromJson(response,
						new TypeToken<List<Map<String, String>>>() {
						});
				// The response can arrive after the page has closed, so a finishing activity is
				// left alone.
				if (fields == null || fields.isEmpty() || activity.isFinishing()) {
					return;
				}
				// Example: labels Name and Phone give the hint "搜索 Name/Phone", since the
				// separator is added only before the second and later labels.
				StringBuilder hint = new StringBuilder("搜索 ");
				for (int i = 0; i < fields.size(); i++) {
					if (i > 0) {
						hint.append("/");
					}
					hint.append(fields.get(i).get("label"));
				}
				searchBox.setHint(hint.toString());
			}
		});
	}
}
