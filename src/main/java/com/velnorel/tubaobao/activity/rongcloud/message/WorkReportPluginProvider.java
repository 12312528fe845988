/*
 * Adds a work report entry to the chat input's extension panel and turns a report written in
 * NewFreshActivity into a chat message. The constructor requests the report menu types from the
 * server and keeps only the daily, weekly and monthly entries in workReportItems. Clicking the
 * entry shows those entries as a popup menu, and choosing one opens NewFreshActivity with the
 * menu's type and the conversation's target as approver. A result with this provider's request
 * code and result code 5005 becomes a SendWorkReportTask on a background handler, which sends a
 * WorkReportMessage to the current conversation.
 */
package com.velnorel.tubaobao.activity.rongcloud.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.tubaobao.model.CreateEventItemInfo;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkReportPluginProvider extends InputProvider.ExtendProvider {

	/**
	 * This is a separate thread from the task provider's, despite the same name, because each
	 * class's static field starts its own. Sends from this class run one at a time, in the order
	 * they were posted.
	 */
	static HandlerThread handlerThread = new HandlerThread("RongDemo");
	static {
		handlerThread.start();
	}
	Handler handler;

	private int requestCode = 20;
	/**
	 * Filled asynchronously by loadWorkReportMenus, so it is empty until the server response
	 * arrives, and it stays empty if the response carries an error.
	 */
	private List<CreateEventItemInfo> workReportItems;

	public WorkReportPluginProvider(RongContext context) {
		super(context);
		handler = new Handler(handlerThread.getLooper());

		this.workReportItems = new ArrayList<>();
		loadWorkReportMenus(context);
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
				R.drawable.rc_ic_approval_plugin_drawable);
	}

	/**
	 * 获取单个展示项的标题.
	 *
	 * @param context 上下文
	 * @return 展示项标题.
	 */
	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getString(R.string.rong_work_report_provider);
	}

	/**
	 * 点击单个展示项的响应事件。
	 *
	 * @param view 被点击的展示项的View.
	 */
	@Override
	public void onPluginClick(View view) {
		PopupMenuHelper.showCreateMenu(view.getContext(), view, workReportItems, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every item whose label equals the clicked view's tag starts the activity. The
				// loop does not stop at the first match, so duplicate labels would launch more
				// than once.
				for (CreateEventItemInfo eventItem : workReportItems) {
					if (v.getTag().equals(eventItem.getMenuLabel())) {
						startWorkReportActivity(eventItem.getMenuURL(), eventItem.getMenuLabel(), v);
					}
				}
			}
		});
	}

	private void startWorkReportActivity(int type, String label, View view) {
		Intent intent = new Intent(view.getContext(), NewFreshActivity.class);
		// The menu's menuURL is read as an int and passed on as the report type.
		intent.putExtra("dynamic_type", type);
		intent.putExtra("fromPageActivity", "RongIMWorkReport");
		intent.putExtra("reportApproverId", "027-" + getCurrentConversation().getTargetId());
		intent.putExtra("reportApproverName", getCurrentConversation().getConversationTitle());
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Unlike the task provider, this check also requires the request code to match, so results
		// from other launches are ignored.
		if (requestCode == this.requestCode && resultCode == 5005) {
			if (data == null) {
				return;
			}
			final String entityId = data.getStringExtra("entityId");
			final int systemType = data.getIntExtra("systemType", 0);
			// A missing system type defaults to 0, so it, or a null or empty entity id, ends here
			// without sending.
			if (entityId == null || "".equals(entityId) || systemType == 0) {
				return;
			}
			// The report text comes from the "messageContent" extra; it is null if that extra is
			// absent, since getStringExtra returns null then.
			String message = data.getStringExtra("messageContent");
			String reportApprover = data.getStringExtra("reportApprover");
			String reportTime = data.getStringExtra("reportTime");

			// The extra holds only the approver and the report time; entityId and systemType are
			// passed to WorkReportMessage.obtain instead.
			Map<String, String> map = new HashMap<String, String>();
			map.put("reportApprover", reportApprover);
			map.put("reportTime", reportTime);
			String extraStr = JsonUtil.toJson(map);

			handler.post(new SendWorkReportTask(entityId, String.valueOf(systemType),
					message, extraStr));
		}

	}

	class SendWorkReportTask implements Runnable {

		String entityId;
		String systemType;
		String message;
		String extra;

		public SendWorkReportTask(String entityId, String systemType, String message, String extra) {
			this.entityId = entityId;
			this.systemType = systemType;
			this.message = message;
			this.extra = extra;
		}

		@Override
		public void run() {
			WorkReportMessage taskMessage = WorkReportMessage.obtain(entityId, systemType, message);
			taskMessage.setExtra(extra);
			// Sent in any state: when not connected, the kit keeps the message in the
			// conversation, marked as failed.
				RongIM.getInstance().sendMessage(
						getCurrentConversation().getConversationType(),
						getCurrentConversation().getTargetId(),
						taskMessage,
						null, null, new RongIMClient.SendMessageCallback() {
							@Override
							public void onSuccess(Integer msgId) {
								Log.d("ExtendProvider", "onSuccess--" + msgId);
							}

							@Override
							public void onError(Integer msgId, RongIMClient.ErrorCode errorCode) {
								Log.d("ExtendProvider", "onError--" + errorCode);
							}
						}, new RongIMClient.ResultCallback<Message>() {
							@Override
							public void onSuccess(Message message) {
								Log.d("RongTaskProvider", "onSuccess--" + message.getObjectName());
							}

							@Override
							public void onError(RongIMClient.ErrorCode errorCode) {
								Log.d("RongTaskProvider", "onError--" + errorCode);
							}
						});
		}
	}

	private void loadWorkReportMenus(final RongContext context) {
		// Runs once per instance, from the constructor, and each successful response appends to
		// the list without clearing it.
		HttpUtils.sendRequest("mobileFresh/getTypeMenus", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					ToastUtils.show(context, JsonUtil.getErrorMessage(response));
				} else {
					List<CreateEventItemInfo> menuList = JsonUtil.fromJson(response,
							new TypeToken<List<CreateEventItemInfo>>() {
							});
					for (CreateEventItemInfo menuModel : menuList) {
						// Only entries labelled 日报, 周报 or 月报 are kept; every other menu type is
						// dropped.
						if ("日报".equals(menuModel.getMenuLabel()) || "周报".equals(menuModel.getMenuLabel()) || "月报".equals(menuModel.getMenuLabel())) {
							workReportItems.add(menuModel);
						}
					}
				}
			}
		});
	}
}
