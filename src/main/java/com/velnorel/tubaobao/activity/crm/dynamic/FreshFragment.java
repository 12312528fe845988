/*
 * Hosts the feed list inside MainWorkActivity. The controller builds the list and is given this
 * fragment, which exposes setters for the adapter and the loaded row count. onActivityResult uses
 * the stored adapter and list to refresh after the detail screen returns.
 */
package com.velnorel.tubaobao.activity.crm.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.FreshActivityListController;
import com.velnorel.tubaobao.activity.common.MainWorkActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;

/**
 * 动态列表页（在 MainWorkActivity 中）：标题栏（返回、标题）下是 FreshActivityListController 建的
 * 动态列表（首页给出 homeFilterSql 时以其为查询条件）。记下列表的适配器和已加载的行数，从动态详情返回时按已加载的行数重新加载列表。
 */
public class FreshFragment extends Fragment {

	private FreshActivityListController controller;
	private DynamicListViewAdapter listAdapter;
	private XListView listView;
	/**
	 * Starts at 0 and changes only through setLoadedCount.
	 */
	private int loadedCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fresh_fragment, container, false);
		view.findViewById(R.id.fresh_fragment_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		Bundle args = getArguments();
		String criteria = null;
		// A filter applies only when homeFilterName is present; homeFilterSql alone is ignored and
		// criteria stays null.
		if (args != null && args.getString("homeFilterName") != null) {
			((TextView) view.findViewById(R.id.fresh_fragment_title_tv)).setText(args.getString("homeFilterName"));
			criteria = args.getString("homeFilterSql");
		}
		// The cast requires the host activity to be a MainWorkActivity.
		controller = new FreshActivityListController((MainWorkActivity) getActivity(), criteria, "Fresh", "createdOn", view);
		controller.setFreshFragment(this);
		listView = (XListView) controller.createView();
		return view;
	}

	public void setListAdapter(DynamicListViewAdapter adapter) {
		this.listAdapter = adapter;
	}

	public int getLoadedCount() {
		return loadedCount;
	}

	public void setLoadedCount(int count) {
		this.loadedCount = count;
	}

	// 从动态详情（1103）返回：详情中可能评论、点赞或删除了动态
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes on request code 1103 whatever the result code is, but only after an adapter
		// has been handed in.
		if (requestCode == 1103 && listAdapter != null) {
			controller.refreshListAdapter(listAdapter, listView);
		}
	}
}
