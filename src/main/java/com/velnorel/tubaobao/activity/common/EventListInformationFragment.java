/*
 * Loads event records page by page from mobileApp/queryListView and shows them in a
 * pull-to-refresh list. The events list is both the adapter's data and the offset for the next
 * page, so every load either clears it or appends to it. onCreateView builds the views and then
 * calls the overridable setupViews. onActivityCreated appends any home filter, wires the buttons
 * through setClickListeners and runs the first load. The static helpers createListAdapter,
 * prepareRows and openEvent hold no fragment state, so another screen can build the same rows and
 * open the same detail page.
 */
package com.velnorel.tubaobao.activity.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventSearchActivity;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.model.CreateEventItemInfo;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 事件列表（默认：跟进记录，实体Activity）。每页20条，下拉刷新、上拉加载；底部可切换 全部/我的。
 * 点一条打开事件详情；新建时先取事件类型菜单（mobileApp/getEventNavMenu）。
 * 子类（TaskListFragment）在 onActivityCreated 前设实体名，在 setupViews/setClickListeners 里改界面和按钮。
 * 首页给出 homeFilterSql/homeFilterName 时，加入查询条件并以其名为标题。
 */
public class EventListInformationFragment extends Fragment implements XListView.PullListener {

	/**
	 * Fields requested per row, joined by "@@@"; each returned row map is keyed by these names,
	 * and openEvent reads activityId and systemTypeCode from it.
	 */
	public static final String FIELD_NAMES = "activityId@@@content@@@systemTypeCode@@@finished@@@owningUser@@@createdOn";
	/**
	 * A page with fewer rows than this marks the end of the list.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Request code for the new-event screen; onActivityResult reloads only when it comes back with
	 * result 1106.
	 */
	private static final int REQUEST_ADD_EVENT = 1105;

	protected View addButton;
	protected View searchButton;
	protected TextView footerCountView;
	private TextView titleView;
	private TextView allTabView;
	private TextView mineTabView;
	private XListView listView;

	/**
	 * Sent as entityName on every query; a subclass must set it before onActivityCreated triggers
	 * the first load.
	 */
	private String entityName = "Activity";
	/**
	 * Base WHERE clause; the home filter is appended to it once in onActivityCreated, and it is
	 * also passed to the search screen.
	 */
	private String defaultCriteria = " (1=1) ";
	/**
	 * Set by the All/Mine tabs; when true, each query adds an owningUser clause for the current
	 * user.
	 */
	private boolean onlyMine;
	/**
	 * Backing list of the adapter; its size is the firstResult offset for the next page.
	 */
	private List<Map<String, String>> events = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setDefaultCriteria(String defaultCriteria) {
		this.defaultCriteria = defaultCriteria;
	}

	/**
	 * Uses titleView, so this works only after onCreateView has run.
	 */
	public void setTopTitle(int resId) {
		titleView.setText(resId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.event_list_information_fragment, container, false);
		titleView = (TextView) rootView.findViewById(R.id.event_list_information_title_tv);
		addButton = rootView.findViewById(R.id.event_list_information_add_btn);
		searchButton = rootView.findViewById(R.id.event_list_information_search_btn);
		footerCountView = (TextView) rootView.findViewById(R.id.event_list_information_count_tv);
		allTabView = (TextView) rootView.findViewById(R.id.event_list_information_all_tv);
		mineTabView = (TextView) rootView.findViewById(R.id.event_list_information_mine_tv);
		rootView.findViewById(R.id.event_list_information_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		listView = (XListView) rootView.findViewById(R.id.event_list_information_lv);
		// The adapter wraps the events list itself, so loadEvents only changes that list and calls
		// notifyDataSetChanged.
		adapter = createListAdapter(getActivity(), events);
		listView.setAdapter(adapter);
		listView.setEmptyView(rootView.findViewById(R.id.event_list_information_empty_tv));
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is read through the adapter view rather than from events by index, and
				// the instanceof check skips positions that hold no row map.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Map) {
					openEvent(getActivity(), (Map<String, String>) item);
				}
			}
		});

		// Called last, once every view field is set, so an override can change any of them.
		setupViews(rootView, inflater, container, savedInstanceState);
		return rootView;
	}

	/**
	 * 界面设置：标题、默认条件、底部筛选栏
	 */
	protected void setupViews(View rootView, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTopTitle(R.string.w3b_all_event_title);
		allTabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(false);
			}
		});
		mineTabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(true);
			}
		});
	}

	private void selectTab(boolean mine) {
		onlyMine = mine;
		// The selected tab gets the title_bar color and the other gets the fixed grey string.
		allTabView.setTextColor(mine ? Color.parseColor("#8A000000") : getResources().getColor(R.color.title_bar));
		mineTabView.setTextColor(mine ? getResources().getColor(R.color.title_bar) : Color.parseColor("#8A000000"));
		// Switching tabs changes the criteria, so the list reloads from the first page.
		loadEvents(true);
	}

	/**
	 * 新建：选事件类型后新建；搜索：打开事件搜索
	 */
	protected void setClickListeners() {
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The type menu is fetched again on each tap of the add button, with no
				// parameters.
				HttpUtils.post("mobileApp/getEventNavMenu", null, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
							return;
						}
						final List<CreateEventItemInfo> items = JsonUtil.fromJson(response,
								new TypeToken<List<CreateEventItemInfo>>() {
								});
						// With no menu items, the tap shows nothing.
						if (items == null || items.size() == 0) {
							return;
						}
						PopupMenuHelper.showCreateMenu(getActivity(), v, items, new View.OnClickListener() {
							@Override
							public void onClick(View item) {
								for (CreateEventItemInfo info : items) {
									// The tapped menu view is matched to its item by comparing its
									// tag with the label; if labels repeat, the first match is
									// used.
									if (info.getMenuLabel().equals(item.getTag())) {
										startAddEvent(info.getMenuURL(), info.getMenuLabel());
										return;
									}
								}
							}
						});
					}
				});
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EventSearchActivity.class);
				intent.putExtra("searchTitleTV", "跟进");
				// The search screen gets the same base criteria, home filter included, but not the
				// Mine clause.
				intent.putExtra("defaultCriteria", defaultCriteria);
				intent.putExtra("type", "event");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null && args.getString("homeFilterSql") != null) {
			// The filter is ANDed in parentheses, e.g. " (1=1)  and (X)", and its name replaces
			// the title set in setupViews.
			defaultCriteria += " and (" + args.getString("homeFilterSql") + ")";
			titleView.setText(args.getString("homeFilterName"));
		}
		// Listeners are wired here rather than in onCreateView so that a subclass's setupViews has
		// already run.
		setClickListeners();
		loadEvents(true);
	}

	/**
	 * 打开新建事件页，保存后（结果1106）刷新列表
	 */
	protected void startAddEvent(int systemTypeCode, String menuLabel) {
		Intent intent = new Intent(getActivity(), EventActivity.class);
		intent.putExtra("pageTransParam", "addEventParam");
		intent.putExtra("systemTypeCode", systemTypeCode);
		intent.putExtra("menuLabel", menuLabel);
		startActivityForResult(intent, REQUEST_ADD_EVENT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADD_EVENT && resultCode == 1106) {
			loadEvents(true);
		}
	}

	@Override
	public void onRefresh() {
		loadEvents(true);
	}

	@Override
	public void onLoadMore() {
		loadEvents(false);
	}

	private void loadEvents(final boolean refresh) {
		String criteria = defaultCriteria;
		if (onlyMine) {
			// Single quotes in the user id are doubled so it stays inside the quoted literal; for
			// id 42 this adds " and (owningUser = '42')".
			criteria += " and (owningUser = '" + String.valueOf(WiseApplication.getCurrentUserId()).replace("'", "''") + "')";
		}
		RequestParams params = new RequestParams();
		// A refresh starts at 0; load-more starts after the rows already held, e.g. 40 after two
		// full pages.
		params.put("firstResult", String.valueOf(refresh ? 0 : events.size()));
		params.put("maxResults", String.valueOf(PAGE_SIZE));
		params.put("entityName", entityName);
		params.put("fieldNames", FIELD_NAMES);
		// The ordering is appended after every filter so the ORDER BY comes last in the criteria.
		params.put("criteria", criteria + " order by createdOn desc");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Both indicators are stopped before any early return, so a failed or detached
				// response still ends the spinner.
				listView.stopRefresh();
				listView.stopLoadMore();
				if (getActivity() == null) {
					return;
				}
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
					return;
				}
				List<Map<String, String>> page = JsonUtil.parseDataCollection(response).getData();
				// Old rows are cleared only after a successful refresh response, so an error keeps
				// the current list on screen.
				if (refresh) {
					events.clear();
				}
				events.addAll(prepareRows(page));
				adapter.notifyDataSetChanged();
				// E.g. a first page of 20 and a second page of 7 leave 27 rows and turn off
				// further loading.
				if (page.size() < PAGE_SIZE) {
					listView.showNoMoreData();
				} else {
					listView.resetLoadMore();
				}
				// Shows the number of rows loaded so far, not a server total.
				footerCountView.setText(getString(R.string.w3b_list_count, events.size()));
			}
		});
	}

	/**
	 * 列表适配器：类型、完成状态、内容、负责人、创建时间（事件搜索页共用）
	 */
	public static SimpleAdapter createListAdapter(Context context, List<Map<String, String>> rows) {
		// Each key in the array fills the view id at the same index in the item layout.
		return new SimpleAdapter(context, rows, R.layout.event_list_information_item,
				new String[] { "systemTypeCode-label", "finishedText", "content", "owningUser", "createdOn" },
				new int[] { R.id.event_list_information_item_type_tv, R.id.event_list_information_item_finished_tv,
						R.id.event_list_information_item_content_tv, R.id.event_list_information_item_owner_tv,
						R.id.event_list_information_item_time_tv });
	}

	/**
	 * 给每行加上完成状态的文字
	 */
	public static List<Map<String, String>> prepareRows(List<Map<String, String>> rows) {
		for (Map<String, String> row : rows) {
			// Only "1" counts as finished; any other value, null included, gives the unfinished
			// text. Rows are changed in place and the same list is returned.
			row.put("finishedText", "1".equals(row.get("finished")) ? "已完成" : "未完成");
		}
		return rows;
	}

	/**
	 * 打开事件详情
	 */
	public static void openEvent(Context context, Map<String, String> row) {
		Intent intent = new Intent(context, EventViewGraphActivity.class);
		intent.putExtra("activityId", row.get("activityId"));
		// Prefers the "-value" variant of the type field and falls back to the raw field.
		String type = row.get("systemTypeCode-value") != null ? row.get("systemTypeCode-value") : row.get("systemTypeCode");
		int systemType = 0;
		try {
			// Integer.parseInt also throws NumberFormatException for null, so a missing type is
			// sent as 0 too.
			systemType = Integer.parseInt(type);
		} catch (NumberFormatException e) {
			// 类型不是数字时按0
		}
		intent.putExtra("systemType", systemType);
		intent.putExtra("eventMsgParam", "eventCheckParam");
		context.startActivity(intent);
	}
}
