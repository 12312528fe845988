/*
 * Loads AccountPool rows from mobileApp/queryListView 20 at a time into the shared rows list and
 * shows them through a DynamicListViewAdapter. The adapter is built on the first successful
 * response and only given new data after that. Refresh, load-more and any return from the home
 * page all go through loadPage, which picks the offset from the rows already held. A home filter
 * from the arguments replaces the default criteria and the title.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 公海客户列表（CRMActivity，entityName 为 AccountPool）：每页20条，下拉刷新、上拉加载；
 * 点击打开公海客户主页（可领取）。CRMActivity 给出的首页筛选 homeFilterSql/homeFilterName
 * 作为查询条件和标题。
 */
public class HighSeasFragment extends Fragment implements XListView.PullListener {

	private static final String ENTITY_NAME = "AccountPool";
	/**
	 * Only these two fields are requested for each row.
	 */
	private static final String FIELD_NAMES = "accountName@@@owningHighSea";
	private static final int PAGE_SIZE = 20;
	// 主页上领取/退回/转移后返回
	private static final int REQUEST_HOME_PAGE = 2012;

	private XListView listView;
	private TextView emptyText;
	private DynamicListViewAdapter adapter;
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	/**
	 * The ORDER BY is part of the default criteria; a home filter replaces the whole string,
	 * ordering included.
	 */
	private String criteria = "(1=1) order by modifiedOn desc";
	/**
	 * Offset of the latest request: 0 for a reload, or the current row count when loading more.
	 */
	private int firstResult = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.high_seas_fragment, container, false);
		TextView titleText = (TextView) view.findViewById(R.id.high_seas_fragment_title);
		Bundle args = getArguments();
		if (args != null && args.getString("homeFilterSql") != null) {
			criteria = args.getString("homeFilterSql");
			titleText.setText(args.getString("homeFilterName"));
		}
		view.findViewById(R.id.high_seas_fragment_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		emptyText = (TextView) view.findViewById(R.id.high_seas_fragment_empty);
		listView = (XListView) view.findViewById(R.id.high_seas_fragment_listview);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// The first page is requested while the view is built, before the fragment is attached to
		// its activity's lifecycle callbacks.
		loadPage(false);
		return view;
	}

	@Override
	public void onRefresh() {
		loadPage(false);
	}

	@Override
	public void onLoadMore() {
		loadPage(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_HOME_PAGE) {
			loadPage(false);
		}
	}

	private void loadPage(final boolean isMore) {
		// E.g. with 40 rows held, load-more asks for rows starting at 40.
		firstResult = isMore ? rows.size() : 0;
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResults", String.valueOf(PAGE_SIZE));
		params.put("entityName", ENTITY_NAME);
		params.put("fieldNames", FIELD_NAMES);
		params.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A response that arrives after the fragment has detached is dropped before any
				// view is touched.
				if (getActivity() == null) {
					return;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				// Each response, error or not, stamps the current time as the last refresh time.
				listView.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));
				if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(getActivity(), R.string.backend_data_request_fail);
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseListViewEntity(response);
				// A response with no data list is treated as an empty page.
				List<Map<String, String>> page = entity.getData() != null ? entity.getData()
						: new ArrayList<Map<String, String>>();
				// Rows are cleared only on a successful reload, so an error keeps the old list.
				if (!isMore) {
					rows.clear();
				}
				rows.addAll(page);
				if (page.size() < PAGE_SIZE) {
					listView.showNoMoreData();
				} else {
					listView.resetLoadMore();
				}
				// The adapter is created once, from the first response's entity; later responses
				// only pass it the rows list.
				if (adapter == null) {
					adapter = new DynamicListViewAdapter(getActivity(), entity, "HighSeasDLV$",
							R.layout.high_seas_list_item, null, null);
					adapter.setOnItemClickListener(new ItemClickListener() {
						@Override
						public void onClick(View view, Map<String, String> item) {
							Intent intent = new Intent(getActivity(), GenericHomePageActivity.class);
							intent.putExtra("entityName", ENTITY_NAME);
							// Opens the home page for the tapped row's accountId.
							intent.putExtra("entityId", item.get("accountId"));
							startActivityForResult(intent, REQUEST_HOME_PAGE);
						}
					});
					listView.setAdapter(adapter);
				}
				adapter.setNewData(rows);
				// The empty text shows when no rows are held after the update.
				emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}
}
