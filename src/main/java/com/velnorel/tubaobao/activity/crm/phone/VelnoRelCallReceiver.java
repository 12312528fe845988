/*
 * Tracks call state across broadcasts in static fields, so the state outlives any single receiver
 * instance. An OFFHOOK state marks a call as connected. The next IDLE opens EventActivity with the
 * last number seen, then resets both fields. handleBackFromEvent is the static hook EventActivity
 * can call to send the task to the background.
 */
package com.velnorel.tubaobao.activity.crm.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;

/**
 * 通话状态监听：一通电话挂断后打开新建活动页记录这次通话（带上号码）。
 * 该页以 onBackKeyDownFlag=hideAppWindow 打开，放弃新建时回到通话前的界面。
 */
public class VelnoRelCallReceiver extends BroadcastReceiver {

	private static boolean inCall;
	private static String lastNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// For an outgoing-call broadcast the number comes from EXTRA_PHONE_NUMBER; such a
		// broadcast carries no state and only records the number.
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
		// A null or empty number never overwrites the stored one, so an IDLE broadcast without a
		// number still uses the earlier one.
		if (!TextUtils.isEmpty(number)) {
			lastNumber = number;
		}
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			inCall = true;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// 未接通（只响铃）的来电不记录；未登录时不打开
			if (inCall && !TextUtils.isEmpty(WiseApplication.getCurrentUserId())) {
				Intent eventIntent = new Intent(context, EventActivity.class);
				eventIntent.putExtra("phoneNumber", lastNumber);
				eventIntent.putExtra("onBackKeyDownFlag", "hideAppWindow");
				// NEW_TASK is required because the receiver's context is not an Activity.
				eventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(eventIntent);
			}
			// Resets even when nothing was opened, so the next call starts with no leftover state
			// or number.
			inCall = false;
			lastNumber = null;
		}
	}

	/**
	 * 从通话后打开的新建活动页返回：把应用退到后台，露出通话前的界面
	 */
	public static void handleBackFromEvent(EventActivity activity) {
		activity.moveTaskToBack(true);
	}
}
