/*
 * Fragment base for an entity list. It reads entityName from its arguments, loads the entity's
 * saved list filters, and pages records from the server into an XListView through
 * CustomizableListViewAdapter. Loading happens in two stages: the filter request completes, on
 * success or failure, before any page query runs, and a loadListData call made earlier is parked
 * in queryPending and replayed from onFiltersLoaded. Page 0 replaces listEntity and the adapter;
 * later pages append rows and keep the current selection. firstResult holds the next offset for
 * pull-to-load, and the remaining setters route title-bar clicks and selection state to the host.
 */
package com.velnorel.tubaobao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.CustomizableListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.model.MobileListFilter;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自定义实体列表页的基类：标题栏（返回、标题、搜索、新建、扫一扫）、分页的记录列表
 * （mobileApp/queryCustomizableListView，下拉刷新、上拉加载下一页）、列表的已保存场景，以及多选。
 * 参数 entityName 为列表的实体；查询条件由子类通过 setCriteria / loadListData 给出。
 */
public class CustomizableListFragment extends Fragment implements XListView.PullListener {

	/**
	 * Rows per request; a page shorter than this ends load-more.
	 */
	private static final int PAGE_SIZE = 20;

	private XListView listView;
	private View backButton;
	private View newBackButton;
	private View searchButton;
	private View newSearchButton;
	private View titleRightView;
	private TextView rightButton;
	private View scanButton;

	private Activity activity;
	private String entityName;
	private String criteria;
	private RequestParams extraParams;
	private ItemClickListener itemClickListener;
	private ItemViewBinder itemViewBinder;
	/**
	 * Offset of the next page, which is the total number of rows received so far.
	 */
	private int firstResult;

	/**
	 * Holds the page-0 response; later pages are appended to its data list.
	 */
	private CustomizableListViewJsonEntity listEntity;
	private CustomizableListViewAdapter adapter;
	private List<MobileListFilter> listFilters;
	// 场景先于列表加载：列表行绘制时子类要读取场景
	private boolean filtersLoaded;
	/**
	 * Set when loadListData runs before the filters finish; used once in onFiltersLoaded.
	 */
	private boolean queryPending;
	private TextView informCheckText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.customizable_list_fragment, container, false);
		// The arguments must carry entityName; loadListData can replace it later.
		entityName = getArguments().getString("entityName");

		listView = (XListView) rootView.findViewById(R.id.customizable_list_fgmt_listview);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		backButton = rootView.findViewById(R.id.customizable_list_fgmt_back_btn);
		newBackButton = rootView.findViewById(R.id.customizable_list_fgmt_new_back_btn);
		searchButton = rootView.findViewById(R.id.customizable_list_fgmt_search_btn);
		newSearchButton = rootView.findViewById(R.id.customizable_list_fgmt_new_search_btn);
		titleRightView = rootView.findViewById(R.id.customizable_list_fgmt_title_right_lay);
		rightButton = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_new_btn);
		scanButton = rootView.findViewById(R.id.customizable_list_fgmt_scan_btn);
		informCheckText = (TextView) rootView.findViewById(R.id.customizable_list_fgmt_inform_check_content_tv);
		// 扫码只对定金（扫寻宝卡收款）和会员奖品（核销）列表有处理
		if ("e__dj".equals(entityName) || "e__hyjp".equals(entityName)) {
			scanButton.setVisibility(View.VISIBLE);
		}

		// The filter request starts when the view is created, so filtersLoaded may already be true
		// when the host first calls loadListData.
		loadListFilters();
		return rootView;
	}

	/**
	 * 加载当前实体的已保存场景
	 */
	private void loadListFilters() {
		RequestParams params = new RequestParams();
		params.put("entityNames", entityName);
		HttpUtils.post("mobileApp/queryMobileListFilter", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Only a valid, error-free response replaces listFilters; otherwise it keeps its
				// earlier value, which is null on the first load.
				if (JsonUtil.isValidJson(response) && !JsonUtil.hasError(response)) {
					Map<String, List<MobileListFilter>> filters = JsonUtil.fromJson(response,
							new TypeToken<Map<String, List<MobileListFilter>>>() {
							});
					listFilters = filters == null ? null : filters.get(entityName);
				}
				// Called after any successful HTTP reply whatever the parse result, so a bad
				// filter response never blocks the list.
				onFiltersLoaded();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failed request also lets the list query run.
				onFiltersLoaded();
			}
		});
	}

	private void onFiltersLoaded() {
		filtersLoaded = true;
		// Example: loadListData runs before the filters arrive and sets queryPending; this call
		// then runs queryPage(0) exactly once and clears the flag.
		if (queryPending) {
			queryPending = false;
			queryPage(0);
		}
	}

	/**
	 * 按条件从第一页重新加载列表。extraParams 为随查询一并发送的其他参数（可为null）；showLoading 时显示加载框
	 */
	public void loadListData(Activity activity, String entityName, RequestParams extraParams, String criteria,
			ItemClickListener itemClickListener, ItemViewBinder itemViewBinder, boolean showLoading) {
		this.activity = activity;
		this.entityName = entityName;
		this.extraParams = extraParams;
		this.criteria = criteria;
		this.itemClickListener = itemClickListener;
		// A null binder keeps the one set by an earlier call.
		if (itemViewBinder != null) {
			this.itemViewBinder = itemViewBinder;
		}
		// The loading dialog is dismissed in both callbacks of queryPage.
		if (showLoading && activity != null) {
			DialogUtils.showLoadingWithTimeout(activity).show();
		}
		if (filtersLoaded) {
			queryPage(0);
		} else {
			queryPending = true;
		}
	}

	private void queryPage(final int first) {
		// When extraParams is given, that object itself receives the paging keys, so each query
		// overwrites entityName, criteria, firstResult and maxResults on it.
		RequestParams params = extraParams != null ? extraParams : new RequestParams();
		params.put("entityName", entityName);
		params.put("criteria", criteria);
		params.put("firstResult", String.valueOf(first));
		params.put("maxResults", String.valueOf(PAGE_SIZE));
		HttpUtils.post("mobileApp/queryCustomizableListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The dialog and pull indicators are stopped before the attach check, so they
				// never keep spinning.
				DialogUtils.dismissLoadingDialog();
				listView.stopRefresh();
				listView.stopLoadMore();
				// The fragment is no longer attached, so the response is dropped.
				if (getActivity() == null) {
					return;
				}
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(getActivity(), R.string.request_data_wrong);
					return;
				}
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
					return;
				}
				CustomizableListViewJsonEntity page = JsonUtil.fromJson(response,
						new TypeToken<CustomizableListViewJsonEntity>() {
						});
				List<Map<String, String>> rows = page.getDataList();
				// A missing data list becomes empty, so the size checks and the append below still
				// work.
				if (rows == null) {
					rows = new ArrayList<Map<String, String>>();
					page.setDataList(rows);
				}
				// Example: first 20 with 15 rows gives firstResult 35, and since 15 < 20 the list
				// shows no more data.
				firstResult = first + rows.size();
				// A refresh (first 0), or the very first page, rebuilds the adapter, which drops
				// any selection held by the old one.
				if (first == 0 || listEntity == null) {
					listEntity = page;
					boolean showFieldName = page.getSection() != null
							&& "true".equals(page.getSection().getIsShowFieldName());
					adapter = new CustomizableListViewAdapter(getActivity(), listEntity, itemClickListener,
							itemViewBinder, false, showFieldName, false);
					listView.setAdapter(adapter);
					// 场景标题默认为"全部"加实体名
					if (informCheckText.getText().length() == 0) {
						informCheckText.setText(getString(R.string.event_list_inform_all) + getEntityLabel());
					}
				} else {
					// Appends to listEntity's own list, which is then handed to the adapter
					// through setDataList.
					List<Map<String, String>> all = listEntity.getDataList();
					all.addAll(rows);
					// 新加载的行也要能被选中（初始化会清空已选id，先保留）
					List<String> selectedIds = new ArrayList<String>(adapter.getSelectedIdList());
					// As updateSelection describes, true here marks the new rows unselected.
					adapter.setIsSelected(true, rows, null, false);
					adapter.getSelectedIdList().addAll(selectedIds);
					adapter.setDataList(all);
				}
				if (rows.size() < PAGE_SIZE) {
					listView.showNoMoreData();
				} else {
					listView.resetLoadMore();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.dismissLoadingDialog();
				listView.stopRefresh();
				listView.stopLoadMore();
				if (getActivity() != null) {
					ToastUtils.showToast(getActivity(), R.string.request_data_wrong);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Refresh queries again only once entityName and criteria are both set; otherwise it just
		// stops the indicator.
		if (entityName != null && criteria != null) {
			queryPage(0);
		} else {
			listView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more before any page has loaded just stops the indicator.
		if (listEntity != null) {
			queryPage(firstResult);
		} else {
			listView.stopLoadMore();
		}
	}

	/**
	 * Takes effect on the next query; it does not reload.
	 */
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public String getCriteria() {
		return criteria;
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * 实体的显示名，列表加载后才有
	 */
	public String getEntityLabel() {
		// Empty string before the first page arrives.
		return listEntity == null ? "" : listEntity.getEntityLabel();
	}

	public String getIdFieldName() {
		return listEntity == null ? null : listEntity.getIdFieldName();
	}

	public List<Map<String, String>> getListData() {
		return listEntity == null ? null : listEntity.getDataList();
	}

	/**
	 * Updates only the adapter, not listEntity; ignored before the first page.
	 */
	public void setListData(List<Map<String, String>> dataList) {
		if (adapter != null) {
			adapter.setDataList(dataList);
		}
	}

	public List<MobileListFilter> getListFilters() {
		return listFilters;
	}

	/**
	 * 批量模式下右上按钮用于进入/退出多选
	 */
	public void setBatchMode(boolean batchMode) {
		rightButton.setText(batchMode ? R.string.customizable_list_multi_select : R.string.customizable_list_new);
	}

	/**
	 * 是否显示选择框；refresh 为 true 时立即重绘
	 */
	public void setMultiSelectMode(boolean multiSelect, boolean refresh) {
		if (adapter != null) {
			// Ignored before the first page has built the adapter.
			adapter.setIsOptional(multiSelect, refresh);
		}
	}

	/**
	 * 选中状态：initializing 时把 dataList 各行置为未选中；否则 id 非空时切换该行，id 为空时全选(selectAll)或全不选
	 */
	public void updateSelection(boolean initializing, List<Map<String, String>> dataList, String id,
			boolean selectAll) {
		if (adapter != null) {
			// Repaints every time, unlike resetSelection.
			adapter.setIsSelected(initializing, dataList, id, selectAll);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 清空选中项；refresh 为 true 时立即重绘
	 */
	public void resetSelection(boolean refresh) {
		if (adapter != null) {
			// Following updateSelection's rule, false with a null id and selectAll false deselects
			// every row.
			adapter.setIsSelected(false, null, null, false);
			if (refresh) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public List<String> getSelectedIds() {
		// Before the first page, a new empty list is returned.
		return adapter == null ? new ArrayList<String>() : adapter.getSelectedIdList();
	}

	public String getSelectedIdString() {
		return adapter == null ? "" : adapter.getSelectedIdsListString();
	}

	public View getTitleRightView() {
		return titleRightView;
	}

	public View getRightButton() {
		return rightButton;
	}

	/**
	 * 标题栏返回按钮和搜索栏返回按钮
	 */
	public void setOnHeaderClickListener(OnClickListener listener) {
		// Both back buttons share one listener, so it must handle both views.
		backButton.setOnClickListener(listener);
		newBackButton.setOnClickListener(listener);
	}

	public void setOnNewClickListener(OnClickListener listener) {
		rightButton.setOnClickListener(listener);
	}

	public void setOnScanClickListener(OnClickListener listener) {
		scanButton.setOnClickListener(listener);
	}

	/**
	 * 标题栏的搜索按钮（打开搜索栏）和搜索栏的查询按钮
	 */
	public void setOnSearchClickListener(OnClickListener listener) {
		// One listener serves both the open-search and the run-query buttons; tell them apart by
		// view.
		searchButton.setOnClickListener(listener);
		newSearchButton.setOnClickListener(listener);
	}
}
