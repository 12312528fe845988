package com.velnorel.tubaobao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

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
		titleBar = getWindow().getDecorView();
		((WiseApplication) getApplication()).addActivity(this);
	}

	@Override
	public void onClick(View v) {
	}

	public boolean checkStoragePermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
