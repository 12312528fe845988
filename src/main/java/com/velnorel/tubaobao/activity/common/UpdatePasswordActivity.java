/*
 * Lets the user change their password. onCreate inflates the layout, looks up the views and routes
 * both buttons to the activity's own onClick. The OK button runs local checks in a fixed order,
 * then posts the old and new password to usersetting/resetPassword. The reply decides whether the
 * stored login password is replaced and the screen closed, or whether a toast explains the failure
 * and the screen stays open.
 */
package com.velnorel.tubaobao.activity.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

/**
 * 修改密码界面
 */
public class UpdatePasswordActivity extends BaseActivity {
	// 后退按钮
	private ImageView backImage;
	// 确认按钮
	private Button okButton;
	// 原始密码输入框
	private EditText initPasswordEdit;
	// 新密码输入框
	private EditText newPasswordEdit;
	// 确认新密码输入框
	private EditText reNewPasswordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password_activity_layout);
		// initViews must come before bindClickListeners, because the listeners are set on the
		// fields it fills.
		initViews();
		bindClickListeners();
	}

	/**
	 * 设置按钮点击监听
	 */
	private void bindClickListeners() {
		// The activity itself is the listener, so both clicks arrive in onClick below and are told
		// apart by view id.
		backImage.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	/**
	 * 初始化页面控件
	 */
	private void initViews() {
		backImage = (ImageView) findViewById(R.id.update_password_activity_back_iv);
		okButton = (Button) findViewById(R.id.update_password_activity_ok_btn);
		initPasswordEdit = (EditText) findViewById(R.id.update_password_activity_init_password);
		newPasswordEdit = (EditText) findViewById(R.id.update_password_activity_new_password);
		reNewPasswordEdit = (EditText) findViewById(R.id.update_password_activity_re_new_password);
	}

	@Override
	public void onClick(View v) {
		// The base class gets the click first, then the ids handled here are checked.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.update_password_activity_back_iv:
			finish();
			ActivityTransitionUtils.applyBackTransition(this);
			break;
		case R.id.update_password_activity_ok_btn:
			submitPassword();
			break;
		default:
			break;
		}
	}

	/**
	 * 发送密码至服务器,重置密码
	 */
	private void submitPassword() {
		String oldPassword = initPasswordEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		String reNewPassword = reNewPasswordEdit.getText().toString();
		// Only the first failing check is shown. For example, a new password "abc" with
		// confirmation "abc" passes the match test but then fails the length test; exactly six
		// characters passes.
		if (TextUtils.isEmpty(oldPassword)) {
			ToastUtils.showMessage(this, "原密码不能为空");
		} else if (TextUtils.isEmpty(newPassword)) {
			ToastUtils.showMessage(this, "新密码不能为空");
		} else if (TextUtils.isEmpty(reNewPassword)) {
			ToastUtils.showMessage(this, "确认密码不能为空");
		} else if (!newPassword.equals(reNewPassword)) {
			ToastUtils.showMessage(this, "新密码与确认密码不相同");
		} else if (newPassword.length() < 6) {
			ToastUtils.showMessage(this, "请确保新密码长度不少于6位");
		} else {
			RequestParams params = new RequestParams();
			params.put("oldPassword", oldPassword);
			params.put("newPassword", newPassword);
			HttpUtils.postWithContext(UpdatePasswordActivity.this,
					"usersetting/resetPassword", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// "success" is tested first. A mismatch needs both the "mismatch" key
							// and the literal text Password_Mismatch somewhere in the response;
							// any other reply falls through to the error message or to the generic
							// failure toast.
							if (JsonUtil.hasKey(response, "success")) {
								// The stored password is replaced so that later reads of
								// LoginPreferences, such as the scan-login request, send the new
								// value.
								new LoginPreferences(UpdatePasswordActivity.this).setUserPwd(newPassword);
								finish();
								ToastUtils.showMessage(UpdatePasswordActivity.this,
										"密码修改成功");
							} else if (JsonUtil.hasKey(response, "mismatch")
									&& response.indexOf("Password_Mismatch") > -1) {
								ToastUtils.showMessage(UpdatePasswordActivity.this,
										"密码修改失败,原始密码错误");
							} else if (JsonUtil.hasKey(response, "error")) {
								ToastUtils.showMessage(UpdatePasswordActivity.this,
										JsonUtil.getErrorMessage(response));
							} else {
								ToastUtils.showMessage(UpdatePasswordActivity.this,
										"密码修改失败,请重新设置");
							}
							// Runs on every branch, including the failure branches where the
							// screen stays open.
							ActivityTransitionUtils.applyBackTransition(UpdatePasswordActivity.this);
						}
					});
		}
	}
}
