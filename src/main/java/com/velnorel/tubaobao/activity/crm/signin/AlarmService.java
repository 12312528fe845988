package com.velnorel.tubaobao.activity.crm.signin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 打卡提醒服务。登录后启动；没有打卡提醒的设置时即停止。
 */
public class AlarmService extends Service {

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
