/*
 * Forwards a click to onDebouncedClick only when one second has passed since the last forwarded
 * click; dropped clicks do not move the timer.
 */
package com.velnorel.tubaobao.utils.click;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击：距上次处理不足一秒的点击被忽略
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

	private static final long MIN_INTERVAL = 1000;

	/**
	 * Starts one interval back so the first click passes even at elapsed time 0; each instance
	 * keeps its own timer.
	 */
	private long lastClickTime = -MIN_INTERVAL;

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime >= MIN_INTERVAL) {
			lastClickTime = now;
			onDebouncedClick(v);
		}
	}

	protected abstract void onDebouncedClick(View v);
}
