/*
 * Reads the configured start of the working day from the server and, only once the clock has
 * passed it, asks for today's sign-in records of the current user. An empty result turns into a
 * broadcast to the reminder receiver. Both requests are asynchronous, so onStartCommand returns at
 * once, and every callback branch ends by calling stopSelf with the stored start id.
 */
package com.velnorel.tubaobao.activity.crm.signin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.privilege.Entities;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 打卡提醒服务，登录后启动：从服务器的系统设置（SystemSetting 的上班时间 c__shangbanshijian，如 09:00）读上班时间，
 * 已过上班时间而当前用户今天还没有签到的考勤记录时，经 ReminderService.AlarmReceiver 发一条通知。随后即停止；
 * 没有该设置、未到上班时间或今天已签到时不提醒。
 */
public class AlarmService extends Service {

	/**
	 * Holds the latest start id. stopSelf(int) stops the service only when this id matches the
	 * most recent start request.
	 */
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		RequestParams params = new RequestParams();
		params.put("entityName", Entities.SystemSetting);
		params.put("fieldNames", "c__shangbanshijian");
		params.put("criteria", "");
		HttpUtils.sendRequest("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				List<Map<String, String>> rows = rows(response);
				String start = rows == null || rows.isEmpty() ? null : rows.get(0).get("c__shangbanshijian");
				// Times are compared as strings. At 08:59:59 against "09:00" the result is
				// negative, so the service stops. At 09:00:01 the longer string with the same
				// prefix sorts after, so the check goes on.
				if (start == null || start.isEmpty() || new SimpleDateFormat("HH:mm:ss").format(new Date()).compareTo(start) <= 0) {
					stopSelf(lastStartId);
				} else {
					checkSignedIn(start);
				}
			}
		});
		// Not sticky: if the process is killed, the service is not recreated just to repeat the
		// check.
		return START_NOT_STICKY;
	}

	/** 今天还没有签到时发出提醒 */
	private void checkSignedIn(final String start) {
		// Record times are strings such as "yyyy-MM-dd HH:mm", so any time today sorts at or after
		// the bare date string and matches.
		AttendanceFragment.queryOwnRecords(String.format("and (c__leixing = '签到') and (c__shijian >= '%s')",
				new SimpleDateFormat("yyyy-MM-dd").format(new Date())), new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				List<Map<String, String>> rows = rows(response);
				// A null list (an error or unparsable reply) sends nothing. Only an empty,
				// successful result means the user has not signed in today.
				if (rows != null && rows.isEmpty()) {
					sendBroadcast(new Intent(AlarmService.this, ReminderService.AlarmReceiver.class)
							.putExtra("notificationId", AlarmService.class.hashCode())
							.putExtra("title", "考勤提醒")
							.putExtra("content", "已过上班时间 " + start + "，您今天还未签到"));
				}
				stopSelf(lastStartId);
			}
		});
	}

	private static List<Map<String, String>> rows(String response) {
		// Error replies become null so callers can tell them apart from an empty list.
		if (JsonUtil.isErrorResponse(response)) {
			return null;
		}
		DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
		return entity == null ? null : entity.getData();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
