/*
 * Adds a pull-down refresh header and a load-more footer to a ListView, and drives both from touch
 * and scroll events. The owning list forwards its MotionEvents to onTouchEvent, which grows the
 * header while the user pulls from the top. On release it either starts refresh or collapses the
 * header. Load-more starts from a footer tap, or when scrolling stops at the last row, and never
 * while a refresh is running. Both the refreshing and loadingMore flags stay set until the caller
 * calls stopRefresh or stopLoadMore.
 */
package com.velnorel.tubaobao.activity.crm.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * XListView 与 XExpandableListView 共用的下拉刷新头与"加载更多"脚。列表顶部加刷新头（故数据行的
 * position 比适配器下标大 1），底部加脚。下拉超过刷新头高度后松开即运行 refresh；点击脚或滚动到
 * 底部运行 loadMore。数据取回后由调用方 stopRefresh/stopLoadMore，并用 showNoMoreData/resetLoadMore
 * 标明是否还有下一页。
 */
class PullToLoad implements AbsListView.OnScrollListener {

	/**
	 * 90 px of finger movement opens the header by 50 px.
	 */
	private static final float PULL_RATIO = 1.8f; // 手指移动距离与刷新头拉开高度之比

	private final ListView list;
	private final Runnable refresh;
	private final Runnable loadMore;
	/**
	 * -1 means no gesture is under way; the next event seeds it.
	 */
	private float lastY = -1;

	private final LinearLayout headerView;
	private final TextView headerHintText;
	private final TextView headerTimeText;
	/**
	 * 60dp in pixels, so 120 at density 2.
	 */
	private final int headerHeight; // 拉开超过此高度松手即刷新
	private boolean pullRefreshEnabled = true;
	private boolean refreshing;

	private final TextView footerText;
	private boolean pullLoadEnabled;
	private boolean loadingMore;
	private boolean noMoreData;

	PullToLoad(ListView list, Runnable refresh, Runnable loadMore) {
		this.list = list;
		this.refresh = refresh;
		this.loadMore = loadMore;
		Context context = list.getContext();
		headerHeight = dp(60);
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.setGravity(Gravity.CENTER);
		headerHintText = newText(context, 14);
		headerTimeText = newText(context, 12);
		headerView.addView(headerHintText);
		headerView.addView(headerTimeText);
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, and it takes list position 0.
		list.addHeaderView(headerView, null, false);

		LinearLayout footerView = new LinearLayout(context);
		footerText = newText(context, 14);
		footerText.setPadding(0, dp(12), 0, dp(12));
		footerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footerView.addView(footerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		list.addFooterView(footerView, null, false);
		// The footer stays hidden until setPullLoadEnable(true).
		updateFooter();
		list.setOnScrollListener(this);
	}

	private TextView newText(Context context, int sp) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.GRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		return text;
	}

	private int dp(int value) {
		// Truncates toward zero, so 12dp at density 1.5 gives 18 px.
		return (int) (value * list.getResources().getDisplayMetrics().density);
	}

	void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
		// Disabling also collapses any open header.
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		// Enabling or disabling resets both paging flags.
		noMoreData = false;
		loadingMore = false;
		updateFooter();
	}

	void setRefreshTime(String time) {
		headerTimeText.setText("上次更新：" + time);
	}

	void stopRefresh() {
		// Collapses only when a refresh was started here, so a stray call does not close a header
		// still being pulled.
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
		}
	}

	void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
			updateFooter();
		}
	}

	// 已无下一页：脚显示"没有更多数据了"，不再加载
	void showNoMoreData() {
		noMoreData = true;
		updateFooter();
	}

	// 还有下一页：脚恢复为"查看更多"
	void resetLoadMore() {
		noMoreData = false;
		updateFooter();
	}

	// 数据不足一页时连脚也不显示
	void hideFooter() {
		// Only hides the footer; the next updateFooter call, from stopLoadMore or resetLoadMore
		// for example, shows it again while load is enabled.
		footerText.setVisibility(View.GONE);
	}

	private void updateFooter() {
		if (!pullLoadEnabled) {
			footerText.setVisibility(View.GONE);
			return;
		}
		footerText.setVisibility(View.VISIBLE);
		if (loadingMore) {
			footerText.setText("正在加载...");
		} else if (noMoreData) {
			footerText.setText("没有更多数据了");
		} else {
			footerText.setText("查看更多");
		}
	}

	private void startLoadMore() {
		// Ignored while disabled, on the last page, already loading, or refreshing.
		if (!pullLoadEnabled || noMoreData || loadingMore || refreshing) {
			return;
		}
		loadingMore = true;
		updateFooter();
		loadMore.run();
	}

	private int getHeaderHeight() {
		return headerView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Negative heights clamp to 0, for example when the finger moves back up past the top.
		headerView.getLayoutParams().height = Math.max(height, 0);
		headerView.requestLayout();
		// The hint compares the requested height with the threshold, so anything over 60dp shows
		// the release hint.
		if (refreshing) {
			headerHintText.setText("正在刷新...");
		} else if (height > headerHeight) {
			headerHintText.setText("松开刷新数据");
		} else {
			headerHintText.setText("下拉刷新");
		}
	}

	/** 拉开刷新头时消费触摸事件并返回 true；否则由列表自己处理。 */
	boolean onTouchEvent(MotionEvent ev) {
		// Seeds lastY when ACTION_DOWN was not delivered here.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulls only while the header is the first visible row; once the header is open,
			// upward moves also shrink it, because a height above 0 qualifies on its own.
			if (pullRefreshEnabled && !refreshing && list.getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
				// Keeps the list pinned to the top while the header grows.
				list.setSelection(0);
				return true;
			}
			break;
		default: // 松手
			// Up, cancel and every other action end the gesture.
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				// Past the threshold the header snaps to exactly its height and stays open until
				// stopRefresh; below it, the header collapses.
				if (getHeaderHeight() > headerHeight) {
					refreshing = true;
					setHeaderHeight(headerHeight);
					refresh.run();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停在最后一行时自动加载下一页
		if (scrollState == SCROLL_STATE_IDLE && list.getLastVisiblePosition() == list.getCount() - 1) {
			// getCount includes the header and footer, so this fires when the footer row is
			// visible at rest.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
