// Stand-in for the drag-sort-listview library's DragSortListView (com.mobeta.android.dslv). The
// library is served only as an AAR (asia.ivity.android:drag-sort-listview:1.0) whose code needs its
// own R (styleable attributes) generated from the AAR's resources, which this build doesn't do.
// Kept: the calls the app makes (setDropListener, setRemoveListener, setDragEnabled) and the two
// gestures behind them, with the library's usual row ids: a press on the row's "drag_handle" view
// that is released over another row calls drop(from, to); a tap on its "click_remove" view calls
// remove(position). The listeners reorder the adapter themselves. No floating row is drawn.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean dragEnabled = true;
	private boolean dragging;
	private int downPosition = INVALID_POSITION;
	private final int dragHandleId;
	private final int clickRemoveId;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHandleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
		clickRemoveId = context.getResources().getIdentifier("click_remove", "id", context.getPackageName());
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downPosition = pointToPosition(x, y);
			dragging = dragEnabled && dropListener != null && hits(downPosition, dragHandleId, x, y);
			if (dragging) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				int to = pointToPosition(x, y);
				if (to == INVALID_POSITION) {
					to = y < 0 ? 0 : getCount() - 1;
				}
				dropListener.drop(downPosition, to);
				return true;
			}
			if (removeListener != null && downPosition == pointToPosition(x, y)
					&& hits(downPosition, clickRemoveId, x, y)) {
				removeListener.remove(downPosition);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 触点是否落在该行的某个可见子控件上
	private boolean hits(int position, int viewId, int x, int y) {
		if (position == INVALID_POSITION || viewId == 0) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View target = row == null ? null : row.findViewById(viewId);
		if (target == null || target.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
		offsetDescendantRectToMyCoords(target, rect);
		return rect.contains(x, y);
	}
}
