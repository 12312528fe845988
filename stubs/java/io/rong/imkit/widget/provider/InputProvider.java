// Stand-in for the Rong IM kit input plugins (io.rong.imkit.widget.provider): not served as a plain
// jar. The conversation screen (in the kit, not rebuilt) sets the current conversation and passes
// activity results back through onActivityResult; here the screen a plugin opens starts as a task
// of its own, as the plugin holds only the kit's application context.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;

public abstract class InputProvider {

	private final RongContext context;
	private Conversation currentConversation;

	public InputProvider(RongContext context) {
		this.context = context;
	}

	public Conversation getCurrentConversation() {
		return currentConversation;
	}

	public void setCurrentConversation(Conversation conversation) {
		this.currentConversation = conversation;
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** A plugin on the conversation's "more" panel. */
	public abstract static class ExtendProvider extends InputProvider {

		public ExtendProvider(RongContext context) {
			super(context);
		}

		public abstract Drawable obtainPluginDrawable(Context context);

		public abstract CharSequence obtainPluginTitle(Context context);

		public abstract void onPluginClick(View view);
	}
}
