package com.velnorel.tubaobao.activity.crm.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ExpandableListView;
import android.widget.TextView;

/**
 * 可展开的下拉刷新、上拉加载更多列表（同 XListView，组下可展开子行）。下拉超过刷新头高度后松开
 * 即回调 onExpandableRefresh；点击脚或滚动到底部回调 onExpandableLoadMore。数据取回后由调用方
 * stopRefresh/stopLoadMore，并用 showNoMoreData/showLoadMore 标明是否还有下一页。
 */
public class XExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface PullListener {
		void onExpandableRefresh();

		void onExpandableLoadMore();
	}

	private static final float PULL_RATIO = 1.8f; // 手指移动距离与刷新头拉开高度之比

	private PullListener pullListener;
	private float lastY = -1;

	private LinearLayout headerView;
	private TextView headerHintText;
	private TextView headerTimeText;
	private int headerHeight; // 拉开超过此高度松手即刷新
	private boolean pullRefreshEnabled = true;
	private boolean refreshing;

	private TextView footerText;
	private boolean pullLoadEnabled;
	private boolean loadingMore;
	private boolean noMoreData;

	public XExpandableListView(Context context) {
		super(context);
		init(context);
	}

	public XExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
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
		addHeaderView(headerView, null, false);

		LinearLayout footerView = new LinearLayout(context);
		footerText = newText(context, 14);
		footerText.setPadding(0, dp(12), 0, dp(12));
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footerView.addView(footerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footerView, null, false);
		updateFooter();
		super.setOnScrollListener(this);
	}

	private TextView newText(Context context, int sp) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.GRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		return text;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	public void setXListViewListener(PullListener listener) {
		pullListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		noMoreData = false;
		loadingMore = false;
		updateFooter();
	}

	public void setRefreshTime(String time) {
		headerTimeText.setText("上次更新：" + time);
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
			updateFooter();
		}
	}

	// 已无下一页：脚显示"没有更多数据了"，不再加载
	public void showNoMoreData() {
		noMoreData = true;
		updateFooter();
	}

	// 还有下一页：脚恢复为"查看更多"
	public void showLoadMore() {
		noMoreData = false;
		updateFooter();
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
		if (!pullLoadEnabled || noMoreData || loadingMore || refreshing) {
			return;
		}
		loadingMore = true;
		updateFooter();
		if (pullListener != null) {
			pullListener.onExpandableLoadMore();
		}
	}

	private int getHeaderHeight() {
		return headerView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		headerView.getLayoutParams().height = Math.max(height, 0);
		headerView.requestLayout();
		if (refreshing) {
			headerHintText.setText("正在刷新...");
		} else if (height > headerHeight) {
			headerHintText.setText("松开刷新数据");
		} else {
			headerHintText.setText("下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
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
			if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
				setSelection(0);
				return true;
			}
			break;
		default: // 松手
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				if (getHeaderHeight() > headerHeight) {
					refreshing = true;
					setHeaderHeight(headerHeight);
					if (pullListener != null) {
						pullListener.onExpandableRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停在最后一行时自动加载下一页
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
