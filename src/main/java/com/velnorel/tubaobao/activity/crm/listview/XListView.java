/*
 * Has the same structure as the expandable variant but on a plain ListView, forwarding to
 * onRefresh and onLoadMore. Several public methods are aliases. resetLoadMore, showLoadMore,
 * enablePullLoad and enableLoadMore all call the helper's resetLoadMore. disablePullLoad,
 * disableLoadMore and setReachedBottom all call showNoMoreData. Callers can use any name of a pair
 * interchangeably.
 */
package com.velnorel.tubaobao.activity.crm.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新、上拉加载更多的列表（刷新头与脚见 PullToLoad）：下拉松开回调 onRefresh，点击脚或滚动到
 * 底部回调 onLoadMore。
 */
public class XListView extends ListView {

	public interface PullListener {
		void onRefresh();

		void onLoadMore();
	}

	private PullListener pullListener;
	private PullToLoad pull;

	public XListView(Context context) {
		super(context);
		init();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Every constructor must reach init, because each setter and onTouchEvent dereferences
		// pull. The Runnables check for a null listener at run time, since the helper exists
		// before any listener is set.
		pull = new PullToLoad(this, new Runnable() {
			@Override
			public void run() {
				if (pullListener != null) {
					pullListener.onRefresh();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (pullListener != null) {
					pullListener.onLoadMore();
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

	public void resetLoadMore() {
		pull.resetLoadMore();
	}

	public void showLoadMore() {
		pull.resetLoadMore();
	}

	public void enablePullLoad() {
		pull.resetLoadMore();
	}

	public void enableLoadMore() {
		pull.resetLoadMore();
	}

	public void disablePullLoad() {
		pull.showNoMoreData();
	}

	public void disableLoadMore() {
		pull.showNoMoreData();
	}

	public void setReachedBottom() {
		pull.showNoMoreData();
	}

	public void hideFooter() {
		pull.hideFooter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Gives the helper first claim on each touch; list scrolling runs only for events it does
		// not consume.
		return pull.onTouchEvent(ev) || super.onTouchEvent(ev);
	}
}
