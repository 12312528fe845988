/*
 * Shows a paged, pull-to-refresh list of activity records fetched from the mobileApp/queryListView
 * endpoint, filtered by the criteria the base widget supplies. createView inflates the layout,
 * wires the XListView listener and starts loadFirstPage, which builds the adapter and a row binder
 * that fills the type label, date, time, content and avatar, and makes the row open
 * EventViewGraphActivity on click. onRefresh and onLoadMore run refreshData and loadMoreData two
 * seconds later, and both fall back to loadFirstPage while no adapter exists. The three loads
 * share firstResult and events, and finishLoading resets the list's header and footer after a
 * response.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.adapter.SortLetterDrawer;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.HomeEventNumber;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.AtAndFaceTextView;
import com.velnorel.tubaobao.widget.BaseListWidget;
import com.velnorel.tubaobao.widget.RoundedImageView;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccountEventListFragment extends BaseListWidget {

	/**
	 * The adapter, entity, views, offset and loaded events belong to each instance.
	 */
	private DynamicListViewAdapter adapter;

	/**
	 * 视图数据的容器对象
	 */
	private DynamicListViewJsonEntity entity;

	/**
	 * 根视图
	 */
	private View rootView;

	/**
	 * 动态列表ListView
	 */
	private XListView listView;

	/**
	 * 实体名称
	 */
	private static String entityName = "Activity";

	/**
	 * 每批搜索的起始结果索引
	 */
	private int firstResult = 0;

	/**
	 * 每批搜索的结果数量
	 */
	private static int pageSize = 500;
	/**
	 * 已加载的事件数据
	 */
	private List<Map<String, String>> events;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that initialises
	 * this class; being static, it is shared by every instance.
	 */
	private static Handler handler = new Handler();


	/**
	 * 构造方法
	 */
	public AccountEventListFragment() {
	}

	/**
	 * 构造方法
	 *
	 * @param context
	 * @param entityName
	 * @param title
	 */
	public AccountEventListFragment(Context context, String entityName,
			String title) {
		// The requests below send the static entityName field, "Activity", not this parameter,
		// which only goes to BaseListWidget.
		super(context, entityName, title);
	}

	/*
	 * 下拉时刷新数据
	 */
	@Override
	public void onRefresh() {
		// refreshData runs two seconds after the pull, and the header stays in its refreshing
		// state until a response or the fallback path calls finishLoading.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// loadMoreData runs two seconds after the footer is reached, and the footer stays busy
		// until finishLoading is called.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreData();
			}
		}, 2000);

	}

	@Override
	public View createView() {
		// Inflated without a parent, so the RelativeLayout itself is returned and can later take
		// the no-data tips view as a child.
		rootView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.account_contact_event_list, null);

		listView = (XListView) rootView
				.findViewById(R.id.account_contact_content_lv);
		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		// The first request starts as soon as the view is built; adapter stays null until it
		// succeeds, which is why refreshData and loadMoreData test for null.
		loadFirstPage();
		return rootView;
	}

	private void loadFirstPage() {
		RequestParams params = new RequestParams();
		// Resets the offset so a reload through the fallback path starts again at the first row.
		firstResult = 0;
		params.put("firstResult", firstResult);
		params.put("maxResults", pageSize);
		params.put("entityName", entityName);
		params.put("fieldNames",
				"content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@finished@@@likeCount@@@commentCount@@@principalId");
		params.put("criteria", getCriteria());
		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						// On an error reply only a toast is shown; adapter stays null, so the next
						// pull or load-more goes through loadFirstPage again.
						if (JsonUtil.hasError(response)) {
							Toast.makeText(getContext(),
									R.string.request_data_wrong,
									Toast.LENGTH_SHORT).show();
						} else {
							entity = JsonUtil.parseListViewEntity(response);
							// Called for each row with that row's map; systemTypeCode is parsed as
							// an int, so a missing or non-numeric value throws
							// NumberFormatException.
							ItemViewBinder itemViewBinder = new ItemViewBinder() {
								@Override
								public void bindView(int position, View view,
										ViewGroup parent,
										final Map<String, String> itemData) {
									Button eventType = (Button) view.findViewById(R.id.account_contact_list_event_SystemTypeCode);
									TextView eventTime = (TextView) view.findViewById(R.id.account_contact_list_event_time);
									TextView eventDate = (TextView) view.findViewById(R.id.account_contact_list_event_date);
									AtAndFaceTextView content = (AtAndFaceTextView) view
											.findViewById(R.id.account_contact_list_event_tvContent);
									content.setContent(itemData.get("content"), itemData.get("sharingAt"));

									RoundedImageView avatarimg = (RoundedImageView) view.findViewById(R.id.account_contact_list_event_img);
									String avatarImgUrl = itemData.get("myAvatar");
									// When the URL is null or empty, loadAvatar leaves whatever
									// image the view already shows.
									loadAvatar(getContext(), avatarImgUrl, avatarimg);

									int systemTypeCode = Integer.parseInt(itemData.get("systemTypeCode"));

									String createTime = itemData.get("createdOn");

									String isFinshed = itemData.get("finished");
									Integer.parseInt(isFinshed);

									RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.account_contact_lay);
									// The listener reads activityId and systemTypeCode from this
									// row's map at click time and passes them with the fixed
									// eventMsgParam extra.
									relativeLayout.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(getContext(), EventViewGraphActivity.class);
											intent.putExtra("activityId", itemData.get("activityId"));
											intent.putExtra("systemType", Integer.parseInt(itemData.get("systemTypeCode")));
											intent.putExtra("eventMsgParam", "eventCheckParam");
											getContext().startActivity(intent);
										}
									});

									setDateText(eventDate, createTime);
									setEventTypeText(eventType, systemTypeCode);

									// Takes the first five characters after the first space in
									// createdOn; a time part of 14:35:12 shows as 14:35, and a
									// value with no space throws ArrayIndexOutOfBoundsException.
									eventTime.setText(createTime.split(" ")[1].substring(0, 5));
								}
							};

							// A first page shorter than pageSize (500) means no further rows, so
							// the footer is turned off.
							if (entity.getData().size() < pageSize) {
								listView.disableLoadMore();
							}

							adapter = new DynamicListViewAdapter(getContext(),
									entity,
									"account_contact_list_event_",
									R.layout.account_contact_event_list_item,
									"createdOn",
									"account_contact_list_event_date",
									itemViewBinder);
							adapter.setSortLetterDrawer(new SortLetterDrawer());
							adapter.setSortLetterDisplayer(adapter.new DefaultSortLetterDisplayer());
							events = entity.getData();
							listView.setAdapter(adapter);

							// With no rows, the no-data tips layout is inflated and added to rootView and
							// load-more is turned off.
							if(events.size() == 0){
								View tipsView = LayoutInflater.from(getContext()).inflate(R.layout.page_no_data_tips, (ViewGroup) rootView, false);
								TextView tvRemind = (TextView)tipsView.findViewById(R.id.page_no_data_remind);
								tvRemind.setText(R.string.activities_no_data_remind);
								((RelativeLayout) rootView).addView(tipsView);
								listView.disableLoadMore();
							}

							// The row count is posted on EventBus only here, so refresh and
							// load-more leave the counts the listeners received unchanged.
							com.ypy.eventbus.EventBus.getDefault().post(new HomeEventNumber(events.size(),1));
							com.ypy.eventbus.EventBus.getDefault().post(new CustomizableHomeNumber(events.size(), getEntityName()));

							rootView.setBackgroundResource(R.drawable.common_content_layout_bg);

						}
					}
				});
	}

	/**
	 * Shows the today string when the part before the space equals DateUtil's current date. Within
	 * the current year it shows day/month with 月: month 07 and day 15 give "15/07月", with "15/" at
	 * 30 px and "07月" at 24 px. Other years go to setDateSpans: one year back uses 去年, two years
	 * back 前年, and any other year, including later ones, writes the four-digit year.
	 */
	private static void setDateText(TextView eventDate, String createTime) {
		String currentDate = DateUtil.getCurrentDate();
		// The text before the first space is compared with DateUtil's today value.
		if (createTime.split(" ")[0].equals(currentDate)) {    //事件创建日期为当天
			eventDate.setText(R.string.today);
		}else {
			if(createTime.substring(0, 4).equals(currentDate.substring(0, 4))){
				String date = createTime.substring(8, 10) + "/" + createTime.substring(5, 7) + "月";

				Spannable span = new SpannableString(date);
				span.setSpan(new AbsoluteSizeSpan(30),0,3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(24),3,6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				eventDate.setText(span);
			}else{
				int createYear = Integer.parseInt(createTime.substring(0,4));
				int curYear = Integer.parseInt(currentDate.substring(0,4));
				String dateStr = "";
				if(createYear == curYear -1){
					dateStr = "去年" + " " + createTime.substring(5, 7) + "月" + createTime.substring(8, 10) + "日";
					setDateSpans(dateStr, eventDate, false);
				}else if(createYear == curYear -2){
					dateStr = "前年" + " " + createTime.substring(5, 7) + "月" + createTime.substring(8, 10) + "日";
					setDateSpans(dateStr, eventDate, false);
				}else {
					dateStr = createTime.substring(0, 4) + "年" + " " + createTime.substring(5, 7) + "月" + createTime.substring(8, 10) + "日";
					setDateSpans(dateStr, eventDate, true);
				}
			}
		}
	}

	/**
	 * Codes 1, 2, 4, 6, 7, 8 and 9 each set a label; any other code leaves the button's existing
	 * text, which in a reused row view is the previous row's label.
	 */
	private static void setEventTypeText(Button eventType, int systemTypeCode) {
		switch (systemTypeCode){
			case 1:
				eventType.setText(R.string.phone);
				break;
			case 2:
				eventType.setText(R.string.visit);
				break;
			case 4:
				eventType.setText(R.string.task);
				break;
			case 6:
				eventType.setText(R.string.fresh_news);
				break;
			case 7:
				eventType.setText(R.string.other);
				break;
			case 8:
				eventType.setText(R.string.online);
				break;
			case 9:
				eventType.setText(R.string.email);
				break;
		}
	}

	/**
	 * Offsets assume the strings built in setDateText. "去年 07月15日" has nine characters: 0-3 "去年 "
	 * at 24, 3-5 "07" at 30, 5-6 月 at 24, 6-8 "15" at 30, 8-9 日 at 24. With hasYear, "YYYY年
	 * 07月15日" has twelve, so every boundary moves by three and 0-6 covers the year, 年 and the
	 * space.
	 */
	private static void setDateSpans(String overYear, TextView eventDate, boolean hasYear){
		Spannable span = new SpannableString(overYear);
		if(hasYear){
			span.setSpan(new AbsoluteSizeSpan(24),0,6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30),6,8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24),8,9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30),9,11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24),11,12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			span.setSpan(new AbsoluteSizeSpan(24),0,3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30),3,5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24),5,6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30),6,8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24),8,9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		eventDate.setText(span);
	}


	/**
	 * 显示头像
	 * @param context
	 * @param avatarImgUrl
	 * @param imageView
	 */
	private static void loadAvatar(Context context, String avatarImgUrl, ImageView imageView) {
		LogUtils.logError("avatarImgUrl.......", "....." + avatarImgUrl);
		// Only a non-null, non-empty URL starts a load, with default_avatar as placeholder and
		// error image.
		if (avatarImgUrl != null && !"".equals(avatarImgUrl)) {
			ImageLoader.loadImage(context, imageView, avatarImgUrl, R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}

	/**
	 * 下拉刷新数据
	 */
	private void refreshData() {
			// No adapter means the first page never loaded, so the indicators are reset and the
			// first-page request is sent instead.
			if (adapter == null) {
				finishLoading();
				loadFirstPage();
				return;
			}
			RequestParams params = new RequestParams();
			// A refresh always restarts at offset 0, so a later load-more continues from the
			// second page.
			firstResult = 0;
			params.put("firstResult", firstResult);
			params.put("maxResults", pageSize);
			params.put("entityName", entityName);
			params.put("fieldNames","content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@finished@@@likeCount@@@commentCount@@@principalId");
			params.put("criteria", getCriteria());
			HttpUtils.request("mobileApp/queryListView", params,
					new JsonResponseHandler() {

						@Override
						public void onSuccess(String response) {
							DialogUtils.dismissLoadingDialog();
							if (JsonUtil.hasError(new String(response))) {
								ToastUtils.showToast(getContext(), R.string.backend_data_request_fail);
								finishLoading();
							} else {
								// This message appears on every non-error reply, before the row
								// count is checked.
								ToastUtils.showToast(getContext(), R.string.is_new_already);
								DynamicListViewJsonEntity entity = JsonUtil.parseListViewEntity(new String(response));
								// An empty reply keeps the rows already shown and only shows a
								// message.
								if (entity.getData().size() < 1) {
									ToastUtils.showToast(getContext(),R.string.event_list_inform_more_data);
								} else {
									if (entity.getData().size() < pageSize) {
										listView.disableLoadMore();
									} else {
										// A full page turns load-more back on, undoing a disable
										// left by an earlier short page.
										listView.enableLoadMore();
									}
									adapter.setNewData(entity.getData());
									// events is replaced by the refreshed rows, so the next
									// load-more appends to them and not to the older list.
									events = entity.getData();
								}
								finishLoading();
							}
						}
					});
	}

	/**
	 * 上拉增加数据
	 */
	private void loadMoreData() {
		// Same fallback as refreshData: without an adapter, the first page is requested again.
		if (adapter == null) {
			finishLoading();
			loadFirstPage();
			return;
		}
		RequestParams params = new RequestParams();
		// The next offset is requested and kept once the server answers without error: 0, then 500, then 1000 with pageSize 500.
		params.put("firstResult", firstResult + pageSize);
		params.put("maxResults", pageSize);
		params.put("entityName", entityName);
		params.put("fieldNames",
				"content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@finished@@@likeCount@@@commentCount@@@principalId");
		params.put("criteria", getCriteria());
		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						DialogUtils.dismissLoadingDialog();
						if (JsonUtil.hasError(new String(response))) {
							ToastUtils.showToast(getContext(),
									R.string.backend_data_request_fail);
							finishLoading();
						} else {
							// The offset moves forward on every non-error reply, even an empty
							// one: with firstResult 500, a reply to the 1000 request sets it to
							// 1000, and the next request asks for 1500.
							firstResult += pageSize;
							DynamicListViewJsonEntity entity = JsonUtil.parseListViewEntity(new String(
									response));
							if (entity.getData().size() < 1) {
								ToastUtils.showToast(getContext(),
										R.string.event_list_inform_more_data);
							} else {
								if (entity.getData().size() < pageSize) {
									listView.disableLoadMore();
								}
								// New rows are appended to events, and the whole list is passed to
								// the adapter.
								events.addAll(entity.getData());
								adapter.setNewData(events);
							}
							finishLoading();
						}
					}
				});
	}

	/**
	 * finish loading
	 */
	private void finishLoading() {
		// Both indicators are stopped whichever one was active, and the header's last-refresh
		// label is set to the current time as formatted by DateFormatUtil.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));
	}

}
