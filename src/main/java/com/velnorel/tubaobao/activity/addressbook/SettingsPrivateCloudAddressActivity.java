/*
 * Edits the server address: it shows the current URL and, on save, accepts only trimmed input that
 * starts with http. It stores that through the application's private URL preferences, sets the
 * private-cloud flag to false and closes.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.utils.ToastUtils;

/**
 * 私有云服务器地址设置（登录页右上角的设置按钮）
 */
public class SettingsPrivateCloudAddressActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_private_cloud_address_activity);
		final EditText urlEdit = (EditText) findViewById(R.id.settings_private_cloud_address_url_et);
		urlEdit.setText(WiseApplication.getServerUrl());
		findViewById(R.id.settings_private_cloud_address_save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = urlEdit.getText().toString().trim();
				// Any text starting with http passes, including https; other input only shows a
				// toast and keeps the page open.
				if (!url.startsWith("http")) {
					ToastUtils.showToast(SettingsPrivateCloudAddressActivity.this, "请输入以 http 开头的服务器地址");
					return;
				}
				WiseApplication.setPrivateCloud(false);
				WiseApplication.getInstance().getPrivateUrlPrefs().setServerUrl(url);
				finish();
			}
		});
	}
}
