/*
 * Adds a gold reward entry to the chat input's extension panel. Tapping it opens
 * GoldRewardActivity for the current conversation's target. When that activity returns
 * RESULT_REWARD, the reward text and three gold amounts are packed into a JSON extra. A
 * SendGoldAwardTask is then posted to a background thread, and it builds a GoldAwardMessage and
 * sends it into the current conversation. This class has its own static thread, separate from
 * ApprovalProvider's even though both share the same thread name.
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
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.GoldRewardActivity;
import com.velnorel.tubaobao.utils.JsonUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.Map;

public class GoldAwardSendProvider extends InputProvider.ExtendProvider {

    /**
     * All instances share one thread, started once when the class loads. Sends run off the UI
     * thread, one at a time, in post order.
     */
    static HandlerThread handlerThread = new HandlerThread("RongDemo");
    static {
        // Runs once per class load, so every instance of this provider posts onto this single
        // thread, one task at a time in post order.
        handlerThread.start();
    }
    Handler handler;

    /**
     * Same value as ApprovalProvider uses. onActivityResult here does not check it either.
     */
    private int requestCode = 20;


    public GoldAwardSendProvider(RongContext context) {

        super(context);
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public Drawable obtainPluginDrawable(Context context) {
        Resources res = context.getResources();
        Drawable drawable = res.getDrawable(R.drawable.rc_ic_gold_award_plugin_drawable);

        return drawable;
    }


    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return context.getString(R.string.rong_gold_award_approval);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPluginClick(View view) {


        // fromPager tells GoldRewardActivity which page opened it. toUser carries the "027-"
        // prefix in the same form the send task later uses as targetId.
        Intent intent = new Intent(view.getContext(), GoldRewardActivity.class);

        intent.putExtra("fromPager","GoldAwardSendProvider");
        intent.putExtra("toUser", "027-" + getCurrentConversation().getTargetId());
        intent.putExtra("userName", getCurrentConversation().getConversationTitle());

        startActivityForResult(intent, requestCode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_REWARD is handled. Any other result skips both the send and
        // super.onActivityResult.
        if (resultCode == GoldRewardActivity.RESULT_REWARD) {
            if (intent != null) {
                String rewardInfo = intent.getStringExtra("rewardInfo");
                // Unlike the approval provider, there is no guard here. Missing amounts default to
                // 0 and are still sent, so an absent goldValue becomes "0" in the extra.
                int goldValue = intent.getIntExtra("goldValue",0);
                int costUserValue = intent.getIntExtra("costUserValue",0);
                int costPoolValue = intent.getIntExtra("costPoolValue",0);

                Map<String,String> map = new HashMap<String, String>();
                map.put("goldValue",String.valueOf(goldValue));
                map.put("costUserValue",String.valueOf(costUserValue));
                map.put("costPoolValue",String.valueOf(costPoolValue));

                // The sender's user id goes in as entityId, systemType is an empty string, and the
                // reward text is the content. targetId and userName are read here at result time,
                // while run reads the conversation again to choose where to send.
                handler.post(new SendGoldAwardTask(WiseApplication.getCurrentUserId(),"",rewardInfo,
                                                   "027-" + getCurrentConversation().getTargetId(),getCurrentConversation().getConversationTitle(), JsonUtil.toJson(map)));
            }
            // Also reached when the intent is null, in which case nothing is sent.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Carries the values captured in onActivityResult to the background thread, where run builds
     * and sends the message.
     */
    class SendGoldAwardTask implements Runnable{

        String entityId;
        String systemType;
        String content;
        String targetId;
        String userName;
        String extra;

        public SendGoldAwardTask(String entityId,String systemType,String content,String targetId,String userName,String extra){
            this.entityId = entityId;
            this.systemType = systemType;
            this.content  =content;
            this.targetId = targetId;
            this.userName = userName;
            this.extra = extra;
        }

        @Override
        public void run() {

            // The message is built from the five captured values. The JSON amounts are attached
            // afterwards as its extra.
            GoldAwardMessage awardMessage  = GoldAwardMessage.obtain(entityId, systemType, content, targetId, userName);
            awardMessage.setExtra(extra);
            // Sent in any state: when not connected, the kit keeps the message in the
            // conversation, marked as failed.
                RongIM.getInstance().sendMessage(getCurrentConversation().getConversationType(), getCurrentConversation().getTargetId(),
                        awardMessage, null, null, new RongIMClient.SendMessageCallback() {
                            @Override
                            public void onError(Integer messageId, RongIMClient.ErrorCode e) {
                                // Send failures are only logged. Nothing is retried or shown to
                                // the user.
                                Log.d("ExtendProvider", "onError--" + e);
                            }

                            @Override
                            public void onSuccess(Integer integer) {
                                logSendSuccess(integer);
                            }

                            public void logSendSuccess(Integer integer){
                                Log.d("ExtendProvider", "onSuccess--" + integer);
                            }

                        }, new RongIMClient.ResultCallback<Message>() {
                            @Override
                            public void onSuccess(Message message) {

                                logResultSuccess(message);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode code) {
                                // Like every branch of both callbacks, this one only writes to the
                                // log.
                                Log.d("RongTaskProvider", "onError--" + code);
                            }

                            public void logResultSuccess(Message message){
                                Log.d("RongTaskProvider","onSuccess--"+message.getObjectName());
                            }
                        });

        }
    }

}
