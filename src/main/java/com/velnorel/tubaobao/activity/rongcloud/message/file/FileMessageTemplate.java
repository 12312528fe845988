/*
 * Renders file messages in the chat view and in the conversation summary, and hands a tapped
 * file's address to the system. The provider tag binds it to NewFileMessage with progress and
 * portrait shown and the bubble not centred. A long press has no action.
 */
package com.velnorel.tubaobao.activity.rongcloud.message.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

/**
 * Shows a NewFileMessage as its file name and size, e.g. "[文件] plan.pdf (1.2 MB)". A tap opens the
 * file's address in whatever app handles it.
 */
@ProviderTag(messageContent = NewFileMessage.class, showProgress = true, showPortrait = true, centerInHorizontal = false)
public class FileMessageTemplate extends IContainerItemProvider.MessageProvider<NewFileMessage> {

	@Override
	public View newView(Context context, ViewGroup group) {
		// A plain TextView is the whole item. bindView sets all its text each time, so a recycled
		// view needs no reset.
		return new TextView(context);
	}

	/**
	 * formatFileSize turns the byte count into a size with a unit, in the style of the view's
	 * context.
	 */
	@Override
	public void bindView(View v, int position, NewFileMessage content, UIMessage message) {
		((TextView) v).setText("[文件] " + content.getName() + " (" + Formatter.formatFileSize(v.getContext(), content.getSize()) + ")");
	}

	@Override
	public Spannable getContentSummary(NewFileMessage data) {
		// The summary keeps the tag and name but drops the space and the size.
		return new SpannableString("[文件]" + data.getName());
	}

	@Override
	public void onItemClick(View view, int position, NewFileMessage content, UIMessage message) {
		// A message without a file address does nothing on tap.
		if (!TextUtils.isEmpty(content.getFileUrl())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.getFileUrl()));
			// NEW_TASK lets startActivity run from the view's context, which need not be an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
		}
	}

	@Override
	public void onItemLongClick(View view, int position, NewFileMessage content, UIMessage message) {
	}
}
