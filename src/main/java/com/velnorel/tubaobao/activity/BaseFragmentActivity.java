/*
 * FragmentActivity base that only registers each new instance with the application object, right
 * after the standard onCreate.
 */
package com.velnorel.tubaobao.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 承载碎片的页面基类：同 BaseActivity，页面登记到应用的页面栈（退出登录时一并关闭）
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((WiseApplication) getApplication()).addActivity(this);
	}
}
