/*
 * Wraps an ExpandableListView so that refresh and load-more handling lives in one PullToLoad
 * helper, created in every constructor. The helper gets two Runnables that forward to whatever
 * PullListener is set when they run, so the listener can be set after construction or replaced.
 * The public setters and stop/show methods pass straight through to the helper, and touch events
 * reach the helper before the list.
 */
package com.velnorel.tubaobao.activity.crm.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * 可展开的下拉刷新、上拉加载更多列表（同 XListView，组下可展开子行）：下拉松开回调
 * onExpandableRefresh，点击脚或滚动到底部回调 onExpandableLoadMore。
 */
public class XExpandableListView extends ExpandableListView {

	public interface PullListener {
		void onExpandableRefresh();

		void onExpandableLoadMore();
	}

	private PullListener pullListener;
	private PullToLoad pull;

	public XExpandableListView(Context context) {
		super(context);
		init();
	}

	public XExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The Runnables read pullListener when they run, not when they are created, so an unset
		// listener turns the event into a no-op.
		pull = new PullToLoad(this, new Runnable() {
			@Override
			public void run() {
				if (pullListener != null) {
					pullListener.onExpandableRefresh();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (pullListener != null) {
					pullListener.onExpandableLoadMore();
				}
			}
		});
	}

	public void setXListViewListener(PullListener listener) {
		pullListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pull.setPullRefreshEnable(enable);
	}

	public void setPullLoadEnable(boolean enable) {
		pull.setPullLoadEnable(enable);
	}

	public void setRefreshTime(String time) {
		pull.setRefreshTime(time);
	}

	public void stopRefresh() {
		pull.stopRefresh();
	}

	public void stopLoadMore() {
		pull.stopLoadMore();
	}

	public void showNoMoreData() {
		pull.showNoMoreData();
	}

	public void showLoadMore() {
		// showLoadMore maps onto the helper's resetLoadMore, which is the counterpart of
		// showNoMoreData.
		pull.resetLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When the helper returns true, the event is consumed and the list's own scrolling never
		// sees it; otherwise normal ExpandableListView handling applies.
		return pull.onTouchEvent(ev) || super.onTouchEvent(ev);
	}
}
