package com.velnorel.tubaobao.activity.rongcloud.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * Renders gold award messages with the sender's portrait and a send-progress indicator, aligned to
 * its side rather than centered.
 */
@ProviderTag(messageContent = GoldAwardMessage.class, showProgress = true, showPortrait = true, centerInHorizontal = false
)
public class GoldAwardProvider extends IContainerItemProvider.MessageProvider<GoldAwardMessage> {

    /**
     * Created once per inflated row in newView and stored as the view's tag, so bindView reuses
     * these lookups instead of searching the layout on every bind.
     */
    class ViewHolder {
        RelativeLayout leftArrowLayout;
        RelativeLayout rightArrowLayout;
        RelativeLayout bubbleLayout;
        TextView contentView;
        ImageView imageView;
    }

    @Override
    public Spannable getContentSummary(GoldAwardMessage data) {

        return buildSummary(data);
    }


    /**
     * The message argument is ignored, so every gold award shows the same fixed bracketed label as
     * its summary.
     */
    public Spannable buildSummary(GoldAwardMessage message){
        StringBuilder str=new StringBuilder();
        str.append("[金币打赏]");
        Spannable spannable=new SpannableString(str.toString());
        return spannable;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rong_gold_award_item_message, null);

        ViewHolder holder = new ViewHolder();

        holder.rightArrowLayout = (RelativeLayout) view.findViewById(R.id.rong_gold_award_arrow_right_bottom_layout);
        holder.leftArrowLayout = (RelativeLayout) view.findViewById(R.id.rong_gold_award_arrow_left_bottom_layout);

        holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.rong_gold_award_item_message_layout);

        holder.contentView = (TextView) view.findViewById(R.id.rong_gold_award_item_message_content);

        holder.imageView = (ImageView) view.findViewById(R.id.rong_gold_award_item_message_img);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View v, int position, GoldAwardMessage content, UIMessage message) {
        bindGoldAwardView(v, position, content, message);
    }

    @Override
    public void onItemClick(View view, int i, GoldAwardMessage content, UIMessage message) {
        handleItemClick(view, i, content, message);
    }

    @Override
    public void onItemLongClick(View view, int i, GoldAwardMessage content, UIMessage message) {
        handleItemLongClick(view, i, content, message);
    }

    public void bindGoldAwardView(View v, int position, GoldAwardMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Sent messages use the right-hand bubble and arrow. Every other direction uses the
        // left-hand pair, and exactly one arrow is visible at a time.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.bubbleLayout.setBackgroundResource(R.drawable.rc_ic_bubble_gold_award_right);
            holder.leftArrowLayout.setVisibility(View.GONE);
            holder.rightArrowLayout.setVisibility(View.VISIBLE);
        } else {
            holder.bubbleLayout.setBackgroundResource(R.drawable.rc_ic_bubble_gold_award_left);
            holder.leftArrowLayout.setVisibility(View.VISIBLE);
            holder.rightArrowLayout.setVisibility(View.GONE);
        }

        // Converted before the emptiness check. An empty reason converts to an empty string and
        // then shows the fixed greeting.
        String reson = toFullWidth(content.getGoldRewardReson());
        if(reson==null||"".equals(reson)){
            reson = "恭喜发财，大吉大利！";
        }
        holder.contentView.setText(reson);
    }



    /**
     * Does nothing, so tapping a gold award bubble has no effect.
     */
    public void handleItemClick(View view, int position, GoldAwardMessage content, UIMessage message) {

    }


    /**
     * Does nothing, so long-pressing a gold award bubble has no effect.
     */
    public void handleItemLongClick(View view, int position, GoldAwardMessage content, UIMessage message) {

    }


    /**
     * Converts half-width characters to full-width ones. A space (32) becomes the ideographic
     * space 12288, and any other char below 127 is shifted up by 65248, so "A" (65) becomes 65313,
     * the full-width A. Chars at 127 or above are kept as they are.
     */
    public static String toFullWidth(String halfStr) {
        char[] c = halfStr.toCharArray();
        for(int i=0; i<c.length; i++)
        {
            if (c[i] == 32)
            {
                c[i] = (char)12288;
            }
            else if (c[i]<127)
            {
                c[i] = (char)(c[i]+65248);
            }
        }
        return new String(c);
    }

}
