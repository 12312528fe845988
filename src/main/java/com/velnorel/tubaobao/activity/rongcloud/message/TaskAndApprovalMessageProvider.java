/*
 * Renders task and approval chat messages in a conversation and gives their one-line summary for
 * the conversation list. The kit calls newView to inflate the bubble layout and cache its child
 * views in a ViewHolder tag. It then calls bindView for each message, which casts the content and
 * hands it to bindApprovalView. There the isApproval string picks the label, icon and colour:
 * "false" means task and "true" means approval. newView stores the Context that bindApprovalView
 * later reads for colours, so binding relies on newView having run first.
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

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.widget.GoogleIconTextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

@ProviderTag(messageContent = TaskAndApprovalMessage.class, showProgress = true, showPortrait = true, centerInHorizontal = false)
public class TaskAndApprovalMessageProvider extends IContainerItemProvider.MessageProvider {

	/**
	 * Set by newView and read by bindApprovalView to resolve colour resources; it stays null until
	 * a view has been created.
	 */
	private Context context;

	@Override
	public void bindView(View v, int position, MessageContent content, UIMessage message) {
		bindApprovalView(v, position, (TaskAndApprovalMessage) content, message);
	}

	@Override
	public Spannable getContentSummary(MessageContent data) {
		return buildSummary((TaskAndApprovalMessage) data);
	}

	@Override
	public void onItemClick(View view, int i, MessageContent content, UIMessage message) {
		handleItemClick(view, i, (TaskAndApprovalMessage) content, message);
	}

	@Override
	public void onItemLongClick(View view, int i, MessageContent content, UIMessage message) {
		handleItemLongClick(view, i, (TaskAndApprovalMessage) content, message);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.rong_event_approval_item_customize_message, null);

		ViewHolder holder = new ViewHolder();
		holder.leftBottomLayout = (RelativeLayout)view.findViewById(R.id.rong_event_approval_message_left_bottom_layout);
		holder.rightBottomLayout = (RelativeLayout)view.findViewById(R.id.rong_event_approval_message_right_bottom_layout);
		holder.layout = (RelativeLayout)view.findViewById(R.id.rong_event_approval_message_lay);
		holder.contentView = (TextView) view.findViewById(R.id.rong_event_approval_message_content);
		holder.leftBottomContent = (TextView)view.findViewById(R.id.rong_event_approval_message_left_bottom_content);
		holder.rightBottomContent = (TextView)view.findViewById(R.id.rong_event_approval_message_right_bottom_content);
		holder.iconView = (GoogleIconTextView)view.findViewById(R.id.rong_event_approval_message_img);

		// The holder rides on the view as its tag, so bindApprovalView can reach the child views
		// without looking them up again.
		view.setTag(holder);

		return view;
	}

	public void bindApprovalView(View v, int position, TaskAndApprovalMessage content, UIMessage message) {
		ViewHolder holder = (ViewHolder) v.getTag();
		// Sent messages get the right-hand bubble and right footer, received ones the left. The
		// unused footer is hidden, so a view bound earlier in the other direction does not show
		// both footers.
		if (message.getMessageDirection() == Message.MessageDirection.SEND) {//消息方向，自己发送的
			holder.layout.setBackgroundResource(R.drawable.rc_ic_bubble_right);
			holder.leftBottomLayout.setVisibility(View.GONE);
			holder.rightBottomLayout.setVisibility(View.VISIBLE);
			// An isApproval value other than "false" or "true" sets neither label, so the footer
			// keeps whatever text it already held.
			if ("false".equals(content.getIsApproval())) {
				holder.rightBottomContent.setText("任务");
			} else if ("true".equals(content.getIsApproval())) {
				holder.rightBottomContent.setText("审批");
			}
		} else {
			holder.layout.setBackgroundResource(R.drawable.rc_ic_custom_bubble_left);
			holder.leftBottomLayout.setVisibility(View.VISIBLE);
			holder.rightBottomLayout.setVisibility(View.GONE);
			if ("false".equals(content.getIsApproval())) {
				holder.leftBottomContent.setText("任务");
			} else if ("true".equals(content.getIsApproval())) {
				holder.leftBottomContent.setText("审批");
			}
		}
		// The same flag picks the icon and its background colour, whatever the direction.
		if ("false".equals(content.getIsApproval())) {
			holder.iconView.setIconValue("E916");//填入图标文字
			holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.renwu));
		} else if ("true".equals(content.getIsApproval())) {
			holder.iconView.setIconValue("E85D");//填入图标文字
			holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.shenpi));
		}
		// Content goes through toFullWidth, so ASCII letters, digits and spaces display at the
		// width of Chinese characters.
		holder.contentView.setText(toFullWidth(content.getContent()));
	}

	/**
	 * Returns an empty summary when data or its content is null. Unlike bindApprovalView, only
	 * "false" gives the task summary; any other value, including null, gives the approval summary.
	 */
	public Spannable buildSummary(TaskAndApprovalMessage data) {
		String content = "";
		if (data == null || data.getContent() == null) {
			return new SpannableString(content);
		}
		if ("false".equals(data.getIsApproval())) {
			content = "[发起任务]";
		} else {
			content = "[发起审批]";
		}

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
	public void handleItemClick(View v, int position, TaskAndApprovalMessage content, UIMessage message) {

	}
	public void handleItemLongClick(View v, int position, TaskAndApprovalMessage content, UIMessage message) {

	}

	/**
	 * 半角转全角 半角：键盘上打出的字符　半角字符DBC
	 * 全角：一个中文字符要占用两个标准字符位置。全角字符SBC
	 */
	public static String toFullWidth(String input) {
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Space is tested first because it is also below 127; otherwise it would be shifted to
			// U+FF00 rather than to the ideographic space U+3000.
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] < '\177') {
				// Adds 0xFEE0, which moves ASCII into the Unicode fullwidth forms block: 'A'
				// (0x41) becomes U+FF21 and '1' (0x31) becomes U+FF11. Characters at or above 127,
				// such as Chinese text, pass through unchanged.
				c[i] = (char) (c[i] + 65248);

			}
		}
		return new String(c);
	}
}
