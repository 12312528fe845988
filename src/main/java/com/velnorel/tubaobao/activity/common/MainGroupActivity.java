package com.velnorel.tubaobao.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.utils.LoginPreferences;

import java.util.List;

/**
 * 主界面：底部标签来自登录返回的 navMenu3.1，标题为所选系统
 */
public class MainGroupActivity extends FragmentActivity {

	private LinearLayout tabLayout;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_group_activity);
		titleText = (TextView) findViewById(R.id.main_group_title_tv);
		tabLayout = (LinearLayout) findViewById(R.id.main_group_tab_lay);
		titleText.setText(new LoginPreferences(this).getNavLabel(WiseApplication.getClientId()));
		List<MobileNavMenu> tabs = WiseApplication.getBottomNavMenus();
		if (tabs != null) {
			for (final MobileNavMenu menu : tabs) {
				TextView tab = new TextView(this);
				tab.setText(menu.getMenuLabel());
				tab.setGravity(Gravity.CENTER);
				tab.setPadding(0, 24, 0, 24);
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectTab(v);
					}
				});
				tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			if (tabLayout.getChildCount() > 0) {
				selectTab(tabLayout.getChildAt(0));
			}
		}
	}

	private void selectTab(View selected) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(tabLayout.getChildAt(i) == selected);
		}
	}
}
