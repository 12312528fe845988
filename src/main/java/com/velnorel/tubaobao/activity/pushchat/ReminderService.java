package com.velnorel.tubaobao.activity.pushchat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 日程提醒服务（action com.velnorel.tubaobao.activity.pushchat.REMINDER）。登录后启动；没有待提醒的日程时即停止。
 */
public class ReminderService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
