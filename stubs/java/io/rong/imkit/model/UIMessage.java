// Stand-in for the Rong IM kit list item model (io.rong.imkit.model): not served as a plain jar. A
// message as the conversation list shows it.
package io.rong.imkit.model;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class UIMessage {

	private Message message;

	public static UIMessage obtain(Message message) {
		UIMessage uiMessage = new UIMessage();
		uiMessage.message = message;
		return uiMessage;
	}

	public Message.MessageDirection getMessageDirection() {
		return message.getMessageDirection();
	}

	public MessageContent getContent() {
		return message.getContent();
	}
}
