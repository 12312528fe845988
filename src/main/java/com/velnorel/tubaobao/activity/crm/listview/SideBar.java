/*
 * Draws 27 labels in equal horizontal bands of the view's height and maps each touch's vertical
 * position back to one of those bands. onTouchEvent keeps touchedIndex, which onDraw reads to tint
 * the pressed label. The overlay and the listener are updated only when the band changes.
 * Releasing or cancelling resets the index, clears the background and hides the overlay.
 */
package com.velnorel.tubaobao.activity.crm.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

/**
 * 列表右侧的 A-Z# 字母条。按住或滑过一个字母时回调 OnLetterChangedListener，
 * 并在 setTextView 给出的提示框中显示该字母，松手后提示框隐藏。
 */
public class SideBar extends View {

	public interface OnLetterChangedListener {
		void onLetterChanged(String letter);
	}

	/**
	 * The array order is the top-to-bottom drawing order and the index space that touches map
	 * into; its length sets the height of each band.
	 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
			"#" };

	private OnLetterChangedListener listener;
	private TextView overlayText;
	/**
	 * -1 means no label is pressed, so onDraw tints none. It also makes the first touch on any
	 * band count as a change.
	 */
	private int touchedIndex = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textView) {
		overlayText = textView;
	}

	public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float singleHeight = (float) getHeight() / LETTERS.length;
		// The text size is 80% of the smaller of band height and view width, so a glyph fits its
		// band. For a 540 px tall view, each band is 20 px and the text is 16 px.
		paint.setTextSize(Math.min(singleHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touchedIndex ? Color.parseColor("#3399ff") : Color.GRAY);
			float x = getWidth() / 2f - paint.measureText(LETTERS[i]) / 2;
			// The baseline sits at 80% of band i: with 20 px bands, label 0 has its baseline at 16
			// px and label 1 at 36 px.
			canvas.drawText(LETTERS[i], x, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scales Y to a band index: y = 130 on a 540 px view gives 130 / 540 * 27 = 6.5, truncated
		// to 6 ("G"). A zero height yields -1 so nothing is selected; indexes past the end are
		// dropped by the range check below.
		int index = getHeight() > 0 ? (int) (event.getY() / getHeight() * LETTERS.length) : -1;
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			touchedIndex = -1;
			setBackgroundColor(Color.TRANSPARENT);
			if (overlayText != null) {
				overlayText.setVisibility(View.INVISIBLE);
			}
		} else {
			setBackgroundResource(R.drawable.sidebar_background_shape);
			// Moving within the same band repeats no callback; only crossing into a new band fires
			// the listener and updates the overlay.
			if (index >= 0 && index < LETTERS.length && index != touchedIndex) {
				touchedIndex = index;
				if (overlayText != null) {
					overlayText.setText(LETTERS[index]);
					overlayText.setVisibility(View.VISIBLE);
				}
				if (listener != null) {
					listener.onLetterChanged(LETTERS[index]);
				}
			}
		}
		invalidate();
		// Returning true consumes ACTION_DOWN, so the later MOVE and UP events for the gesture
		// reach this view.
		return true;
	}
}
