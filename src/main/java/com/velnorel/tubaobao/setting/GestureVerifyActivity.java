/*
 * Shows the gesture-verify screen, whose one button opens MyLoginActivity with the extra
 * FromGestureVerify set to true.
 */
package com.velnorel.tubaobao.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.addressbook.MyLoginActivity;

/**
 * 手势密码验证。本应用中没有设置手势的界面，因此只能改用账号密码登录（extra FromGestureVerify）。
 */
public class GestureVerifyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_verify_activity);
		findViewById(R.id.gesture_verify_activity_login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GestureVerifyActivity.this, MyLoginActivity.class);
				intent.putExtra("FromGestureVerify", true);
				startActivity(intent);
				// Finishing here takes this screen off the back stack, so Back from the login
				// screen does not come back to it.
				finish();
			}
		});
	}
}
