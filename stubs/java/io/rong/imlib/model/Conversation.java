// Stand-in for the Rong IM conversation model (io.rong.imlib.model): not served as a plain jar. The
// conversation screen (part of the IM kit, not rebuilt) would make one; obtain does it here.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		PRIVATE
	}

	private ConversationType conversationType;
	private String targetId;
	private String conversationTitle;

	public static Conversation obtain(ConversationType type, String targetId, String title) {
		Conversation conversation = new Conversation();
		conversation.conversationType = type;
		conversation.targetId = targetId;
		conversation.conversationTitle = title;
		return conversation;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getConversationTitle() {
		return conversationTitle;
	}
}
