/*
 * Renders work report chat messages using the same bubble layout as task and approval messages.
 * newView inflates the layout and caches its child views, and bindView casts the content and calls
 * bindWorkReportView. That method sets the bubble side and footer by direction, parses the content
 * as a JSON report, and shows its summary and plan under period headings chosen by system type.
 * Every message gets the same fixed summary text in the conversation list.
 */
package com.velnorel.tubaobao.activity.rongcloud.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.model.crm.fresh.FreshReportContent;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.widget.GoogleIconTextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

@ProviderTag(messageContent = WorkReportMessage.class, showProgress = true, showPortrait = true, centerInHorizontal = false)
public class WorkReportMessageProvider extends IContainerItemProvider.MessageProvider {

	/**
	 * Stored by newView and used in bindWorkReportView for the icon's background colour, so
	 * binding depends on newView having run.
	 */
	private Context context;

	@Override
	public void bindView(View v, int position, MessageContent content, UIMessage message) {
		bindWorkReportView(v, position, (WorkReportMessage) content, message);
	}

	@Override
	public Spannable getContentSummary(MessageContent data) {
		return buildSummary((WorkReportMessage) data);
	}

	@Override
	public void onItemClick(View view, int i, MessageContent content, UIMessage message) {
		handleItemClick(view, i, (WorkReportMessage) content, message);
	}

	@Override
	public void onItemLongClick(View view, int i, MessageContent content, UIMessage message) {
		handleItemLongClick(view, i, (WorkReportMessage) content, message);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		this.context = context;
		// Uses the same layout and view ids as the task and approval provider, so the holder
		// fields match that class.
		View view = LayoutInflater.from(context).inflate(R.layout.rong_event_approval_item_customize_message, null);

		ViewHolder holder = new ViewHolder();
		holder.leftBottomLayout = (RelativeLayout)view.findViewById(R.id.rong_event_approval_message_left_bottom_layout);
		holder.rightBottomLayout = (RelativeLayout)view.findViewById(R.id.rong_event_approval_message_right_bottom_layout);
		holder.layout = (RelativeLayout)view.findViewById(R.id.rong_event_approval_message_lay);
		holder.contentView = (TextView) view.findViewById(R.id.rong_event_approval_message_content);
		holder.leftBottomContent = (TextView)view.findViewById(R.id.rong_event_approval_message_left_bottom_content);
		holder.rightBottomContent = (TextView)view.findViewById(R.id.rong_event_approval_message_right_bottom_content);
		holder.iconView = (GoogleIconTextView)view.findViewById(R.id.rong_event_approval_message_img);

		view.setTag(holder);

		return view;
	}

	public void bindWorkReportView(View v, int position, WorkReportMessage content, UIMessage message) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (message.getMessageDirection() == Message.MessageDirection.SEND) {//消息方向，自己发送的
			holder.layout.setBackgroundResource(R.drawable.rc_ic_bubble_right);
			holder.leftBottomLayout.setVisibility(View.GONE);
			holder.rightBottomLayout.setVisibility(View.VISIBLE);
			// The footer label is fixed here, whereas the task provider picks its label from a
			// flag.
			holder.rightBottomContent.setText("工作报告");
		} else {
			holder.layout.setBackgroundResource(R.drawable.rc_ic_custom_bubble_left);
			holder.leftBottomLayout.setVisibility(View.VISIBLE);
			holder.rightBottomLayout.setVisibility(View.GONE);
			holder.leftBottomContent.setText("工作报告");
		}
		holder.iconView.setIconValue("E916");//填入图标文字
		holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.dongtai));
		// The message content is expected to be JSON for FreshReportContent, whose sumUp and plan
		// fields make up the displayed text.
		FreshReportContent reportInfo = JsonUtil.fromJson(content.getContent(), new TypeToken<FreshReportContent>() {
		});
		String sumString = "今日总结";
		String planString = "明日计划";
		// System type 4 gives weekly headings and 5 gives monthly ones; any other number keeps the
		// daily headings. A null or non-numeric value makes parseInt throw NumberFormatException.
		if (Integer.parseInt(content.getSystemType()) == 4) {
			sumString = "本周总结";
			planString = "下周计划";
		} else if (Integer.parseInt(content.getSystemType()) == 5) {
			sumString = "本月总结";
			planString = "下月计划";
		}
		// For example, type "4" with sumUp "A" and plan "B" gives "本周总结:A;下周计划:B", which
		// toFullWidth turns into Ａ, Ｂ, "：" and "；".
		String messageContent = sumString + ":" + reportInfo.getSumUp() + ";" + planString + ":" + reportInfo.getPlan();
		holder.contentView.setText(toFullWidth(messageContent));
	}

	/**
	 * The argument is not read, so every message, even a null one, gets the same summary.
	 */
	public Spannable buildSummary(WorkReportMessage data) {
		String content = "[发起工作报告]";

		return new SpannableString(content);
	}

	class ViewHolder {
		RelativeLayout leftBottomLayout;
		RelativeLayout rightBottomLayout;
		TextView leftBottomContent;
		TextView rightBottomContent;
		RelativeLayout layout;
		TextView contentView;
		GoogleIconTextView iconView;
	}
	public void handleItemClick(View v, int position, WorkReportMessage content, UIMessage message) {

	}
	public void handleItemLongClick(View v, int position, WorkReportMessage content, UIMessage message) {

	}

	/**
	 * 半角转全角 半角：键盘上打出的字符　半角字符DBC
	 * 全角：一个中文字符要占用两个标准字符位置。全角字符SBC
	 */
	public static String toFullWidth(String input) {
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] < '\177') {
				// Adds 0xFEE0 to map ASCII into the fullwidth forms block, for example ':' (0x3A)
				// to U+FF1A. The space branch above must come first because space is also below
				// 127.
				c[i] = (char) (c[i] + 65248);

			}
		}
		return new String(c);
	}
}
