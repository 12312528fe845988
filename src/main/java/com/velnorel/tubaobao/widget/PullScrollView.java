/*
 * Watches touches without consuming them: on down it records the finger's y and whether the view
 * is at the top or bottom, and on up it compares the travel with 60dp to choose refresh or
 * load-more. Every event still reaches ScrollView, so scrolling is unchanged, and onScrollChanged
 * is forwarded to the scroll listener.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 可下拉刷新的ScrollView：在顶部下拉超过一段距离后松手回调onRefresh，在底部上拉后松手回调onLoadMore；
 * 另把滚动位置的变化转给ScrollViewListener
 */
public class PullScrollView extends ScrollView {

	public interface RefreshListener {
		void onLoadMore();

		void onRefresh();
	}

	public interface ScrollViewListener {
		void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
	}

	// 触发刷新所需的拉动距离（dp）
	private static final int PULL_DISTANCE_DP = 60;

	private RefreshListener refreshListener;
	private ScrollViewListener scrollViewListener;
	private float downY;
	private boolean atTopOnDown;
	private boolean atBottomOnDown;

	public PullScrollView(Context context) {
		super(context);
	}

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			atTopOnDown = getScrollY() == 0;
			// With no child, the bottom counts as reached; otherwise the visible window must reach
			// the child's bottom edge.
			atBottomOnDown = getChildCount() == 0 || getScrollY() + getHeight() >= getChildAt(0).getHeight();
			break;
		case MotionEvent.ACTION_UP:
			float distance = ev.getY() - downY;
			// At density 3 the threshold is 180px; a 200px pull down that began at the top calls
			// onRefresh, and a 200px push up that began at the bottom calls onLoadMore.
			float threshold = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (refreshListener != null) {
				if (atTopOnDown && distance > threshold) {
					refreshListener.onRefresh();
				} else if (atBottomOnDown && -distance > threshold) {
					refreshListener.onLoadMore();
				}
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
