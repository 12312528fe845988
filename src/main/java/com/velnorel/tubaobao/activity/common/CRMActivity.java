/*
 * Hosts the CRM list screen. On create it picks a list fragment from the "entityName" extra and
 * places it in the crm_fl container, and it forwards the home filter SQL and name as arguments
 * only when both extras are present.
 */
package com.velnorel.tubaobao.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseFragmentActivity;

/**
 * CRM模块
 * 集成：客户、联系人管理、公海
 */
public class CRMActivity extends BaseFragmentActivity {
	private String filterSql;
	private String filterName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm);
		showListFragment();
	}

	private void showListFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Bundle filterArgs = null;
		Fragment fragment;
		String entityName = getIntent().getStringExtra("entityName");
		filterSql = getIntent().getStringExtra("homeFilterSql");
		filterName = getIntent().getStringExtra("homeFilterName");
		if (filterSql != null && filterName != null) {
			filterArgs = new Bundle();
			filterArgs.putString("homeFilterSql", filterSql);
			filterArgs.putString("homeFilterName", filterName);
		}
		fragment = createFragment(entityName);
		if (filterArgs != null)
			fragment.setArguments(filterArgs);
		ft.replace(R.id.crm_fl, fragment);
		// Allows the commit even after state has been saved, at the cost of losing this
		// transaction if the activity is later restored.
		ft.commitAllowingStateLoss();
	}

	// 创建碎片对象
	private Fragment createFragment(String entityName) {
		// Only "AccountPool" selects the high-seas list; any other or missing entity name,
		// including null, falls back to the account/contact list.
		if ("AccountPool".equals(entityName)) {
			return new HighSeasFragment();
		} else {
			return new AccountContactListFragment();
		}
	}

}
