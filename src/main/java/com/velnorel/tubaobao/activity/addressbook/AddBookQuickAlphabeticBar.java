/*
 * Draws a vertical A–Z plus # index on an ImageButton and turns touches into letter picks. onDraw
 * gives each of the 27 letters an equal slot and highlights touchedIndex. dispatchTouchEvent maps
 * the touch y to a slot and reports slot changes to the letter listener and the overlay TextView
 * while touching. On release it reports the final slot to the end listener and clears the
 * highlight.
 */
package com.velnorel.tubaobao.activity.addressbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

/**
 * 通讯录调用Sidebar
 *
 */
public class AddBookQuickAlphabeticBar extends ImageButton {
	
	private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N",  "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private TextView overlayTextView;
	/**
	 * -1 means no highlight; ACTION_UP always restores it.
	 */
	private int touchedIndex = -1;
	private OnTouchingLetterChangedListener touchingLetterListener;
	private OnTouchingEndChangeListener touchingEndListener;
	private Paint paint = new Paint();

	public AddBookQuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddBookQuickAlphabeticBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AddBookQuickAlphabeticBar(Context context) {
		super(context);
	}

	public void setTextView(TextView m_mTextView) {
        overlayTextView = m_mTextView;  
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Integer division: height 540 gives 20 px slots, and any remainder stays blank at the
		// bottom.
		int singleHeight = height / letters.length;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(getResources().getColor(R.color.dark_gray));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(20);
			if (i == touchedIndex) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at the bottom of slot i, e.g. i=0 draws at y=20.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], xPos, yPos, paint);
			// Needed because fake-bold is not set on every pass and would otherwise leak into
			// later letters.
			paint.reset();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldTouchedIndex = touchedIndex;
		final OnTouchingLetterChangedListener touchingListener = touchingLetterListener;
		final OnTouchingEndChangeListener tEndListener = touchingEndListener;
		// y=270 of height 540 gives 13.5, truncated to 13 ('N'). Truncation is toward zero, so a y
		// slightly above the top still yields 0; a y past the bottom yields 27 or more, which the
		// range checks skip.
		final int c = (int) ((y / getHeight()) * letters.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
			if (tEndListener != null) {
				if (c >= 0 && c < letters.length)
					tEndListener.onTouchingEnd(letters[c]);
			}
			setBackgroundDrawable(new ColorDrawable(0x00000000));
			touchedIndex = -1;
			invalidate();
			if (overlayTextView != null)
				overlayTextView.setVisibility(View.INVISIBLE);
			break;
		default:
			setBackgroundResource(R.drawable.sidebar_background_shape);
			// Fires only on a slot change, so moving inside one letter repeats nothing.
			if (oldTouchedIndex != c) {
				if (c >= 0 && c < letters.length) {
					if (touchingListener != null)
						touchingListener.onTouchingLetterChanged(letters[c]);
					if (overlayTextView != null) {
						overlayTextView.setText(letters[c]);
						overlayTextView.setVisibility(View.VISIBLE);
					}
					touchedIndex = c;
					invalidate();
				}
			}
			break;
		}
		// super is never called, so the button's own touch and click handling never runs.
		return true;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.touchingLetterListener = onTouchingLetterChangedListener;
	}

	public void setOnTouchingEndChangeListener(
			OnTouchingEndChangeListener tEndListener) {
		this.touchingEndListener = tEndListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public interface OnTouchingEndChangeListener {
		public void onTouchingEnd(String s);
	}

}
