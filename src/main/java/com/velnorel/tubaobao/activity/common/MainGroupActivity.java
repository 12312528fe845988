/*
 * Builds the bottom tab bar from the nav menus held by WiseApplication, keeping only tabs that map
 * to a fragment class found at runtime. Each tab's tag is that class name, which also serves as
 * its fragment tag. selectTab can therefore add a fragment on the first tap and show or hide it
 * afterwards, keeping each page's state. Permission results are passed on to the fragments, with
 * the location request handled for the home panel fragment.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.model.MobilePanelMenu;
import com.velnorel.tubaobao.utils.LoginPreferences;

import java.util.List;

/**
 * 主界面：底部标签来自登录返回的 navMenu3.1，标题为所选系统。各标签的页面放在同一容器中，
 * 首次选中时创建，之后切换显示：HomeNavMenu 为首页（菜单地址为 H5 首页时用 NewHomePageH5Fragment，所选系统有面板时用首页面板
 * NewHomePageFragment，否则用旧首页 HomePageFragment），WorkNavMenu 为工作（MainWorkFragment），MyNavMenu 为我的（MyFragment，
 * 再次选中时刷新金币余额）；其他标签没有页面，不显示。
 * 从系统选择页以 isRefreshMainActivity 重新打开时，先关闭此前打开的页面（含旧的主界面）。
 */
public class MainGroupActivity extends FragmentActivity {

	private static final String HOME_FRAGMENT = "com.velnorel.tubaobao.activity.common.NewHomePageFragment";
	private static final String H5_HOME_FRAGMENT = "com.velnorel.tubaobao.activity.common.NewHomePageH5Fragment";
	private static final String OLD_HOME_FRAGMENT = "com.velnorel.tubaobao.activity.common.HomePageFragment";
	// H5 首页所载的页面（NewHomePageH5Fragment）
	private static final String H5_HOME_URL = "h5tbb/profileView";
	private static final String WORK_FRAGMENT = "com.velnorel.tubaobao.activity.common.MainWorkFragment";
	private static final String MY_FRAGMENT = "com.velnorel.tubaobao.activity.common.MyFragment";

	// 首页面板申请定位权限所用的请求码
	private static final int LOCATION_PERMISSION_REQUEST = 907;

	private LinearLayout tabLayout;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When reopened with this flag, open activities are closed before this one sets itself up.
		if (getIntent().getBooleanExtra("isRefreshMainActivity", false)) {
			WiseApplication.getInstance().finishAllActivities();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_group_activity);
		titleText = (TextView) findViewById(R.id.main_group_title_tv);
		tabLayout = (LinearLayout) findViewById(R.id.main_group_tab_lay);
		// The title is the nav label stored for the current user.
		titleText.setText(new LoginPreferences(this).getNavLabel(WiseApplication.getCurrentUserId()));
		List<MobileNavMenu> tabs = WiseApplication.getBottomNavMenus();
		if (tabs != null) {
			for (final MobileNavMenu menu : tabs) {
				final String fragmentClass = getFragmentClass(menu);
				// Menus with no matching page get no tab.
				if (fragmentClass == null) {
					continue;
				}
				TextView tab = new TextView(this);
				tab.setText(menu.getMenuLabel());
				// The class name is stored on the tab and later used as the fragment tag and for
				// Fragment.instantiate.
				tab.setTag(fragmentClass);
				tab.setGravity(Gravity.CENTER);
				tab.setPadding(0, 24, 0, 24);
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectTab(v);
					}
				});
				// Zero width with weight 1 gives each tab an equal share of the bar.
				tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			if (tabLayout.getChildCount() > 0) {
				// The first tab that was kept is selected, which creates its fragment.
				selectTab(tabLayout.getChildAt(0));
			}
		}
	}

	// 标签对应的页面类名；该页面不在本应用中时为null
	private String getFragmentClass(MobileNavMenu menu) {
		String menuName = menu.getMenuName();
		String className = null;
		if ("HomeNavMenu".equals(menuName)) {
			className = getHomeFragment(menu);
		} else if ("WorkNavMenu".equals(menuName)) {
			className = WORK_FRAGMENT;
		} else if ("MyNavMenu".equals(menuName)) {
			className = MY_FRAGMENT;
		}
		try {
			// Class.forName checks that the class exists in the app; if not, null drops the tab.
			return className == null ? null : Class.forName(className).getName();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	// 首页：菜单地址为 H5 首页时用 H5 首页；所选系统有面板（系统选择页所存）时用首页面板；否则用旧首页
	private String getHomeFragment(MobileNavMenu menu) {
		if (H5_HOME_URL.equals(menu.getMenuURL())) {
			return H5_HOME_FRAGMENT;
		}
		LoginPreferences prefs = new LoginPreferences(this);
		String userId = WiseApplication.getCurrentUserId();
		// The panel list is stored under the nav key plus "MobilePanelMenu" plus the user id.
		List<MobilePanelMenu> panels = prefs.getList(prefs.getNavKey(userId) + "MobilePanelMenu" + userId, MobilePanelMenu.class);
		return panels != null && !panels.isEmpty() ? HOME_FRAGMENT : OLD_HOME_FRAGMENT;
	}

	private void selectTab(View selected) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			View tab = tabLayout.getChildAt(i);
			// Only the tapped tab is marked as selected.
			tab.setSelected(tab == selected);
			String className = (String) tab.getTag();
			Fragment fragment = manager.findFragmentByTag(className);
			if (tab == selected) {
				if (fragment == null) {
					// On the first selection the fragment is created from the class name and added
					// under that name as its tag.
					fragment = Fragment.instantiate(this, className);
					transaction.add(R.id.main_group_content_lay, fragment, className);
				} else {
					transaction.show(fragment);
				}
				// MyFragment is refreshed on every selection, the first one included.
				if (fragment instanceof MyFragment) {
					((MyFragment) fragment).refresh();
				}
			} else if (fragment != null) {
				// Other tabs' fragments are hidden rather than removed, so they keep their state.
				transaction.hide(fragment);
			}
		}
		transaction.commit();
	}

	/**
	 * 页面以本界面申请的权限，结果交回各页面；首页面板的定位权限获准后重新定位
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			// For the location request code, NewHomePageFragment is not forwarded the result; it
			// refreshes its location only if the first permission was granted.
			if (requestCode == LOCATION_PERMISSION_REQUEST && fragment instanceof NewHomePageFragment) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					((NewHomePageFragment) fragment).refreshLocation();
				}
			} else {
				// Every other fragment, including others on the location code, gets the raw
				// result.
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
}
