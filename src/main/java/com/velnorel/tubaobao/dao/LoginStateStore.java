/*
 * Keeps the last login state as one Gson JSON string under the key "state" in the private
 * "loginState" preferences file; clear wipes every key in that file.
 */
package com.velnorel.tubaobao.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velnorel.tubaobao.model.MyLoginStateBean;

/**
 * 保存最近一次登录的状态
 */
public class LoginStateStore {

	private SharedPreferences prefs;

	public LoginStateStore(Context context) {
		prefs = context.getSharedPreferences("loginState", Context.MODE_PRIVATE);
	}

	public void clear() {
		prefs.edit().clear().commit();
	}

	public void save(MyLoginStateBean bean) {
		prefs.edit().putString("state", new Gson().toJson(bean)).commit();
	}
}
