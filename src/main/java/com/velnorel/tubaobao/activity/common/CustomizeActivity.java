/*
 * Hosts a GenericListFragment in customize_activity_content and copies entityName, homeFilterSql
 * and homeFilterName from the intent into its arguments. On recreation it reuses the fragment the
 * manager restored instead of adding a second one. It forwards permission results with its
 * location request code to the fragment's refreshLocation.
 */
package com.velnorel.tubaobao.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.customizable.GenericListFragment;

/**
 * 自定义实体的列表页：承载 GenericListFragment。extras：entityName（必需），homeFilterSql、homeFilterName
 * （首页面板或扫码带来的固定查询条件及其标题，可无）
 */
public class CustomizeActivity extends FragmentActivity {

	private static final int REQUEST_LOCATION_PERMISSION = 907;

	private GenericListFragment listFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customize_activity);

		// After a configuration change the manager has already restored the fragment, so adding
		// again would stack two lists.
		Fragment existing = getSupportFragmentManager().findFragmentById(R.id.customize_activity_content);
		if (existing instanceof GenericListFragment) {
			listFragment = (GenericListFragment) existing;
		} else {
			Bundle args = new Bundle();
			args.putString("entityName", getIntent().getStringExtra("entityName"));
			args.putString("homeFilterSql", getIntent().getStringExtra("homeFilterSql"));
			args.putString("homeFilterName", getIntent().getStringExtra("homeFilterName"));
			listFragment = new GenericListFragment();
			listFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.customize_activity_content, listFragment)
					.commit();
		}
	}

	// 列表页申请的定位权限结果回到这里，授权后让列表重新定位
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults are not checked here; refreshLocation runs for any result with this code.
		if (requestCode == REQUEST_LOCATION_PERMISSION && listFragment != null) {
			listFragment.refreshLocation();
		}
	}
}
