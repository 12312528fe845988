/*
 * Draws a one-row, seven-column week strip for the week around the selected date and lets a tap
 * pick a day. Each onDraw recomputes cell sizes from the view's size and fetches the week's dates
 * from WeekUtils. It then fills the year/month/day grids and, per cell, paints the selection
 * background, an optional dot and the day number. Taps are resolved against those grids, so a draw
 * must have happened before a tap can be handled. Taps, onLeftClick/onRightClick and
 * setTodayToView all change the selection through setSelectYearMonth and then invalidate. The
 * attached TextViews are refreshed during the next draw.
 */
package com.velnorel.tubaobao.model.crm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velnorel.tubaobao.utils.WeekUtils;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 自定义周日历
 */
public class WeekDateView extends View {

	// View 行数
	private static final int NUM_ROWS = 1;
	// 天 列数
	private static final int NUM_COLUMNS = 7;
	// 天的颜色,大小
	private int mDayColor = Color.parseColor("#000000");
	private int mSelectDayColor = Color.parseColor("#ffffff");
	private int mSelectBGColor = Color.parseColor("#1FC2F3");
	private int mCurrentColor = Color.parseColor("#ff0000");
	private int mDaySize = 18;
	// 圆点半径，颜色
	private int mCircleRadius = 6;
	private int mCircleColor = Color.parseColor("#ff0000");

	// 每一行的高，列宽度
	private int mRowSize;
	private int mColumnSize;

	private Paint mPaint;

	private int mSelYear;
	private int mSelMonth;
	private int mSelDay;

	/**
	 * Today's date is captured once in the constructor and does not advance while the view lives.
	 */
	private int mCurrYear;
	private int mCurrMonth;
	private int mCurrDay;

	/**
	 * Filled in every onDraw with each cell's year, 0-based month and day; doClickAction reads
	 * them to turn a tapped cell back into a date.
	 */
	private int[][] yearsString;
	private int[][] monthsString;
	private int[][] daysString;

	private TextView tv_date, tv_week;
	private List<Map<String, String>> weekDateList;
	private int downX = 0, downY = 0;
	private List<String> daysHasThingList;
	private int weekRow;
	private WeekDateClick dateClick;

	private DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();

	public WeekDateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Calendar calendar = Calendar.getInstance();

		mPaint = new Paint();

		mCurrYear = calendar.get(Calendar.YEAR);
		mCurrMonth = calendar.get(Calendar.MONTH);
		mCurrDay = calendar.get(Calendar.DAY_OF_MONTH);

		// The view starts with today selected.
		setSelectYearMonth(mCurrYear, mCurrMonth, mCurrDay);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 画图
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes come from the current width and height on every draw, so a resize is picked up
		// without overriding onSizeChanged.
		initSize();
		yearsString = (int[][]) Array.newInstance(int.class, new int[] {
				NUM_ROWS, NUM_COLUMNS });
		monthsString = (int[][]) Array.newInstance(int.class, new int[] {
				NUM_ROWS, NUM_COLUMNS });
		daysString = (int[][]) Array.newInstance(int.class, new int[] {
				NUM_ROWS, NUM_COLUMNS });

		// Scaling by scaledDensity treats mDaySize as sp: 18 at scaledDensity 2 gives 36 px text.
		mPaint.setTextSize(mDaySize * mDisplayMetrics.scaledDensity);
		int day = 0;
		weekDateList = WeekUtils.getWeekDateList(mSelYear, mSelMonth, mSelDay);
		Log.d("DateView", "DateView:" + mSelMonth + "月1号周1");

		// 开始画了
		for (int i = 0; i < NUM_COLUMNS; i++) {

			// Expects at least seven entries, each a map with "year", "month", "day" and
			// "weekOfYear" strings.
			String sDay = weekDateList.get(i).get("day");
			day = i + 1;

			// With NUM_ROWS at 1, row is always 0 and column equals i.
			int column = (day - 1) % NUM_COLUMNS;
			int row = (day - 1) / NUM_COLUMNS;

			yearsString[row][column] = Integer.parseInt(weekDateList.get(i)
					.get("year"));
			monthsString[row][column] = Integer.parseInt(weekDateList.get(i)
					.get("month"));
			daysString[row][column] = Integer.parseInt(weekDateList.get(i).get(
					"day"));
			// Centres the text horizontally, e.g. column 3, cell width 100 and text width 20 give
			// 300 + 40 = 340.
			int stringX = (int) (column * mColumnSize
					+ (mColumnSize - mPaint.measureText(sDay)) / 2f);
			// ascent is negative, so subtracting half of ascent plus descent moves the baseline
			// down until the glyphs sit centred on the row's middle.
			int stringY = (int) (row * mRowSize + mRowSize / 2
					- (mPaint.ascent() + mPaint.descent()) / 2f);

			// The background is painted before the dot and the number so both appear on top of it.
			if (sDay.equals(mSelDay + "")) {
				int left = column * mColumnSize;
				int top = row * mRowSize;
				int right = left + mColumnSize;
				int bottom = top + mRowSize;
				mPaint.setColor(mSelectBGColor);
				canvas.drawRect(left, top, right, bottom, mPaint);
				weekRow = row + 1;
			}
			String year = weekDateList.get(i).get("year");
			// 日历月份 和格式化用的月份是刚好相差 1,所以加1.
			int month = Integer.parseInt(weekDateList.get(i).get("month")) + 1;
			int dayStr = Integer.parseInt(weekDateList.get(i).get("day"));

			// Zero-pads month and day to yyyy-MM-dd, e.g. month field 2 and day 5 become the
			// suffix "-03-05".
			if (month < 10) {
				if (dayStr < 10) {
					drawCircle(row, column, year + "-0" + month + "-0" + dayStr, canvas);
				} else {
					drawCircle(row, column, year + "-0" + month + "-" + dayStr, canvas);
				}
			} else {
				if (dayStr < 10) {
					drawCircle(row, column, year + "-" + month + "-0" + dayStr, canvas);
				} else {
					drawCircle(row, column, year + "-" + month + "-" + dayStr, canvas);
				}
			}

			// The colour must be set again here because drawCircle may have left the paint in the
			// dot colour. The selected day wins over today, and today wins over the normal colour.
			if (sDay.equals(mSelDay + "")) {
				mPaint.setColor(mSelectDayColor);
			} else if (daysString[row][column] == mCurrDay && yearsString[row][column] == mCurrYear
					&& monthsString[row][column] == mCurrMonth) {
				mPaint.setColor(mCurrentColor);
			} else {
				mPaint.setColor(mDayColor);
			}
			canvas.drawText(sDay, stringX, stringY, mPaint);

			// Both TextViews are rewritten on each of the seven passes, so tv_week ends up showing
			// the last entry's weekOfYear.
			if (tv_date != null) {
				tv_date.setText(mSelYear + "年" + (mSelMonth + 1) + "月" + mSelDay
						+ "日");
			}

			if (tv_week != null) {
				tv_week.setText("第" + weekDateList.get(i).get("weekOfYear")
						+ "周");
			}

		}
	}

	private void drawCircle(int row, int column, String currDate, Canvas canvas) {
		if (daysHasThingList != null && daysHasThingList.size() > 0) {
			if (daysHasThingList.contains(currDate)) {
				mPaint.setColor(mCircleColor);
				// Places the dot at 80% of the cell width and 20% of its height; a 100×120 cell in
				// column 2 puts it at (280, 24).
				canvas.drawCircle((float) (column * mColumnSize + mColumnSize * 0.8),
						(float) (row * mRowSize + mRowSize * 0.2), mCircleRadius, mPaint);
			}
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			int upX = (int) event.getX();
			int upY = (int) event.getY();
			// Counts as a tap only if the finger moved less than 10 px on each axis; longer moves
			// are ignored. Returning true for every event keeps the view receiving the gesture, so
			// ACTION_UP arrives.
			if (Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
				performClick();
				// The midpoint of the down and up positions picks the cell.
				doClickAction((upX + downX) / 2, (upY + downY) / 2);
			}

			break;

		default:
			break;
		}
		return true;
	}

	private void initSize() {
		mColumnSize = (getWidth()) / NUM_COLUMNS;
		mRowSize = getHeight() / NUM_ROWS;
	}

	private void setSelectYearMonth(int year, int month, int day) {
		mSelYear = year;
		mSelMonth = month;
		mSelDay = day;
	}

	private void doClickAction(int x, int y) {
		// 宽度不能被列数整除时，右侧余下的像素归入最后一列
		int clickRow = Math.max(0, Math.min(y / mRowSize, NUM_ROWS - 1));
		// Example: width 703 gives columns of 100 px, so x = 702 yields 7, which is clamped to
		// column 6.
		int clickColumn = Math.max(0, Math.min(x / mColumnSize, NUM_COLUMNS - 1));
		// invalidate only schedules the redraw, so when the callback runs the getters already
		// return the new date but the strip has not been repainted yet.
		setSelectYearMonth(yearsString[clickRow][clickColumn],
				monthsString[clickRow][clickColumn],
				daysString[clickRow][clickColumn]);
		invalidate();

		if (dateClick != null) {
			dateClick.onClickOnWeekDate();
		}

	}

	public void onLeftClick() {
		// The flag is false for left and true for right. The returned map's month is stored as-is,
		// in the same form as mSelMonth.
		Map<String, Integer> map = WeekUtils.getShiftedWeekDate(mSelYear, mSelMonth, mSelDay,
				false);
		setSelectYearMonth(map.get("year"), map.get("month"), map.get("day"));
		invalidate();
	}

	public void onRightClick() {
		Map<String, Integer> map = WeekUtils.getShiftedWeekDate(mSelYear, mSelMonth, mSelDay,
				true);
		setSelectYearMonth(map.get("year"), map.get("month"), map.get("day"));
		invalidate();
	}

	// ------------getter setter方法--------------
	public int getmSelYear() {
		return mSelYear;
	}

	public int getmSelMonth() {
		return mSelMonth;
	}

	public int getmSelDay() {
		return mSelDay;
	}

	/**
	 * Unlike setTextView and setDaysHasThingList, the colour, size and dot setters do not call
	 * invalidate; their values show on the next redraw.
	 */
	public void setmDayColor(int mDayColor) {
		this.mDayColor = mDayColor;
	}

	public void setmSelectDayColor(int mSelectDayColor) {
		this.mSelectDayColor = mSelectDayColor;
	}

	public void setmSelectBGColor(int mSelectBGColor) {
		this.mSelectBGColor = mSelectBGColor;
	}

	public void setmCurrentColor(int mCurrentColor) {
		this.mCurrentColor = mCurrentColor;
	}

	public void setmDaySize(int mDaySize) {
		this.mDaySize = mDaySize;
	}

	/**
	 * 设置日期和周的显示文字的TextView对象
	 * 
	 * @param tv_date
	 *            日期
	 * @param tv_week
	 *            第几周
	 */
	public void setTextView(TextView tv_date, TextView tv_week) {
		this.tv_date = tv_date;
		this.tv_week = tv_week;
		invalidate();
	}

	/**
	 * 往 weekDateView中设置圆点提醒的日期，日期格式为 yyyy-MM-dd，
	 * 列表中包含的日期会展示小圆点
	 **/
	public void setDaysHasThingList(List<String> daysHasThingList) {
		this.daysHasThingList = daysHasThingList;
		invalidate();
	}

	public void setmCircleRadius(int mCircleRadius) {
		this.mCircleRadius = mCircleRadius;
	}

	public void setmCircleColor(int mCircleColor) {
		this.mCircleColor = mCircleColor;
	}

	/**
	 * 设置点击日期后对应的处理类
	 * 
	 * @param MyWeekDateClick
	 *            点击日期后的回调
	 */
	public void setWeekDateClick(WeekDateClick MyWeekDateClick) {
		this.dateClick = MyWeekDateClick;
	}

	/**
	 * 定义一个接口，该接口由使用WeekDateView的类实现，具体定义了点击日期后自定义的方法
	 */
	public interface WeekDateClick {
		public void onClickOnWeekDate();

	}

	/**
	 * 将当前时间展示在WeekDateView中
	 * */
	public void setTodayToView() {
		// Returns to the date captured at construction, not the date at the time of the call.
		setSelectYearMonth(mCurrYear, mCurrMonth, mCurrDay);
		invalidate();
	}
}
