/*
 * Hosts one list chosen by the "fragment" extra and passes it the home filter extras,
 * homeFilterSql and homeFilterName, as fragment arguments. A missing or unknown name closes the
 * activity before anything is shown. Activity results that arrive here are passed on only when the
 * hosted list is the feed list.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.dynamic.FreshFragment;

/**
 * 工作列表页：按 extra "fragment" 显示一个列表（"FeedList" 动态，"Approval" 审批，"Task" 任务，
 * "EventListInformation" 跟进），
 * homeFilterSql/homeFilterName 原样交给该列表（各列表据此只显示筛选出的记录并以其名为标题）。
 * 动态列表项以本页发起的请求（打开动态详情）的结果交回动态列表刷新。
 */
public class MainWorkActivity extends FragmentActivity {

	private Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_work_activity);
		// The constant is compared first, so a missing extra (null) matches no branch and ends in
		// finish() instead of throwing.
		String name = getIntent().getStringExtra("fragment");
		if ("FeedList".equals(name)) {
			fragment = new FreshFragment();
		} else if ("Approval".equals(name)) {
			fragment = new ApprovalFragment();
		} else if ("Task".equals(name)) {
			fragment = new TaskListFragment();
		} else if ("EventListInformation".equals(name)) {
			fragment = new EventListInformationFragment();
		} else {
			finish();
			// Returning here matters because fragment is still null, and the code below would call
			// setArguments on it.
			return;
		}
		Bundle args = new Bundle();
		// An absent extra is stored as a null string, and the list receives it unchanged.
		args.putString("homeFilterSql", getIntent().getStringExtra("homeFilterSql"));
		args.putString("homeFilterName", getIntent().getStringExtra("homeFilterName"));
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_work_activity_container, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the feed list gets these results forwarded; the other three lists receive nothing
		// through this path.
		if (fragment instanceof FreshFragment) {
			((FreshFragment) fragment).onActivityResult(requestCode, resultCode, data);
		}
	}
}
