// Stand-in for the Rong IM library client types (io.rong.imlib): not served as a plain jar. Only the
// callback and status types the app uses; the stand-in RongIM holds the connection.
package io.rong.imlib;

public class RongIMClient {

	public enum ErrorCode {
		/** The message could not go out: there is no connection. */
		RC_NET_UNAVAILABLE
	}

	/** Told of each change of the connection, e.g. this account signing in on another device. */
	public interface ConnectionStatusListener {

		enum ConnectionStatus {
			CONNECTED, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT
		}

		void onChanged(ConnectionStatus status);
	}

	public abstract static class ResultCallback<T> {

		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	public abstract static class ConnectCallback extends ResultCallback<String> {

		public abstract void onTokenIncorrect();
	}

	public abstract static class SendMessageCallback {

		public abstract void onSuccess(Integer messageId);

		public abstract void onError(Integer messageId, ErrorCode errorCode);
	}
}
