/*
 * Builds the sign-in screen. It starts a one-shot location request and, at the same time, reads
 * the user's attendance records to decide whether the button reads sign-in or sign-out. A click
 * refuses to save until a location has arrived, then creates an Attendance record whose type is
 * the button's current text, whose time is now and whose place is the position string. The static
 * query helper is also used by the reminder service to look up today's sign-ins.
 */
package com.velnorel.tubaobao.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.id.BdLocationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 考勤页（FragmentsStorageActivity flag "2"）：显示当前时间和本机定位，一个按钮签到（用户最后一条考勤是签到时为签退），
 * 保存一条 Attendance 记录。由流程步骤打开时（extra relativeId、flowStepId）随记录带上步骤，以 3107 返回。
 */
public class AttendanceFragment extends Fragment implements View.OnClickListener {

	private TextView positionView;
	private Button signButton;
	private LocationClient locationClient;
	// 定位结果：地址 + FileDownloader.LOCATION_SEPARATOR + 纬度,经度；未定位时为 null
	private String position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attendance_fragment, container, false);
		((TextView) view.findViewById(R.id.attendance_fragment_time_tv))
				.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		positionView = (TextView) view.findViewById(R.id.attendance_fragment_position_tv);
		signButton = (Button) view.findViewById(R.id.attendance_fragment_sign_btn);
		signButton.setOnClickListener(this);
		locate();
		loadLastKind();
		return view;
	}

	private void locate() {
		locationClient = new LocationClient(getActivity().getApplicationContext());
		locationClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stops after the first callback, so the position is taken once per view. A failed
				// fix leaves position null, and clicks keep showing the toast.
				locationClient.stop();
				if (!BdLocationHelper.isFix(location)) {
					positionView.setText(R.string.g3a_location_fail);
					return;
				}
				// Example: address "X", latitude 31.2 and longitude 121.5 give "X" + separator +
				// "31.2,121.5".
				position = location.getAddrStr() + FileDownloader.LOCATION_SEPARATOR
						+ location.getLatitude() + "," + location.getLongitude();
				positionView.setText(location.getAddrStr());
			}
		});
		locationClient.start();
	}

	/** 用户最后一条考勤是签到时，按钮为签退 */
	private void loadLastKind() {
		queryOwnRecords("order by createdOn", new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The reply can arrive after the fragment is detached, and touching the button
				// then would use a dead view.
				if (!isAdded()) {
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
				List<Map<String, String>> rows = entity == null ? null : entity.getData();
				// Records are ordered by creation time, so the last row is the newest. With no
				// rows, the button keeps its layout text.
				if (rows != null && !rows.isEmpty() && "签到".equals(rows.get(rows.size() - 1).get("c__leixing"))) {
					signButton.setText("签退");
				}
			}
		});
	}

	/** 当前用户的考勤记录（类型 c__leixing），filter 接在用户条件之后（and 的条件、order by） */
	static void queryOwnRecords(String filter, JsonResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("entityName", "Attendance");
		params.put("fieldNames", "c__leixing");
		// Single quotes in the user id are doubled so the id stays inside the quoted literal. The
		// filter is appended raw after a space, for example "(owningUser = '7') order by
		// createdOn".
		params.put("criteria", String.format("(owningUser = '%s') %s",
				String.valueOf(WiseApplication.getCurrentUserId()).replace("'", "''"), filter));
		HttpUtils.post("mobileApp/queryListView", params, handler);
	}

	@Override
	public void onClick(View v) {
		if (position == null) {
			ToastUtils.showToast(getActivity(), "尚未获取到位置，请稍后再试");
			return;
		}
		// The button label doubles as the stored type, so the "签退" set by loadLastKind is what
		// gets saved.
		final String kind = signButton.getText().toString();
		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("c__leixing", kind);
		entityData.put("c__shijian", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		entityData.put("c__weizhi", position);
		Intent intent = getActivity().getIntent();
		String flowStepId = intent.getStringExtra("flowStepId");
		// Only a non-empty flowStepId marks a launch from a flow step. relativeId is sent in
		// either case and, for a step, is also sent as workFlowRelativeId.
		final boolean fromStep = flowStepId != null && !"".equals(flowStepId);
		RequestParams params = new RequestParams();
		params.put("entityName", "Attendance");
		params.put("entityData", JsonUtil.toJson(entityData));
		params.put("relativeId", intent.getStringExtra("relativeId"));
		if (fromStep) {
			params.put("flowStepId", flowStepId);
			params.put("workFlowRelativeId", intent.getStringExtra("relativeId"));
		}
		// Disabled while the request runs so a second tap cannot create a duplicate record;
		// onFinish turns it back on.
		signButton.setEnabled(false);
		HttpUtils.post("mobileApp/createWithDetail", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// No activity means the user has already left, so no toast or result is set.
				if (getActivity() == null) {
					return;
				}
				if (!JsonUtil.isValidJson(response)) {
					ToastUtils.showToast(getActivity(), R.string.save_data_fail);
				} else if (JsonUtil.hasError(response)) {
					ToastUtils.showToast(getActivity(), JsonUtil.getErrorMessage(response));
				} else {
					ToastUtils.showToast(getActivity(), kind + "成功");
					if (fromStep) {
						// Result code 3107 is set only for flow-step launches; otherwise the
						// activity just finishes.
						getActivity().setResult(3107, new Intent().putExtra("entityName", "Attendance"));
					}
					getActivity().finish();
				}
			}

			// 成功或失败后按钮都可再点
			@Override
			public void onFinish() {
				signButton.setEnabled(true);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The client is also stopped here in case the view is destroyed before any location has
		// arrived.
		locationClient.stop();
	}
}
