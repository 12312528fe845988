/*
 * Shows a single text view that tells the user to contact the administrator to reset the password.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 找回密码：请联系管理员重置
 */
public class FindPwdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("找回密码请联系系统管理员重置");
		setContentView(text);
	}
}
