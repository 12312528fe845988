/*
 * Fetches the navigation menu list from the server, retries failed or error responses, and shows
 * one tappable row per menu. Picking a menu stores its key, label and panel lists per current user
 * in LoginPreferences, pushes them into WiseApplication and opens MainGroupActivity. A sole menu
 * opens at once without being picked. After repeated failures the user is sent to the login screen
 * with isLogoff set.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.MainGroupActivity;
import com.velnorel.tubaobao.model.navigationmenu.SystemNavigationMenu;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.id.SystemIconMap;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.MyRoundImageView;

import java.util.List;

import org.apache.http.Header;

public class ApplicationNavActivity extends Activity {

	private LinearLayout menuLayout;
	/**
	 * Read from the launching intent and handed unchanged to MainGroupActivity.
	 */
	private boolean isRefreshMainActivity = false;
	/**
	 * Counts retries already made; retryLoad compares it before incrementing.
	 */
	private int retryCount = 0;
	private LoginPreferences helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_navigation_menu_activity);
		menuLayout = (LinearLayout) findViewById(R.id.system_navigation_menu_activity_menu_lay);
		helper = new LoginPreferences(this);
		isRefreshMainActivity = this.getIntent().getBooleanExtra(
				"isRefreshMainActivity", false);
		retryCount = 0;
		loadNavigation();
	}

	private void loadNavigation() {
		HttpUtils.setTimeout(20000);
		HttpUtils.sendRequest("mobileTBB/getApplicationNav",
				null, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("getApplicationNav", response);
						// A non-JSON body, or one JsonUtil flags as an error, is treated like a
						// network failure and goes through retryLoad.
						if (!JsonUtil.isJson(response)) {
							retryLoad();
							return;
						}

						if (JsonUtil.hasError(response)) {
							retryLoad();
							return;
						}

						String data = JsonUtil.getValue(response, "data");
						List<SystemNavigationMenu> menuList = JsonUtil
								.fromJson(
										data,
										new TypeToken<List<SystemNavigationMenu>>() {
										});
						// An empty or unparsed list is not retried; the activity just closes after
						// the toast.
						if (menuList == null || menuList.size() == 0) {
							ToastUtils.show(ApplicationNavActivity.this,
									"暂无系统列表数据");
							finish();
						} else {
							showMenus(menuList);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, java.lang.Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						retryLoad();
					}

				});
	}

	private void retryLoad() {
		// With the count starting at 0, the first three failures each trigger another request
		// (count becomes 1, 2, 3). The fourth failure sees 3 > 2 and goes to login, so at most
		// four requests are made per onCreate.
		if (retryCount > 2) {
			ToastUtils.show(ApplicationNavActivity.this, "获取系统列表失败");
			Intent logoffIntent = new Intent(ApplicationNavActivity.this,
					MyLoginActivity.class);
			logoffIntent.putExtra("isLogoff", true);
			// NEW_TASK together with CLEAR_TASK empties the current task, so the user cannot
			// navigate back into this screen.
			logoffIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(logoffIntent);
		} else {
			loadNavigation();
			retryCount++;
		}
	}

	private void showMenus(List<SystemNavigationMenu> menuList) {

		menuLayout.removeAllViews();
		// A single menu skips the chooser and opens directly, leaving the layout empty.
		if (menuList.size() == 1) {// 如果只有一个，则进行直接加载panel
			openMenu(menuList.get(0));
		} else {
			for (final SystemNavigationMenu menu : menuList) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.system_navigation_menu_activity_menu_item_lay,
						null);
				LinearLayout lay = (LinearLayout) view
						.findViewById(R.id.system_navigation_menu_activity_menu_item_lay);
				TextView labelTV = (TextView) view
						.findViewById(R.id.system_navigation_menu_activity_menu_item_tv);
				MyRoundImageView logoIV = (MyRoundImageView) view
						.findViewById(R.id.system_navigation_menu_activity_menu_item_riv);
				// The icon is chosen by menu key through SystemIconMap.
				logoIV.setImageResource(SystemIconMap.getIconResId(menu.getKey()));
				labelTV.setText(menu.getLabel());
				lay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openMenu(menu);

					}
				});
				menuLayout.addView(view);
			}
		}

	}

	private void openMenu(SystemNavigationMenu menu) {
		helper.setNavKey(WiseApplication.getCurrentUserId(), menu.getKey());
		helper.setNavLabel(WiseApplication.getCurrentUserId(), menu.getLabel());
		helper.setNavMenuFlag(WiseApplication.getCurrentUserId(), true);

		if (menu.getPanelList() != null) {
			WiseApplication.setPanelMenus(menu.getPanelList());
			// Saved under menu key + "MobilePanelMenu" + user id. For example, key "crm" and user
			// "42" give "crmMobilePanelMenu42", so each user and menu keep separate lists.
			helper.saveList(
					menu.getKey()+"MobilePanelMenu"+WiseApplication.getCurrentUserId(),
					menu.getPanelList());
		}

		// The application value is set even when null, unlike the panel list above, but it is only
		// saved when non-null.
		WiseApplication.setShowMenus(menu.getShowMenus());
		if (menu.getShowMenus() != null) {
			helper.saveList(
					menu.getKey()+"ShowMenus"+WiseApplication.getCurrentUserId(),
					menu.getShowMenus());
		}
		Intent mainGroup = new Intent(ApplicationNavActivity.this,
				MainGroupActivity.class);
		mainGroup.putExtra("isRefreshMainActivity", isRefreshMainActivity);
		startActivity(mainGroup);

	}

}
