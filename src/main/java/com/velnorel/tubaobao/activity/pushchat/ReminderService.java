/*
 * Turns the server's open items that have a reminder into AlarmManager alarms, and turns each
 * alarm that fires into a notification. A start command or a bound caller runs refreshReminders,
 * which queries the server, passes the rows to scheduleAlarms and then calls stopSelf.
 * scheduleAlarms keeps the ids it set in a preferences set, so the next run can cancel alarms for
 * items that dropped out. Setting and cancelling both go through alarmIntent, and the request code
 * and action must match for a cancel to find the earlier alarm.
 */
package com.velnorel.tubaobao.activity.pushchat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 日程提醒服务（action com.velnorel.tubaobao.activity.pushchat.REMINDER）。登录后启动，新建/编辑日程的页面绑定它，
 * 保存后调用refreshReminders：取回当前用户未完成且设了提醒的日程，为每条在“开始时间 - 提醒分钟数”设一个闹钟，
 * 闹钟到时由AlarmReceiver发出通知。取完即停止（绑定中的页面关闭后才真正结束）。
 */
public class ReminderService extends Service {

	private static final String ACTION_ALARM = "com.velnorel.tubaobao.activity.pushchat.REMINDER_ALARM";
	private static final String CHANNEL_ID = "reminder";
	private static final String PREFS_NAME = "reminderService";
	private static final String KEY_ALARM_IDS = "alarmIds";

	private final IBinder binder = new ServiceBinder();
	/**
	 * The start id of the latest onStartCommand, passed to stopSelf. An earlier request that
	 * finishes then does not stop the service while a newer start is still pending.
	 */
	private int lastStartId;

	public class ServiceBinder extends Binder {
		public ReminderService getService() {
			return ReminderService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		refreshReminders();
		// START_NOT_STICKY: if the process is killed, the service is not recreated until something
		// starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 重新按服务器上的日程设置提醒闹钟，上次设的、这次不再需要的闹钟被取消
	 */
	public void refreshReminders() {
		String userId = WiseApplication.getCurrentUserId();
		// With nobody signed in there is nothing to query. The service stops without touching
		// existing alarms.
		if (userId == null) {
			stopSelf(lastStartId);
			return;
		}
		// Doubling each single quote keeps the id inside the quoted literals of the criteria, e.g.
		// ab'c becomes ab''c.
		userId = userId.replace("'", "''");
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		// Only the first 100 items are fetched. Later items get no alarm, and any alarm they had
		// is cancelled because their ids are not in this pass's set.
		params.put("maxResults", 100);
		params.put("entityName", "Activity");
		params.put("fieldNames", "content@@@beginTime@@@reminderMinutes");
		params.put("criteria", String.format(" (finished = '0') and (reminderMinutes >= 0)"
				+ " and (createdBy = '%s' or principalId = '%s') order by beginTime asc ", userId, userId));
		HttpUtils.sendRequest("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error reply or missing data, no alarm is set or cancelled and the stored
				// id set is left unchanged.
				if (!JsonUtil.isErrorResponse(response)) {
					DynamicListViewJsonEntity entity = JsonUtil.parseDataCollection(response);
					if (entity != null && entity.getData() != null) {
						scheduleAlarms(entity);
					}
				}
				// Runs after every reply that reaches onSuccess, good or bad, so a started service
				// ends after one pass.
				stopSelf(lastStartId);
			}
		});
	}

	private void scheduleAlarms(DynamicListViewJsonEntity entity) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Ids given an alarm on this pass. This set replaces the stored set at the end.
		Set<String> scheduled = new HashSet<String>();
		long now = System.currentTimeMillis();
		for (Map<String, String> row : entity.getData()) {
			String activityId = row.get("activityId");
			Date begin = row.get("beginTime") == null ? null : DateUtil.parseDateTime(row.get("beginTime"));
			int minutes;
			try {
				// A missing or non-numeric value makes parseInt throw, and that row is skipped.
				minutes = Integer.parseInt(row.get("reminderMinutes"));
			} catch (NumberFormatException e) {
				continue;
			}
			if (activityId == null || begin == null || minutes < 0) {
				continue;
			}
			// The reminder time in milliseconds, e.g. a 09:00 start with 15 minutes fires at
			// 08:45. 60000L makes the product a long, so large minute counts do not overflow int.
			long fireTime = begin.getTime() - minutes * 60000L;
			// Reminders whose time has already passed get no alarm. Their ids stay out of
			// scheduled, so any older alarm for them is cancelled below.
			if (fireTime <= now) {
				continue;
			}
			// The notification id comes from the item id's hash, so a repeated alarm for the same
			// item replaces its notification rather than adding one.
			Intent alarm = new Intent(this, AlarmReceiver.class).setAction(ACTION_ALARM)
					.putExtra("notificationId", activityId.hashCode())
					.putExtra("title", getString(R.string.reminder_notification_title))
					.putExtra("content", row.get("content") + " " + row.get("beginTime"));
			// FLAG_UPDATE_CURRENT lets an item scheduled again reuse its PendingIntent with fresh
			// extras, and set replaces the earlier alarm for that PendingIntent.
			alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, alarmIntent(this, alarm, activityId));
			scheduled.add(activityId);
		}
		// Ids stored by the previous pass but absent now lose their alarm. The bare intent still
		// matches, because PendingIntent matching compares action, component and request code, not
		// extras.
		for (String oldId : prefs.getStringSet(KEY_ALARM_IDS, new HashSet<String>())) {
			if (!scheduled.contains(oldId)) {
				alarmManager.cancel(alarmIntent(this, new Intent(this, AlarmReceiver.class).setAction(ACTION_ALARM), oldId));
			}
		}
		// apply writes asynchronously. The set is replaced as a whole, so a pass that schedules
		// nothing clears it.
		prefs.edit().putStringSet(KEY_ALARM_IDS, scheduled).apply();
	}

	private static PendingIntent alarmIntent(Context context, Intent intent, String activityId) {
		// The hash of the item id is the request code, which ties each item to one PendingIntent
		// for both set and cancel.
		return PendingIntent.getBroadcast(context, activityId.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 提醒闹钟到时：发出通知，点击通知打开应用
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Notification channels exist from Android O on. Creating the channel on each alarm
			// makes sure it exists before the builder names it, and re-creating an existing one
			// keeps it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.reminder_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
			// The same id keys the notification and its tap intent, so a later alarm for the same
			// item replaces both. It falls back to 0 when the extra is missing.
			int id = intent.getIntExtra("notificationId", 0);
			builder.setSmallIcon(R.drawable.gth_logo).setContentTitle(intent.getStringExtra("title"))
					.setContentText(intent.getStringExtra("content")).setAutoCancel(true);
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Without a launch intent the notification still shows, but it has no tap action.
			if (launch != null) {
				builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			manager.notify(id, builder.build());
		}
	}
}
