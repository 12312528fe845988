// Stand-in for the Rong IM kit item provider (io.rong.imkit.widget.provider): not served as a plain
// jar. A message provider makes and binds the list item of one message content type.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.MessageContent;

public interface IContainerItemProvider<T> {

	View newView(Context context, ViewGroup group);

	void bindView(View v, int position, T data);

	abstract class MessageProvider<K extends MessageContent> implements IContainerItemProvider<UIMessage> {

		@Override
		@SuppressWarnings("unchecked")
		public final void bindView(View v, int position, UIMessage data) {
			bindView(v, position, (K) data.getContent(), data);
		}

		public abstract void bindView(View v, int position, K content, UIMessage message);

		/** The one-line text the conversation list shows for this content. */
		public abstract Spannable getContentSummary(K data);

		public abstract void onItemClick(View view, int position, K content, UIMessage message);

		public abstract void onItemLongClick(View view, int position, K content, UIMessage message);
	}
}
