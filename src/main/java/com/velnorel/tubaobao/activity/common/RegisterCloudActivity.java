/*
 * Shows a single text view telling the user to ask the system administrator for an account; no
 * registration request is made.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 注册（extra registerParam）：账号由系统管理员开通
 */
public class RegisterCloudActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("注册账号请联系系统管理员开通");
		setContentView(text);
	}
}
