// Stand-in for the Rong IM message model (io.rong.imlib.model): not served as a plain jar. A content
// addressed to a conversation, with its direction and the object name from the content's MessageTag.
package io.rong.imlib.model;

import io.rong.imlib.MessageTag;

public class Message {

	public enum MessageDirection {
		SEND, RECEIVE
	}

	/**
	 * Only SENT and FAILED exist here, while the library's SentStatus also has states such as
	 * SENDING and RECEIVED, so no message is ever shown as still sending.
	 */
	public enum SentStatus {
		SENT, FAILED
	}

	private Conversation.ConversationType conversationType;
	private String targetId;
	private int messageId;
	private MessageDirection messageDirection;
	private SentStatus sentStatus;
	private String objectName;
	private MessageContent content;

	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		Message message = new Message();
		message.targetId = targetId;
		message.conversationType = type;
		message.content = content;
		MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
		message.objectName = tag == null ? null : tag.value();
		return message;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public MessageDirection getMessageDirection() {
		return messageDirection;
	}

	public void setMessageDirection(MessageDirection messageDirection) {
		this.messageDirection = messageDirection;
	}

	public SentStatus getSentStatus() {
		return sentStatus;
	}

	public void setSentStatus(SentStatus sentStatus) {
		this.sentStatus = sentStatus;
	}

	public String getObjectName() {
		return objectName;
	}

	public MessageContent getContent() {
		return content;
	}
}
