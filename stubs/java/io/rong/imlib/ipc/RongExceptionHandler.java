// Stand-in for the Rong IM library crash handler (io.rong.imlib.ipc): not served as a plain jar.
// The stand-in kit runs no separate IM process, so an uncaught exception is logged and handed to the
// handler that was the default before this one.
package io.rong.imlib.ipc;

import android.content.Context;
import android.util.Log;

public class RongExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	public RongExceptionHandler(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// An app started again in the same VM (as under tests) must not chain handlers without end.
		previous = current instanceof RongExceptionHandler ? ((RongExceptionHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("RongExceptionHandler", "uncaught in " + thread.getName(), ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
