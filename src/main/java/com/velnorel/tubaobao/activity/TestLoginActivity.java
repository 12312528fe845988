/*
 * A test screen with one button that posts a fixed organization, user and password to the
 * "mobileApp/login" endpoint and, on success, logs the reply and opens CRMActivity.
 */
package com.velnorel.tubaobao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.CRMActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

public class TestLoginActivity extends BaseActivity {
	private Button loginButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.test_login);
		loginButton=(Button) this.findViewById(R.id.testLoginBtn);
		loginButton.setText("登录");
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 RequestParams params = new RequestParams();
				 params.put("organizationName", "ExampleOrg");
				 params.put("userName", "admin");
				 params.put("password", "YOUR_PASSWORD");
				 // The request is asynchronous through HttpUtils. Only onSuccess is overridden
				 // here, so the screen itself shows nothing when the request fails.
				 HttpUtils.sendRequest("mobileApp/login", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.i("LoginResult", response);
						Intent intent = new Intent(TestLoginActivity.this, CRMActivity.class);
						TestLoginActivity.this.startActivity(intent);
					}
				});
				
				
			}
		});
	}

}
