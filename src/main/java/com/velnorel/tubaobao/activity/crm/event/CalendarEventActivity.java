/*
 * Shows a week strip and the selected day's events for the current user, fetched from the
 * event/calendar endpoint. Every week change (left, right or today) goes through loadWeek.
 * loadWeek fetches the whole week to mark the days that have events and then chains into loadDay.
 * Tapping a day in the strip calls loadDay alone. Both fetches share loadEvents and the user
 * filter built once in onCreate, and the selected date is always read back from the week view
 * rather than stored here.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.adapter.OnGetViewListener;
import com.velnorel.tubaobao.adapter.crm.fresh.CalendarEventAdapter;
import com.velnorel.tubaobao.model.CalendarEventModel;
import com.velnorel.tubaobao.model.crm.WeekDateView;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.WeekUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的日程：一周的日期（有事件的日子带点），所选一天的全部事件；可翻周、回到今天。
 * 点事件打开事件详情（EventViewGraphActivity）
 */
public class CalendarEventActivity extends BaseActivity implements OnGetViewListener {

	private WeekDateView weekDateView;
	private ListView listView;
	private CalendarEventAdapter adapter;
	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_event_week_view_layout);
		weekDateView = (WeekDateView) findViewById(R.id.calendar_event_week_view_weekDateView);
		listView = (ListView) findViewById(R.id.calendar_event_week_view_listview);
		weekDateView.setTextView((TextView) findViewById(R.id.calendar_event_week_view_date_text),
				(TextView) findViewById(R.id.calendar_event_week_view_week_text));
		// Starts empty; loadDay later replaces the rows through notifyDataChanged.
		adapter = new CalendarEventAdapter(this, new ArrayList<CalendarEventModel>());
		adapter.setOnGetViewListener(this);
		listView.setAdapter(adapter);
		// Built once, this keeps only events owned by the current user and excludes system type
		// codes 3, 5 and 6; it is sent unchanged with every calendar request.
		filter = String.format("(systemTypeCode {not in (3,5,6)}) and (owningUser='%s') ", WiseApplication.getCurrentUserId());

		// Picking a day only refreshes the list; the week's marked days are kept.
		weekDateView.setWeekDateClick(new WeekDateView.WeekDateClick() {
			@Override
			public void onClickOnWeekDate() {
				loadDay();
			}
		});
		findViewById(R.id.calendar_event_week_view_iv_left).setOnClickListener(this);
		findViewById(R.id.calendar_event_week_view_iv_right).setOnClickListener(this);
		findViewById(R.id.calendar_event_week_view_tv_today).setOnClickListener(this);
		// Initial load for the week the view starts on.
		loadWeek();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.calendar_event_week_view_iv_left) {
			// Each button first moves the view's selection and then reloads, since loadWeek reads
			// the date back from the view.
			weekDateView.onLeftClick();
			loadWeek();
		} else if (id == R.id.calendar_event_week_view_iv_right) {
			weekDateView.onRightClick();
			loadWeek();
		} else if (id == R.id.calendar_event_week_view_tv_today) {
			weekDateView.setTodayToView();
			loadWeek();
		}
	}

	// 所选日期，yyyy-MM-dd
	private String selectedDate() {
		// The view's month is zero-based, hence the +1; single digits are zero-padded, so month
		// index 2 and day 7 end in -03-07.
		int month = weekDateView.getmSelMonth() + 1;
		int day = weekDateView.getmSelDay();
		return weekDateView.getmSelYear() + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
	}

	// 所选一周中有事件的日子，再加载所选一天
	private void loadWeek() {
		// Only the first two entries of the range are used, as the begin and end of the request.
		List<String> range = WeekUtils.getWeekRange(selectedDate());
		loadEvents(range.get(0), range.get(1), new EventsCallback() {
			@Override
			public void onEvents(List<CalendarEventModel> events) {
				List<String> days = new ArrayList<String>();
				for (CalendarEventModel event : events) {
					// Takes the yyyy-MM-dd prefix of each start; several events on one day add the
					// same day more than once.
					days.add(event.getStart().substring(0, 10));
				}
				weekDateView.setDaysHasThingList(days);
				// The day list loads only after the week request succeeds; on an error response
				// neither the marks nor the list change.
				loadDay();
			}
		});
	}

	private void loadDay() {
		// Captured so the reply can be matched to the day it was asked for.
		final String date = selectedDate();
		loadEvents(date, date, new EventsCallback() {
			@Override
			public void onEvents(List<CalendarEventModel> events) {
				// Drops replies for a day the user has already left, so a slow response cannot
				// overwrite a newer day's list.
				if (!date.equals(selectedDate())) {
					return;
				}
				adapter.notifyDataChanged(events);
			}
		});
	}

	/**
	 * Receives the parsed events only on a response without an error payload.
	 */
	private interface EventsCallback {
		void onEvents(List<CalendarEventModel> events);
	}

	private void loadEvents(String begin, String end, final EventsCallback callback) {
		RequestParams params = new RequestParams();
		params.put("start", begin);
		// Appending the last second of the day makes the end date inclusive; a single-day query
		// passes the same date for both ends.
		params.put("end", end + " 23:59:59");
		params.put("filter", filter);
		HttpUtils.post("event/calendar", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// On an error payload the callback is skipped, so the list keeps its previous
				// rows.
				if (JsonUtil.hasError(response)) {
					Toast.makeText(CalendarEventActivity.this, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
					return;
				}
				List<CalendarEventModel> events = JsonUtil.fromJson(response, new TypeToken<List<CalendarEventModel>>() {
				});
				callback.onEvents(events);
			}
		});
	}

	@Override
	public void onGetView(int position, View view, ViewGroup viewGroup, final CalendarEventModel eventModel) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarEventActivity.this, EventViewGraphActivity.class);
				intent.putExtra("activityId", eventModel.getId());
				// systemTypeCode must hold a decimal integer, otherwise parseInt throws.
				intent.putExtra("systemType", Integer.parseInt(eventModel.getSystemTypeCode()));
				intent.putExtra("eventMsgParam", "eventCheckParam");
				startActivity(intent);
			}
		});
	}
}
