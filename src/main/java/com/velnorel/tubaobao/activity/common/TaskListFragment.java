/*
 * Shows the task list by reusing EventListInformationFragment with entity name "Task" and the
 * fixed filter systemTypeCode=4, and hides the parent layout's footer. After the parent's
 * onActivityCreated, it asks the server for five task privileges in one request. The async reply
 * fills canCreate and the other flags, and the add button reads canCreate when clicked, so a click
 * before the reply arrives sees false and shows the no-privilege toast. Android runs onAttach
 * before onActivityCreated, so mainWorkActivity is set before the response handler and the click
 * listeners can use it.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.event.EventSearchActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskListFragment extends EventListInformationFragment {

	/**
	 * Privilege flags written only by the loadPrivileges reply; each is false until then, and only
	 * canCreate is read in this class.
	 */
	private boolean canCreate;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;
	private boolean canShare;

	private MainWorkActivity mainWorkActivity;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set before the parent's onActivityCreated runs, so anything the parent does there
		// already sees "Task".
		setEntityName("Task");
		super.onActivityCreated(savedInstanceState);
		loadPrivileges();
	}

	/**
	 * 页面批量加载权限
	 */
	private void loadPrivileges() {
		// The five codes travel together as one JSON array under pCodeList, and the reply is read
		// back as a map from code to granted flag.
		List<Integer> pcodes = new ArrayList<Integer>();
		pcodes.add(Privileges.CREATE_TASK.getCode());
		pcodes.add(Privileges.READ_TASK.getCode());
		pcodes.add(Privileges.WRITE_TASK.getCode());
		pcodes.add(Privileges.DELETE_TASK.getCode());
		pcodes.add(Privileges.SHARE_TASK.getCode());
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtil.toJson(pcodes));
		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						boolean wrong = JsonUtil.hasError(response);
						// On an error reply only a toast is shown, and every flag keeps its
						// previous value.
						if (wrong) {
							Toast.makeText(mainWorkActivity,
									mainWorkActivity.getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							// The anonymous TypeToken subclass carries the full Map<Integer,
							// Boolean> type, which a plain class literal cannot express, so keys
							// come back as integers that match getCode().
							Map<Integer, Boolean> map = JsonUtil.fromJson(
									response,
									new TypeToken<Map<Integer, Boolean>>() {
									});
							canCreate = map.get(Privileges.CREATE_TASK.getCode());
							canRead = map.get(Privileges.READ_TASK.getCode());
							canWrite = map.get(Privileges.WRITE_TASK.getCode());
							canDelete = map.get(Privileges.DELETE_TASK.getCode());
							canShare = map.get(Privileges.SHARE_TASK.getCode());
						}
					}
				});
	}

	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		LinearLayout eventListInformationFooter = (LinearLayout) rootView
				.findViewById(R.id.event_list_information_footer);
		View eventListInformationFooterSplit = rootView
				.findViewById(R.id.event_list_information_footer_split);
		// The footer and its split line are hidden, and the list's bottom margin is then zeroed so
		// the list fills the space they leave.
		eventListInformationFooter.setVisibility(View.GONE);
		eventListInformationFooterSplit.setVisibility(View.GONE);

		XListView listView = (XListView) rootView
				.findViewById(R.id.event_list_information_lv);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) listView
				.getLayoutParams();
		lp.bottomMargin = 0;
		listView.setLayoutParams(lp);

		setTopTitle(R.string.all_task_title);
		// INVISIBLE hides the count but keeps its space in the layout, unlike GONE.
		footerCountView.setVisibility(View.INVISIBLE);

		// 只查询任务类型的事件
		setDefaultCriteria(" (systemTypeCode=4) ");
	}

	@Override
	protected void setClickListeners() {

		// 点击添加按钮事件监听器
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canCreate) {
					// Type 4 matches the systemTypeCode=4 list filter, and "任务" (task) is the
					// label passed along with it.
					startAddEvent(4,"任务");
				} else {
					ToastUtils.showRes(mainWorkActivity, R.string.no_privileges);
				}
			}

		});

		// 点击搜索按钮事件监听器
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("searchTitleTV", "任务");
				// The same criteria string as the list is passed on, so a search stays within task
				// events.
				intent.putExtra("defaultCriteria", " (systemTypeCode=4) ");
				intent.putExtra("type", "task");
				intent.setClass(getActivity(), EventSearchActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.push_left_in,
						R.anim.push_left_out);
			}

		});
		
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a MainWorkActivity, otherwise a ClassCastException is
		// thrown; the activity is registered with WiseApplication before super.onAttach runs.
		mainWorkActivity = (MainWorkActivity) activity;
		WiseApplication.getInstance().addActivity(mainWorkActivity);
		super.onAttach(activity);
	}
	
}
