/*
 * Holds the host's context, query criteria and entity name, plus either a sort field and root view
 * or ready-made rows depending on the constructor, and gives subclasses default hooks to override.
 * createView returns the host's root view, and loadContactList and createContactListView both go
 * through createView, so a subclass that overrides createView changes all three. The refresh,
 * load-more and page lifecycle hooks do nothing by default, and search only calls onRefresh.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.view.View;

import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.crm.listview.XListView;

import java.util.List;
import java.util.Map;

/**
 * 记录主页上的一个相关列表（活动、任务、审批、附件、联系人...）：由宿主页面按
 * (context, criteria, entityName) 建好后调用 createView() 取得列表视图。entityName 是列表的菜单名，
 * 各子类把行数连同它一起发到 EventBus（CustomizableHomeNumber），宿主据此更新该页签的数量。
 * 作为其 XListView 的下拉/上拉监听。
 */
public class BaseListWidget implements XListView.PullListener {

	private Context context;
	private String criteria;
	private String entityName;
	private String sortField;
	private View rootView;
	private List<Map<String, String>> dataList;

	public BaseListWidget() {
	}

	public BaseListWidget(Context context, String criteria, String entityName) {
		this.context = context;
		this.criteria = criteria;
		this.entityName = entityName;
	}

	/**
	 * dataList: 已有的行，不为null时列表显示这些行而不按criteria查询。
	 */
	public BaseListWidget(Context context, String criteria, String entityName,
			List<Map<String, String>> dataList) {
		// Chains to the three-argument constructor so the shared fields are set in one place;
		// sortField and rootView stay null here.
		this(context, criteria, entityName);
		this.dataList = dataList;
	}

	/**
	 * rootView: 宿主已建好的列表视图，子类在其中找列表。
	 */
	public BaseListWidget(Context context, String criteria, String entityName,
			String sortField, View rootView) {
		// Same chaining; dataList stays null on this path.
		this(context, criteria, entityName);
		this.sortField = sortField;
		this.rootView = rootView;
	}

	public Context getContext() {
		return context;
	}

	public String getCriteria() {
		return criteria;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSortField() {
		return sortField;
	}

	public View getRootView() {
		return rootView;
	}

	public List<Map<String, String>> getDataList() {
		return dataList;
	}

	/**
	 * 列表视图；子类在此建表并发出第一页的请求。默认为宿主给的视图。
	 */
	public View createView() {
		return rootView;
	}

	/**
	 * 同createView，视图经listener交回（列表异步加载，加载完才交回的子类覆盖此方法）。
	 */
	public void loadContactList(OnPopMenuShowListener listener) {
		// Hands the view back at once, on the calling thread; a null listener throws
		// NullPointerException.
		listener.onAnchorClick(createView());
	}

	public View createContactListView() {
		return createView();
	}

	/**
	 * 按关键字重新加载列表；默认同下拉刷新。
	 */
	public void search(String query) {
		// Since onRefresh is empty here, a subclass that overrides neither method ignores the
		// query.
		onRefresh();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	// 宿主页面显示/隐藏本页、自身 onResume/onPause 时调用的钩子，默认无事可做
	public void onPageShow() {
	}

	public void onPageHide() {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
