// Stand-in for the EventBus 2.x library under com.ypy.eventbus: not served. org.greenrobot:eventbus
// 3.x is, but it delivers only to methods marked @Subscribe, while the app's subscribers follow the
// 2.x convention: a public method onEventMainThread(EventType), called on the main thread.
package com.ypy.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {

	private static EventBus defaultInstance;

	private final List<Object> subscribers = new ArrayList<Object>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized EventBus getDefault() {
		if (defaultInstance == null) {
			defaultInstance = new EventBus();
		}
		return defaultInstance;
	}

	public synchronized void register(Object subscriber) {
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
		}
	}

	public synchronized void unregister(Object subscriber) {
		subscribers.remove(subscriber);
	}

	/**
	 * Calls onEventMainThread(event) on every registered subscriber that has one taking the
	 * event's type: at once on the main thread, else posted to it.
	 */
	public void post(final Object event) {
		List<Object> targets;
		synchronized (this) {
			targets = new ArrayList<Object>(subscribers);
		}
		for (final Object subscriber : targets) {
			for (final Method method : subscriber.getClass().getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (!"onEventMainThread".equals(method.getName()) || params.length != 1
						|| !params[0].isInstance(event)) {
					continue;
				}
				if (Looper.myLooper() == Looper.getMainLooper()) {
					invoke(method, subscriber, event);
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							invoke(method, subscriber, event);
						}
					});
				}
			}
		}
	}

	private void invoke(Method method, Object subscriber, Object event) {
		synchronized (this) {
			if (!subscribers.contains(subscriber)) {
				return;
			}
		}
		try {
			method.invoke(subscriber, event);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// as the library does by default: a subscriber's exception is logged, not thrown
			Log.e("EventBus", "Could not dispatch event " + event.getClass() + " to " + subscriber.getClass(), e.getCause());
		}
	}
}
