// Stand-in for the Rong IM kit input plugins (io.rong.imkit.widget.provider): not served as a plain
// jar. The conversation screen (the stand-in io.rong.imkit.ConversationActivity) attaches itself and
// the current conversation before a plugin's click, opens the plugin's screens for a result and
// passes that result back through onActivityResult.
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;

public abstract class InputProvider {

	private Conversation currentConversation;
	private Activity conversationActivity;

	public InputProvider(RongContext context) {
	}

	public Conversation getCurrentConversation() {
		return currentConversation;
	}

	public void setCurrentConversation(Conversation conversation) {
		this.currentConversation = conversation;
	}

	/** Called by the conversation screen before it hands a click to this plugin. */
	public void onAttached(Activity activity) {
		this.conversationActivity = activity;
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		conversationActivity.startActivityForResult(intent, requestCode);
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
