/*
 * Shows one day's calendar events. Each row has the title, the type label and an icon that shows
 * checked when finished is "1". The list is the caller's own and is swapped by notifyDataChanged;
 * a null list shows no rows. After binding, each row goes to the optional OnGetViewListener, where
 * the page attaches its click handling.
 */
package com.velnorel.tubaobao.adapter.crm.fresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.adapter.OnGetViewListener;
import com.velnorel.tubaobao.model.CalendarEventModel;

import java.util.List;

/**
 * 某一天的事件列表：主题、类型和完成勾选框；点击处理由OnGetViewListener设置
 */
public class CalendarEventAdapter extends BaseAdapter {

	private Context context;
	private List<CalendarEventModel> events;
	private OnGetViewListener onGetViewListener;

	public CalendarEventAdapter(Context context, List<CalendarEventModel> events) {
		this.context = context;
		this.events = events;
	}

	public void setOnGetViewListener(OnGetViewListener onGetViewListener) {
		this.onGetViewListener = onGetViewListener;
	}

	public void notifyDataChanged(List<CalendarEventModel> events) {
		// Keeps the given list itself; a null value empties the view through getCount.
		this.events = events;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getItem and getView are not reached for it.
		return events == null ? 0 : events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_event_day_view_info_list_item, parent, false);
		}
		CalendarEventModel event = events.get(position);
		TextView content = (TextView) convertView.findViewById(R.id.calendar_event_day_view_info_list_content);
		TextView type = (TextView) convertView.findViewById(R.id.calendar_event_day_view_info_list_type);
		ImageView upcoming = (ImageView) convertView.findViewById(R.id.calendar_event_day_view_info_list_upcoming);
		content.setText(event.getTitle());
		type.setText(event.getSystemTypeLabel());
		// Only the exact string "1" counts as finished. Calling equals on the literal means a null
		// value shows the unchecked icon instead of throwing.
		upcoming.setImageResource("1".equals(event.getFinished()) ? R.drawable.checkbox_selected : R.drawable.checkbox_unselect);
		// Runs last so the page's handlers see a fully bound row.
		if (onGetViewListener != null) {
			onGetViewListener.onGetView(position, convertView, parent, event);
		}
		return convertView;
	}
}
