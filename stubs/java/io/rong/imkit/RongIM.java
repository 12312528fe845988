// Stand-in for the Rong IM kit entry point (io.rong.imkit): not served as a plain jar, and the IM
// service is a host program that is not rebuilt. There is no IM server: connect succeeds for any
// non-empty token, with the user id taken from the token (the text before its first '@', or all of
// it); logout ends the connection. The connection-status listener is kept and told of a status only when
// reportConnectionStatus is called (the IM server's part, e.g. this account signing in elsewhere). Registered message types, templates and input plugins, the user
// info cache and sent messages are kept in memory; a sent message goes no further.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class RongIM {

	private static volatile RongIM instance = new RongIM();

	private final List<Class<? extends MessageContent>> messageTypes = new ArrayList<Class<? extends MessageContent>>();
	private final List<IContainerItemProvider.MessageProvider<?>> messageTemplates = new ArrayList<IContainerItemProvider.MessageProvider<?>>();
	private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> inputProviders = new HashMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>();
	private final Map<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();
	private final List<Message> sentMessages = new ArrayList<Message>();
	private volatile RongIMClient.ConnectionStatusListener.ConnectionStatus status = RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
	private Runnable sentListener;
	private RongIMClient.ConnectionStatusListener connectionStatusListener;
	private String currentUserId;
	private UserInfo currentUserInfo;

	/** Supplies a location to the kit's location message; the stand-in kit asks for none. */
	public interface LocationProvider {

		interface LocationCallback {
		}
	}

	/** Starts the kit afresh: nothing registered, not connected. */
	public static void init(Context context) {
		instance = new RongIM();
	}

	public static RongIM getInstance() {
		return instance;
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		instance.messageTypes.add(type);
	}

	public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
		instance.messageTemplates.add(provider);
	}

	/** Sets the plugins of a conversation type's "more" panel, in their order. */
	public static void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers) {
		instance.inputProviders.put(type, providers);
	}

	public InputProvider.ExtendProvider[] getInputProviders(Conversation.ConversationType type) {
		InputProvider.ExtendProvider[] providers = inputProviders.get(type);
		return providers == null ? new InputProvider.ExtendProvider[0] : providers;
	}

	/** Read by tests: the types and templates the app registered. */
	public List<Class<? extends MessageContent>> getMessageTypes() {
		return messageTypes;
	}

	public List<IContainerItemProvider.MessageProvider<?>> getMessageTemplates() {
		return messageTemplates;
	}

	public static RongIM connect(String token, RongIMClient.ConnectCallback callback) {
		RongIM im = instance;
		if (TextUtils.isEmpty(token)) {
			callback.onTokenIncorrect();
			return im;
		}
		int at = token.indexOf('@');
		im.currentUserId = at > 0 ? token.substring(0, at) : token;
		im.status = RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
		callback.onSuccess(im.currentUserId);
		return im;
	}

	public void logout() {
		currentUserId = null;
		currentUserInfo = null;
		status = RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
	}

	public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
		instance.connectionStatusListener = listener;
	}

	/** What the IM server tells the kit: the connection's new status, handed to the listener. */
	public void reportConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus newStatus) {
		status = newStatus;
		if (connectionStatusListener != null) {
			connectionStatusListener.onChanged(newStatus);
		}
	}

	public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return status;
	}

	public String getCurrentUserId() {
		return currentUserId;
	}

	/** The signed-in user's info, attached to every message sent. */
	public void setCurrentUserInfo(UserInfo userInfo) {
		currentUserInfo = userInfo;
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		synchronized (userInfoCache) {
			userInfoCache.put(userInfo.getUserId(), userInfo);
		}
	}

	/**
	 * Opens the kit's conversation screen by its address, rong://<package>/conversation/<type>. The
	 * screen belongs to the IM kit host, which is not part of this build.
	 */
	public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("conversation").appendPath(type.name().toLowerCase(Locale.US))
				.appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Stores the message, as the kit does before sending, then reports it sent, or failed when not
	 * connected; a failed message stays in the conversation, marked.
	 */
	public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
			String pushData, RongIMClient.SendMessageCallback callback, RongIMClient.ResultCallback<Message> resultCallback) {
		if (currentUserInfo != null) {
			content.setUserInfo(currentUserInfo);
		}
		Message message = Message.obtain(targetId, type, content);
		message.setMessageDirection(Message.MessageDirection.SEND);
		synchronized (sentMessages) {
			sentMessages.add(message);
			message.setMessageId(sentMessages.size());
		}
		resultCallback.onSuccess(message);
		boolean connected = status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
		message.setSentStatus(connected ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
		if (sentListener != null) {
			sentListener.run();
		}
		if (connected) {
			callback.onSuccess(message.getMessageId());
		} else {
			callback.onError(message.getMessageId(), RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
		}
	}

	/** The conversation screen's refresh, run on the sending thread after each message is stored; null for none. */
	public void setSentListener(Runnable listener) {
		sentListener = listener;
	}

	/** Read by tests: the messages sent so far. */
	public List<Message> getSentMessages() {
		synchronized (sentMessages) {
			return new ArrayList<Message>(sentMessages);
		}
	}
}
