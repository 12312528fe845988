/*
 * Shows the result of a QR scan in one of two modes, chosen by the isAuthorizedLogin intent extra.
 * Plain mode displays the scanned text. Login mode shows confirm and cancel buttons. Confirming
 * sends the scanned value, together with the user name and password read from LoginPreferences, to
 * mobileApp/scanLoginConfirmSuccess. Replies and transport failures are reported by toast, and the
 * screen closes only when the reply carries a success key.
 */
package com.velnorel.tubaobao.activity.common.mycenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.apache.http.Header;

/**
 * 二维码扫描授权登录界面
 */
public class AuthorizedLoginActivity extends BaseActivity {

	private TextView plainTextView;
	private Button cancelAuthorizedLoginButton;
	private Button authorizedLoginButton;
	private TextView topTitleView;
	private ImageView backImage;
	private LinearLayout plainTextLayout;
	private RelativeLayout authorizedLoginLayout;
	

	/**
	 * 扫描二维码的内容
	 */
	private String qrCodeValue;
	/**
	 * 是请求授权登录还是只是获取二维的内容
	 */
	private boolean isAuthorizedLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorized_login_activity);
		backImage = (ImageView) findViewById(R.id.authorized_login_activity_back_img);
		authorizedLoginButton = (Button) findViewById(R.id.authorized_login_activity_authorized_login);
		cancelAuthorizedLoginButton = (Button) findViewById(R.id.authorized_login_activity_cancel_authorized_login);
		plainTextLayout = (LinearLayout) findViewById(R.id.authorized_login_activity_plain_text_layout);
		authorizedLoginLayout = (RelativeLayout) findViewById(R.id.authorized_login_activity_authorized_login_layout);
		plainTextView = (TextView) findViewById(R.id.authorized_login_activity_plain_text_tv);
		topTitleView = (TextView) findViewById(R.id.authorized_login_activity_top_title_tv);
		qrCodeValue = getIntent().getStringExtra("qrCodeValue");
		// Defaults to false, so an intent without this extra opens in plain mode.
		isAuthorizedLogin = getIntent().getBooleanExtra("isAuthorizedLogin",
				false);
		// Exactly one of the two layouts is visible, and the title is set to match: "授权登录" for
		// login mode, "扫码内容" for plain mode.
		if (isAuthorizedLogin) {
			authorizedLoginLayout.setVisibility(View.VISIBLE);
			plainTextLayout.setVisibility(View.GONE);
			topTitleView.setText("授权登录");
		} else {
			plainTextLayout.setVisibility(View.VISIBLE);
			authorizedLoginLayout.setVisibility(View.GONE);
			plainTextView.setText(qrCodeValue);
			topTitleView.setText("扫码内容");
		}
		authorizedLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmScanLogin();
			}
		});
		cancelAuthorizedLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel and back both just finish, without sending any request.
				finish();
			}
		});
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * 发送授权请求
	 */
	private void confirmScanLogin() {
		// The credentials are read when the button is clicked rather than in onCreate, so a
		// password changed in the meantime is the one sent.
		LoginPreferences loginPreferences = new LoginPreferences(
				AuthorizedLoginActivity.this);
		String userName = loginPreferences.getUserName();
		String password = loginPreferences.getUserPwd();
		RequestParams params = new RequestParams();
		params.put("qrCodeStr", qrCodeValue);
		params.put("loginAccount", userName);
		params.put("password", password);
		HttpUtils.post("mobileApp/scanLoginConfirmSuccess", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						// An error reply is checked before success; on success the value stored
						// under "success" becomes the toast text.
						if (JsonUtil.hasError(response)) {
							ToastUtils.show(AuthorizedLoginActivity.this,
									JsonUtil.getErrorMessage(response));
						} else {
							if (JsonUtil.hasKey(response, "success")) {
								ToastUtils.show(AuthorizedLoginActivity.this,JsonUtil.getValue(response, "success"));
								finish();
							} else {
								// A reply with neither an error nor a success key is treated as a
								// failure, and the screen stays open.
								ToastUtils.show(AuthorizedLoginActivity.this, "授权登录失败");
							}
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A transport failure only shows a toast after the base handler runs; the
						// screen stays open so the user can confirm again.
						super.onFailure(statusCode, headers, responseBody, error);
						ToastUtils.show(AuthorizedLoginActivity.this, "授权登录失败");
					}
				});
	}
}
