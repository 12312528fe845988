/*
 * Adds a task entry to the chat input's extension panel and turns a task created on another screen
 * into a chat message. Clicking the entry opens EventActivity, passing the current conversation's
 * target and title as the task principal. When that screen returns result code 1106 with an entity
 * id and a system type, onActivityResult builds a JSON extra and posts a SendTaskMessageTask to a
 * background handler. That task creates a TaskAndApprovalMessage marked as a task and sends it to
 * the conversation that is open when it runs.
 */
package com.velnorel.tubaobao.activity.rongcloud.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.utils.JsonUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.Map;

public class TaskPluginProvider extends InputProvider.ExtendProvider {

	private Context context;
	/**
	 * This code is passed with the launch, but onActivityResult does not compare it and matches on
	 * the result code alone.
	 */
	private int requestCode = 20;

	/**
	 * Each class gets one such thread, started when the class loads. Its single looper runs posted
	 * sends one at a time, in the order they were posted.
	 */
	static HandlerThread handlerThread = new HandlerThread("RongDemo");
	static {
		handlerThread.start();
	}
	Handler handler;

	/**
	 * Sends run on the background looper thread that all instances share, so the message is built
	 * and sent off the main thread.
	 */
	public TaskPluginProvider(RongContext context) {
		super(context);
		this.context = context;
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * 获取单个展示项的icon.
	 *
	 * @param context 上下文
	 * @return 展示项的icon.
	 */
	@Override
	public Drawable obtainPluginDrawable(Context context) {
		return context.getResources().getDrawable(
				R.drawable.rc_ic_task_plugin_drawable);
	}

	/**
	 * 获取单个展示项的标题.
	 *
	 * @param context 上下文
	 * @return 展示项标题.
	 */
	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getString(R.string.rong_provider_task);
	}

	/**
	 * 点击单个展示项的响应事件。
	 *
	 * @param view 被点击的展示项的View.
	 */
	@Override
	public void onPluginClick(View view) {
		Intent intent = new Intent(context, EventActivity.class);
		intent.putExtra("systemTypeCode", 4);
		intent.putExtra("menuLabel", "任务");
		intent.putExtra("pageTransParam", "addEventParam");
		intent.putExtra("rongChannel", "rongMessage");
		// The target id is sent with a "027-" prefix, and the title is passed unchanged as the
		// display name.
		intent.putExtra("principalId", "027-" + getCurrentConversation().getTargetId());
		intent.putExtra("principalName", getCurrentConversation().getConversationTitle());
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1106) {
			if (data == null) {
				return;
			}
			final String entityId = data.getStringExtra("entityId");
			// 0 is the default when the extra is absent, so a missing system type, or a missing or
			// empty entity id, ends here without sending.
			final int systemType = data.getIntExtra("systemType", 0);
			if (entityId == null || "".equals(entityId) || systemType == 0) {
				return;
			}
			String message = data.getStringExtra("message");

			Map<String, String> map = new HashMap<String, String>();
			map.put("entityId", entityId);
			map.put("entityName", "Task");
			map.put("systemType", String.valueOf(systemType));
			// The extra carries entityId, the fixed entityName "Task" and systemType, all as
			// strings. For example, entityId "88" and systemType 4 give a JSON object with the
			// values "88", "Task" and "4".
			String extraStr = JsonUtil.toJson(map);

			handler.post(new SendTaskMessageTask(entityId, String.valueOf(systemType),
					message, extraStr));
		}
	}

	/**
	 * Holds the values copied from the activity result so the send can run later on the handler
	 * thread.
	 */
	class SendTaskMessageTask implements Runnable {

		String entityId;
		String systemType;
		String message;
		String extra;

		public SendTaskMessageTask(String entityId, String systemType, String message, String extra) {
			this.entityId = entityId;
			this.systemType = systemType;
			this.message = message;
			this.extra = extra;
		}

		@Override
		public void run() {
			// The fourth argument "false" is what TaskAndApprovalMessageProvider reads as a task,
			// which gives the task label, icon and summary.
			TaskAndApprovalMessage taskMessage = TaskAndApprovalMessage.obtain(entityId, systemType, message, "false");
			taskMessage.setExtra(extra);
			// Sent in any state: when not connected, the kit keeps the message in the
			// conversation, marked as failed.
				// The conversation is read when this task runs, not when it was posted.
				RongIM.getInstance().sendMessage(
						getCurrentConversation().getConversationType(),
						getCurrentConversation().getTargetId(),
						taskMessage,
						null, null, new RongIMClient.SendMessageCallback() {
							// Both callbacks only log, so no send result reaches the screen.
							@Override
							public void onSuccess(Integer msgId) {
								Log.d("RongFileProvider", "onSuccess--" + msgId);
							}

							@Override
							public void onError(Integer msgId, RongIMClient.ErrorCode errorCode) {
								Log.d("RongFileProvider", "onError--" + errorCode);
							}
						}, new RongIMClient.ResultCallback<Message>() {
							@Override
							public void onSuccess(Message message) {
								Log.d("RongFileProvider", "onSuccess--" + message.getObjectName());
							}

							@Override
							public void onError(RongIMClient.ErrorCode errorCode) {
								Log.d("RongFileProvider", "onError--" + errorCode);
							}
						});
		}
	}
}
