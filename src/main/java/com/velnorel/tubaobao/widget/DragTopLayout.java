package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout of a top panel (first child) over the content (second child). Dragging up
 * folds the top panel away; dragging down opens it again, but only while the content allows it
 * (setIntercept(true): the content is scrolled to its top).
 */
public class DragTopLayout extends LinearLayout {

	private boolean intercept = true;
	private float downY;
	private final int touchSlop;

	public DragTopLayout(Context context) {
		this(context, null);
	}

	public DragTopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && getChildCount() > 0) {
			float dy = event.getY() - downY;
			boolean topShown = getChildAt(0).getVisibility() == View.VISIBLE;
			return (dy < -touchSlop && topShown) || (dy > touchSlop && !topShown && intercept);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE && getChildCount() > 0) {
			float dy = event.getY() - downY;
			if (dy < -touchSlop) {
				getChildAt(0).setVisibility(View.GONE);
			} else if (dy > touchSlop && intercept) {
				getChildAt(0).setVisibility(View.VISIBLE);
			}
		}
		return true;
	}
}
