/*
 * Draws a vertical strip of the 27 entries in LETTERS and turns a touch on it into a jump in a
 * list. onTouchEvent maps the touch height to a letter index, and jumpTo shows that letter in the
 * overlay text view and scrolls the list to the row that the alphaIndexer map gives for it. The
 * overlay must be found with init or setActivity, and the list and map supplied through their
 * setters, before touches can move anything; until then a touch only changes the bar's look.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 选人、选部门列表右侧的 A-Z# 字母条。按住或滑过一个字母，列表跳到以该字母开头的第一行，
 * 页面中央的提示框（id select_contacts_tosend_activity_fast_position）显示该字母。
 * 字母到行的下标由列表的适配器经 setAlphaIndexer 给出。
 */
public class QuickAlphabeticBar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
			"#" };

	private TextView overlayText;
	private ListView listView;
	private Map<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	/**
	 * Height used for touch mapping when positive; zero falls back to the view's laid-out height.
	 */
	private int barHeight;
	/**
	 * Index of the highlighted letter, -1 when none; it also keeps a move within one letter from
	 * jumping again.
	 */
	private int touchedIndex = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 取页面上的字母提示框
	public void init(Activity activity) {
		overlayText = (TextView) activity
				.findViewById(R.id.select_contacts_tosend_activity_fast_position);
	}

	public void setActivity(Activity activity) {
		init(activity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	// 字母条高度；布局前为0，此时按实际高度计算
	public void setHight(int height) {
		barHeight = height;
	}

	public void setAlphaIndexer(Map<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	private int getBarHeight() {
		return barHeight > 0 ? barHeight : getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal slot; the baseline sits 20% of a slot above the slot's bottom,
		// and the text size is 80% of the slot or of the width, whichever is smaller.
		float singleHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(singleHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touchedIndex ? Color.parseColor("#3399ff")
					: getResources().getColor(R.color.dark_gray));
			float x = getWidth() / 2f - paint.measureText(LETTERS[i]) / 2;
			canvas.drawText(LETTERS[i], x, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getBarHeight();
		// Example: height 540 and y 110 give 110 / 540 * 27 = 5.5, truncated to 5, the letter F.
		int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			touchedIndex = -1;
			setBackgroundColor(Color.TRANSPARENT);
			if (overlayText != null) {
				overlayText.setVisibility(View.INVISIBLE);
			}
		} else {
			setBackgroundResource(R.drawable.sidebar_background_shape);
			if (index >= 0 && index < LETTERS.length && index != touchedIndex) {
				touchedIndex = index;
				jumpTo(LETTERS[index]);
			}
		}
		invalidate();
		// Returning true claims the gesture, so the view keeps receiving move and up events after
		// the down event.
		return true;
	}

	private void jumpTo(String letter) {
		if (overlayText != null) {
			overlayText.setText(letter);
			overlayText.setVisibility(View.VISIBLE);
		}
		Integer position = alphaIndexer.get(letter);
		if (listView != null && position != null) {
			// The indexer counts data rows only, so the header view count is added to reach the
			// right list row.
			listView.setSelection(position + listView.getHeaderViewsCount());
		}
	}
}
