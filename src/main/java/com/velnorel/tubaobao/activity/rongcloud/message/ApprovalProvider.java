/*
 * Adds an approval entry to the chat input's extension panel and sends the finished approval back
 * into the chat. Tapping the entry shows a popup of seven approval kinds. Choosing one opens
 * NewApprovalActivity with a type number and the current conversation's target as approver. When
 * that activity returns result code 1106 with an entity id and a non-zero systemType, the provider
 * posts a SendApprovalTask to a shared background thread. That task builds a
 * TaskAndApprovalMessage and sends it to whatever conversation is current when the task runs.
 */
package com.velnorel.tubaobao.activity.rongcloud.message;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.widget.morewindow.MoreWindowItem;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApprovalProvider extends InputProvider.ExtendProvider {

    /**
     * All instances share one thread, started once when the class loads. Sends run off the UI
     * thread in post order.
     */
    static HandlerThread handlerThread = new HandlerThread("RongDemo");
    static {
        handlerThread.start();
    }
    /**
     * Each instance gets its own Handler, but all of them feed the one shared looper, so tasks
     * from every instance queue together.
     */
    Handler handler;

    /**
     * Passed to startActivityForResult. onActivityResult never checks it and filters only on
     * resultCode.
     */
    private int requestCode = 20;


    public ApprovalProvider(RongContext context) {

        super(context);
        // getLooper succeeds here because the static block started the thread before any instance
        // could be built.
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public Drawable obtainPluginDrawable(Context context) {
        Resources res = context.getResources();
        Drawable drawable = res.getDrawable(R.drawable.rc_ic_approval_plugin_drawable);

        return drawable;
    }


    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return context.getString(R.string.rong_provider_approval);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPluginClick(View view) {

        // Each item's label comes from the same string resources that the click listener below
        // compares tags against, so a label change affects both sides together.
        ArrayList<MoreWindowItem> moreWindowItemList = new ArrayList<MoreWindowItem>();

        moreWindowItemList.add(new MoreWindowItem(false, view.getContext().getString(R.string.normal_approval), view.getContext().getResources().getString(R.string.normal_approval), "E916"));
        moreWindowItemList.add(new MoreWindowItem(false, view.getContext().getString(R.string.leave_approval), view.getContext().getResources().getString(R.string.leave_approval), "E615"));
        moreWindowItemList.add(new MoreWindowItem(false, view.getContext().getString(R.string.overtime_approval), view.getContext().getResources().getString(R.string.overtime_approval), "E614"));

        moreWindowItemList.add(new MoreWindowItem(false, view.getContext().getString(R.string.travel_approval), view.getContext().getResources().getString(R.string.travel_approval), "E905"));
        moreWindowItemList.add(new MoreWindowItem(false, view.getContext().getString(R.string.expense_approval), view.getContext().getResources().getString(R.string.expense_approval), "E227"));
        moreWindowItemList.add(new MoreWindowItem(false, view.getContext().getString(R.string.quote_approval), view.getContext().getResources().getString(R.string.quote_approval), "E53E"));
        moreWindowItemList.add(new MoreWindowItem(false, view.getContext().getString(R.string.offer_approval), view.getContext().getResources().getString(R.string.offer_approval), "E616"));

        PopupMenuHelper.show(view.getContext(), view, moreWindowItemList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the tapped tag to a type number: normal 1, leave 2, overtime 3, travel 4,
                // expense 5, quote 6, offer 7. For example, tapping the leave item opens the form
                // with approvalType 2. A tag that matches none of these does nothing.
                if (v.getTag().equals(v.getContext().getString(R.string.quote_approval))) {
                    startApprovalActivity(6, v);
                } else if (v.getTag().equals(v.getContext().getString(R.string.offer_approval))) {
                    startApprovalActivity(7, v);
                } else if (v.getTag().equals(v.getContext().getString(R.string.overtime_approval))) {
                    startApprovalActivity(3, v);
                } else if (v.getTag().equals(v.getContext().getString(R.string.leave_approval))) {
                    startApprovalActivity(2, v);
                } else if (v.getTag().equals(v.getContext().getString(R.string.expense_approval))) {
                    startApprovalActivity(5, v);
                } else if (v.getTag().equals(v.getContext().getString(R.string.travel_approval))) {
                    startApprovalActivity(4, v);
                } else if (v.getTag().equals(v.getContext().getString(R.string.normal_approval))) {
                    startApprovalActivity(1, v);
                }

            }
        });
    }

    private void startApprovalActivity(int approvalType, View view) {

        // The fixed extras pageTransParam and rongChannel are passed through unchanged to
        // NewApprovalActivity.
        Intent intent = new Intent(view.getContext(), NewApprovalActivity.class);
        intent.putExtra("approvalType", approvalType);
        intent.putExtra("pageTransParam", "addApprovalParam");
        intent.putExtra("rongChannel", "rongMessage");

        // The approver is the conversation's target id with the "027-" prefix added, and the name
        // is the conversation title, both read at click time.
        intent.putExtra("approverId","027-" + getCurrentConversation().getTargetId());
        intent.putExtra("approverName",getCurrentConversation().getConversationTitle());

        // The result arrives later in onActivityResult, which sends the message.
        startActivityForResult(intent, requestCode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result code 1106 is handled. Any other code neither sends a message nor reaches
        // super.onActivityResult.
        if (resultCode == 1106) {
            if (intent != null) {
                String entityId = intent.getStringExtra("entityId");
                int systemType = intent.getIntExtra("systemType", 0);
                // A missing or empty entityId, or a systemType of 0 (the default when the extra is
                // absent), drops the result silently and also skips super.onActivityResult.
                if (entityId==null||"".equals(entityId)||systemType==0) {
                    return;
                }

                // May be null when the activity sets no "message" extra. It is passed on
                // unchanged.
                String content = intent.getStringExtra("message");

                // Serialized to JSON as the message's extra. systemType is stringified, so 3
                // becomes "3", matching the systemType argument of the task.
                Map<String, String> map = new HashMap<String, String>();
                map.put("entityId", entityId);
                map.put("entityName", "Approval");
                map.put("systemType", String.valueOf(systemType));

                // Only the send is moved to the background thread. The values it uses were all
                // read here on the calling thread.
                handler.post(new SendApprovalTask(entityId, String.valueOf(systemType), content, JsonUtil.toJson(map)));
            }
            // Reached for a 1106 result even when the intent is null, but not after the early
            // return above.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Carries the values captured in onActivityResult to the background thread, where run builds
     * and sends the message.
     */
    class SendApprovalTask implements Runnable {

        String entityId;
        String systemType;
        String message;
        String extra;

        public SendApprovalTask(String entityId, String systemType, String message, String extra) {
            this.entityId = entityId;
            this.systemType = systemType;
            this.message = message;
            this.extra = extra;
        }

        @Override
        public void run() {
            // The message is built from the captured values with a fixed "true" as its fourth
            // argument. The JSON extra is attached afterwards.
            TaskAndApprovalMessage taskAndApprovalMessage = TaskAndApprovalMessage.obtain(entityId, systemType, message, "true");
            taskAndApprovalMessage.setExtra(extra);
            // Sent in any state: when not connected, the kit keeps the message in the
            // conversation, marked as failed.
                RongIM.getInstance().sendMessage(getCurrentConversation().getConversationType(), getCurrentConversation().getTargetId(),
                        taskAndApprovalMessage, null, null, new RongIMClient.SendMessageCallback() {
                            @Override
                            public void onError(Integer messageId, RongIMClient.ErrorCode e) {
                                // Failures are only logged. The task does not retry and the user
                                // sees no notice from this code.
                                Log.d("ExtendProvider", "onError--" + e);
                            }

                            @Override
                            public void onSuccess(Integer integer) {

                                logSendSuccess(integer);
                            }

                            public void logSendSuccess(Integer integer) {
                                Log.d("ExtendProvider", "onSuccess--" + integer);
                            }

                        }, new RongIMClient.ResultCallback<Message>() {
                            // This second callback receives the stored Message. Both of its
                            // branches only write to the log.
                            @Override
                            public void onSuccess(Message message) {

                                logResultSuccess(message);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode code) {
                                Log.d("RongTaskProvider", "onError--" + code);
                            }

                            public void logResultSuccess(Message message) {
                                Log.d("RongTaskProvider", "onSuccess--" + message.getObjectName());
                            }
                        });
        }
    }


}
