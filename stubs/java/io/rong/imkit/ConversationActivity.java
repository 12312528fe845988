// Stand-in for the Rong IM kit's conversation screen (io.rong.imkit): the kit's screens belong to the
// IM host, which is not rebuilt. It opens from the kit's address
// rong://<package>/conversation/<type>?targetId=…&title=… (RongIM.startConversation), lists the
// messages sent into the conversation as their registered templates draw them, a failed one marked,
// and shows one button per registered input plugin: a click goes to that plugin, and the result of
// the screen the plugin opens goes back to it.
package io.rong.imkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * The list is rebuilt in full on each redraw: messages RongIM recorded as sent are kept when their
 * type and target id match this conversation, and every template whose ProviderTag names the
 * message's content class adds a view, with positions counted across all of them. RongIM's sent
 * listener schedules that redraw on the UI thread and is cleared in onDestroy; activity results
 * reach the last plugin clicked.
 */
public class ConversationActivity extends Activity {

	private Conversation conversation;
	private LinearLayout messageList;
	private InputProvider clickedProvider;

	private final Runnable showMessages = new Runnable() {
		@Override
		public void run() {
			messageList.removeAllViews();
			int position = 0;
			for (Message message : RongIM.getInstance().getSentMessages()) {
				if (message.getConversationType() != conversation.getConversationType()
						|| !message.getTargetId().equals(conversation.getTargetId())) {
					continue;
				}
				for (IContainerItemProvider.MessageProvider<?> template : RongIM.getInstance().getMessageTemplates()) {
					if (template.getClass().getAnnotation(ProviderTag.class).messageContent() == message.getContent().getClass()) {
						View view = template.newView(ConversationActivity.this, messageList);
						template.bindView(view, position++, UIMessage.obtain(message));
						messageList.addView(view);
					}
				}
				if (message.getSentStatus() == Message.SentStatus.FAILED) {
					TextView failed = new TextView(ConversationActivity.this);
					failed.setText("发送失败");
					messageList.addView(failed);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		conversation = Conversation.obtain(Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US)),
				uri.getQueryParameter("targetId"), uri.getQueryParameter("title"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(conversation.getConversationTitle());
		root.addView(title);
		ScrollView scroll = new ScrollView(this);
		messageList = new LinearLayout(this);
		messageList.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(messageList);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout plugins = new LinearLayout(this);
		for (final InputProvider.ExtendProvider provider : RongIM.getInstance().getInputProviders(conversation.getConversationType())) {
			Button button = new Button(this);
			button.setText(provider.obtainPluginTitle(this));
			button.setCompoundDrawablesWithIntrinsicBounds(null, provider.obtainPluginDrawable(this), null, null);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					provider.onAttached(ConversationActivity.this);
					provider.setCurrentConversation(conversation);
					clickedProvider = provider;
					provider.onPluginClick(v);
				}
			});
			plugins.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(plugins);
		setContentView(root);

		RongIM.getInstance().setSentListener(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(showMessages);
			}
		});
		showMessages.run();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (clickedProvider != null) {
			clickedProvider.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		RongIM.getInstance().setSentListener(null);
		super.onDestroy();
	}
}
