/*
 * Sets up a ViewFlipper that slides each child up and out while the next slides in from below,
 * every 3000 ms. addMarqueeView adds children at full width with the current margin and starts
 * flipping once there are at least two.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * 纵向滚动的跑马灯：依次轮播加入的各个视图（只有一个时静止显示），视图之间留有上下边距
 */
public class MarqueeView extends ViewFlipper {

	private int viewMarginPx = 0;

	public MarqueeView(Context context) {
		super(context);
		init();
	}

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setFlipInterval(3000);
		setInAnimation(verticalSlide(1f, 0f));
		setOutAnimation(verticalSlide(0f, -1f));
	}

	/**
	 * Offsets are fractions of the view's own height: 1 is one height below, and -1 is one height
	 * above.
	 */
	private Animation verticalSlide(float fromY, float toY) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
		return anim;
	}

	/**
	 * 视图的上下边距（dp）
	 */
	public void setViewMargin(int marginDp) {
		// Only children added after this call get the new margin; 8dp at density 2 gives 16px.
		viewMarginPx = (int) (marginDp * getResources().getDisplayMetrics().density);
	}

	public void addMarqueeView(View view) {
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = viewMarginPx;
		params.bottomMargin = viewMarginPx;
		addView(view, params);
		if (getChildCount() > 1 && !isFlipping()) {
			startFlipping();
		}
	}
}
