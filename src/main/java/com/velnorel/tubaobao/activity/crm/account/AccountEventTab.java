/*
 * Shows approval records as a pull-to-refresh list, loaded in pages from the
 * "mobileApp/queryListView" endpoint using the filter returned by getCriteria(). createView
 * configures the XListView and starts the first request. That request's success handler builds the
 * adapter and the row binder. Until it succeeds, the adapter stays null, so loadFirstPage and
 * loadNextPage fall back to requesting the first page again. The two load methods reset or advance
 * the shared pageOffset and either replace or append to dataList. Each path ends in finishLoading,
 * which stops the list's refresh and load-more indicators.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.velnorel.tubaobao.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.adapter.SortLetterDrawer;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.widget.AtAndFaceTextView;
import com.velnorel.tubaobao.widget.BaseListWidget;
import com.velnorel.tubaobao.widget.RoundedImageView;
import com.ypy.eventbus.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 显示审批记录列表
 */
public class AccountEventTab extends BaseListWidget {
	/**
	 * The views, entity, adapter, data list and page offset belong to each instance.
	 */
	private View rootView; 
	private XListView listView;
	private DynamicListViewJsonEntity dataEntity;
	private DynamicListViewAdapter adapter;
	private static String contactEntityName = "Contact";
	/**
	 * Sent as entityName on every query this class makes.
	 */
	private static String approvalEntityName = "Approval";
	
	private List<Map<String , String>> dataList;
	private int pageOffset = 0;
    /**
     * Used both as maxResults and as the end-of-data test: a reply with fewer rows than this means
     * no further page exists.
     */
    private static int pageSize = 500;
	/**
	 * Static, so all instances share it. A no-argument Handler binds to the Looper of the thread
	 * that first loads this class, and the delayed loads below run there.
	 */
	private static Handler handler = new Handler();
	private int  totalCount = 0;
	public AccountEventTab() {
		
	}

	public AccountEventTab(Context context, String appId, String peopleId) {
		super(context, appId, peopleId);
	}
	
	/**
	 * 加载最新数据
	 */
	@Override
	public void onRefresh() {
		// The reload starts 2000 ms after the pull gesture. The header keeps its refreshing state
		// until finishLoading runs in the response handler.
		handler.postDelayed(new Runnable() {
			public void run() {
				loadFirstPage();
			}
		}, 2000);

	}

	/**
	 * 加载更多数据
	 */
	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			public void run() {
				loadNextPage(); // 添加数据
			}
		}, 2000);

	}
	
	@Override
	public View createView() {

		RelativeLayout rloParent = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.account_contact_event_list, null);
		rootView = rloParent ;
		listView=	(XListView) rloParent.findViewById(R.id.account_contact_content_lv);
		listView.setDividerHeight(0);
		
		listView.setPullRefreshEnable(true); // 设置可下拉刷新
		listView.setPullLoadEnable(true); // 设置可上拉加载
		// Registering this widget routes pull-down to onRefresh and pull-up to onLoadMore.
		listView.setXListViewListener(this); // 为listView添加刷新监听器

		// The first request starts as soon as the view exists. The adapter stays null until it
		// succeeds.
		requestFirstPage();
		return rloParent;
	}

	private void requestFirstPage() {
		RequestParams params=new RequestParams();
		// 默认从0加载
		pageOffset = 0;
		params.put("firstResult",pageOffset);
		params.put("maxResults", pageSize);
		params.put("entityName", approvalEntityName);
		// The requested columns are joined with "@@@" into one parameter.
		params.put("fieldNames", "content@@@owningUser@@@systemTypeCode@@@createdOn");
		
		String criteria = getCriteria();
		params.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView",params, new JsonResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				LogUtils.logError("AsyncHttpClient", response);
				// On an error reply only a toast is shown and adapter stays null, so the next pull
				// or load-more calls requestFirstPage again.
				if (JsonUtil.hasError(response)) {
					Toast.makeText(getContext(), R.string.request_data_wrong, Toast.LENGTH_SHORT).show();
				} else {
					dataEntity= JsonUtil.parseListViewEntity(response);
					ItemViewBinder biner = new ItemViewBinder() {
						
						@Override
						public void bindView(int index, View itemView, ViewGroup viewGroup, final Map<String, String> item) {
							Button  systemTypeCode = (Button) itemView.findViewById(R.id.account_contact_list_event_SystemTypeCode);
							TextView createdOn = (TextView) itemView.findViewById(R.id.account_contact_list_event_time);
							TextView createdOn_date = (TextView) itemView.findViewById(R.id.account_contact_list_event_date);
							AtAndFaceTextView tvContent = (AtAndFaceTextView) itemView.findViewById(R.id.account_contact_list_event_tvContent);
							// Only the content is passed in the field list; the sharingAt,
							// myAvatar and approvalId values read here are whatever the parsed row
							// map holds.
							tvContent.setContent(item.get("content"),item.get("sharingAt"));
							
							RoundedImageView avatar = (RoundedImageView) itemView.findViewById(R.id.account_contact_list_event_img);
							String avatarImageUrl = item.get("myAvatar");
							loadAvatar(getContext(),avatarImageUrl, avatar);
							// systemTypeCode must be numeric; Integer.parseInt throws on a missing
							// or non-numeric value, and this row's click handler parses it again.
							final int systemTypeCodeInt = Integer.parseInt(item.get("systemTypeCode"));
							String myCreatedOn = item.get("createdOn");
							RelativeLayout rl = (RelativeLayout) itemView.findViewById(R.id.account_contact_lay);
							rl.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Opens the detail screen for this row's approval, passing its
									// id, its type code as an int and a fixed approvalParam
									// marker.
									Intent intent=new Intent(getContext(), ApprovalDetailActivity.class);
									intent.putExtra("approvalId", item.get("approvalId"));
									intent.putExtra("systemType",Integer.parseInt(item.get("systemTypeCode")));
									intent.putExtra("approvalParam","ApprovalDetailMsgParam");
									getContext().startActivity(intent);
								}
							});
							setDateText(createdOn_date,myCreatedOn);
							setApprovalTypeText(systemTypeCode, systemTypeCodeInt);
							// Expects createdOn as "yyyy-MM-dd HH:mm…": it takes the part after
							// the space and keeps its first five characters, the hour and minute.
							createdOn.setText(myCreatedOn.split(" ")[1].substring(0, 5));

						}
					};

					// Example: a first reply of 120 rows is below 500, so pulling up for more is
					// turned off.
					if (dataEntity.getData().size() < pageSize) {
						listView.disableLoadMore(); 
					} 
					// The view-id prefix "account_contact_list_event_" matches the ids bindView
					// looks up in the item layout.
					adapter = new DynamicListViewAdapter(
							getContext(),
							dataEntity,
							"account_contact_list_event_",
							R.layout.account_contact_event_list_item,
							"createdOn",
							"account_contact_list_event_date",
							biner);

					SortLetterDrawer sortLetterDrawer = new SortLetterDrawer();
					adapter.setSortLetterDrawer(sortLetterDrawer);
					DynamicListViewAdapter.DefaultSortLetterDisplayer displayer = adapter.new DefaultSortLetterDisplayer();
					adapter.setSortLetterDisplayer(displayer);
					// 用来记录数据，加载更多
					dataList = dataEntity.getData();
					// 更新总条数
					totalCount = dataEntity.getData().size();
					listView.setAdapter(adapter);
					// With no rows, a tip view is inflated against rootView for its layout params,
					// then added to it, and load-more is disabled.
					if(dataList.size() == 0){
							View tipView = LayoutInflater.from(getContext()).inflate(R.layout.page_no_data_tips, (ViewGroup) rootView, false);
							TextView txt = (TextView)tipView.findViewById(R.id.page_no_data_remind);
							txt.setText(R.string.current_no_data_relate_record);
							((ViewGroup) rootView).addView(tipView);
							listView.disableLoadMore();
					}
					// Publishes the number of loaded rows together with getEntityName() through
					// EventBus.
					EventBus.getDefault().post(new CustomizableHomeNumber(dataList.size(), getEntityName()));
					rootView.setBackgroundResource(R.drawable.common_content_layout_bg);
				}

			}
		});
	}
	
	/**
	 * 按创建时间设置日期显示
	 * @param tv 显示日期的控件
	 * @param createdOn 创建时间字符串
	 */
	private static void setDateText(TextView tv,String createdOn) {
		// 设置时间
		String dateTime = createdOn;
		// DateUtil.getCurrentDate() must use the same "yyyy-MM-dd" form as createdOn, since both
		// the whole date part and its first four characters are compared.
		String currentDate = DateUtil.getCurrentDate();
		// 今天显示“今天”
		if (dateTime.split(" ")[0].equals(currentDate)) {
			tv.setText(R.string.today);
		
		} else {
			// 同一年显示 dd/MM月
			if (dateTime.substring(0, 4).equals(
					currentDate.substring(0, 4))) {
				// Same-year label "dd/MM月". Example: day 07, month 03 gives "07/03月": "07/" at
				// size 30 and "03月" at size 24.
				String spanString = dateTime.substring(8, 10) + "/"
						+ dateTime.substring(5, 7) + "月";
				Spannable span = new SpannableString(
						spanString);
				span.setSpan(new AbsoluteSizeSpan(30), 0, 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(24), 3, 6,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(span);
			} else {
				// 前一年显示“去年”，前两年显示“前年”
				int entityYear = Integer.parseInt(dateTime.substring(0, 4));
				int currentDateYear = Integer.parseInt(currentDate.substring(0, 4));
				if(entityYear == currentDateYear - 1){
					String spanString = "去年" + " "
							+ dateTime.substring(5, 7) + "月"
							+ dateTime.substring(8, 10) + "日";
					applyDateSpans(spanString, tv, false);
				}else if(entityYear == currentDateYear - 2){
					String spanString = "前年" + " "
							+ dateTime.substring(5, 7) + "月"
							+ dateTime.substring(8, 10) + "日";
					applyDateSpans(spanString, tv, false);
				}
				else {
					// 其余的年显示YYYY年mm月dd日
					String spanString = dateTime.substring(0, 4)
							+ "年 " + dateTime.substring(5, 7) + "月"
							+ dateTime.substring(8, 10) + "日";
					applyDateSpans(spanString, tv, true);
				}

			}
		}
	}
	
	private static void setApprovalTypeText(Button systemTypeCode,int systemTypeCodeInt){
		// Codes 1 to 7 each map to one approval-type label. Any other code leaves the button text
		// unchanged.
		switch(systemTypeCodeInt){
		case 1:systemTypeCode.setText(R.string.normal_approval);
				break;
		case 2:systemTypeCode.setText(R.string.leave_approval);
			    break;
		case 3:systemTypeCode.setText(R.string.overtime_approval);
			   break;
		case 4:systemTypeCode.setText(R.string.travel_approval);
			   break;
		case 5:systemTypeCode.setText(R.string.expense_approval);
			   break;
		case 6:systemTypeCode.setText(R.string.quote_approval);
			   break;
		case 7:systemTypeCode.setText(R.string.offer_approval);
			   break;
		
		}
	}
	
	private static void applyDateSpans(String datestr, TextView tv,
			boolean yearFlag) {
		Spannable span = new SpannableString(datestr);
		// Offsets assume the nine-character form "去年 MM月dd日": the label and space are 0–3, the
		// month digits 3–5, 月 5–6, the day digits 6–8 and 日 8–9. Digits get size 30 and the rest
		// 24.
		if (!yearFlag) {
			span.setSpan(new AbsoluteSizeSpan(24), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30), 3, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24), 5, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// With a year, "yyyy年 MM月dd日" is twelve characters: year, 年 and space are 0–6, the
			// month digits 6–8, 月 8–9, the day digits 9–11 and 日 11–12.
			span.setSpan(new AbsoluteSizeSpan(24), 0, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(30), 9, 11,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24), 11, 12,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		tv.setText(span);

	}
	
	/**
	 * 设置联系人头像
	 * 
	 * @param context
	 *            当前上下文
	 * @param avatarImgUrl
	 *            头像地址
	 * @param img
	 *            显示头像的控件
	 */
	private static void  loadAvatar(Context context,String avatarImgUrl,ImageView img){
			LogUtils.logError("avatarImgUrl.......", "....."+avatarImgUrl);
			// A null or empty URL skips loading, leaving whatever image the view already shows.
			// Otherwise default_avatar is passed for both fallback images.
			if (avatarImgUrl != null && !("").equals(avatarImgUrl)) {
			ImageLoader.loadImage(context, img, avatarImgUrl,Integer.valueOf(R.drawable.default_avatar),
					Integer.valueOf(R.drawable.default_avatar));
			} 
	}
	
	
	/**
	 * 加载最新的数据
	 */
	private void loadFirstPage() {
		// Before a successful first load there is no adapter to update, so the indicators are
		// stopped and the full first-page request runs instead.
		if (adapter == null) {
			finishLoading();
			requestFirstPage();
			return;
		}
		RequestParams params=new RequestParams();
		// 默认从0加载
		pageOffset = 0;
		params.put("firstResult",pageOffset);
		params.put("maxResults", pageSize);
		params.put("entityName", approvalEntityName);
		params.put("fieldNames", "content@@@owningUser@@@systemTypeCode@@@createdOn");
		
		// criteria 为查询条件
		String criteria = getCriteria();
		
		params.put("criteria", criteria); 
		
		HttpUtils.post("mobileApp/queryListView",params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {

				DialogUtils.dismissLoadingDialog();
				// 先判断返回的数据是否是正确的json数据
				if (JsonUtil.hasError(new String (response))) {

					ToastUtils.showToast(getContext(),R.string.backend_data_request_fail);
					finishLoading();
				} else {
					// This toast appears on every non-error reply, before the row count is
					// checked.
					ToastUtils.showToast(getContext(),R.string.is_new_already);
					DynamicListViewJsonEntity tempData = JsonUtil.parseListViewEntity(new String (response));
					// An empty refresh keeps the rows already shown and only informs the user.
					if (tempData.getData().size() < 1){
						ToastUtils.showToast(getContext(),R.string.event_list_inform_more_data);
					} else{
						if (tempData.getData().size() < pageSize) {
							listView.disableLoadMore();
						}else{
							listView.enableLoadMore();
						}
						dataList = tempData.getData();
						adapter.setNewData(dataList);
					}

					finishLoading();
					// A full page of exactly 500 rows re-enables load-more after finishLoading.
					if(tempData.getData().size() == pageSize){
						listView.enableLoadMore();
					}
				}

			}
		});
	
	}
	
	/**
	 * 加载下一页数据
	 */
	private void loadNextPage() {
		if (adapter == null) {
			finishLoading();
			requestFirstPage();
			return;
		}
		RequestParams params=new RequestParams();
		// 偏移到下一页
		params.put("firstResult",pageOffset+pageSize);
		params.put("maxResults", pageSize);
		params.put("entityName", approvalEntityName);
		params.put("fieldNames", "content@@@owningUser@@@systemTypeCode@@@createdOn");
		
		// criteria 为查询条件
		String criteria = getCriteria();
		
		params.put("criteria", criteria); 
		
		HttpUtils.post("mobileApp/queryListView",params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				DialogUtils.dismissLoadingDialog();
				// 先判断返回的数据是否是正确的json数据
				if (JsonUtil.hasError(new String (response))) {
					ToastUtils.showToast(getContext(),R.string.backend_data_request_fail);
					finishLoading();
				} else {
					// The offset advances only on a non-error reply, so a failed load-more
					// requests the same page again next time.
					pageOffset = pageOffset+pageSize;
					// 如果请求数据成功并且不等于空就加载数据
					DynamicListViewJsonEntity tempData = JsonUtil.parseListViewEntity(new String (response));
					if (tempData.getData().size() < 1){
						ToastUtils.showToast(getContext(),R.string.event_list_inform_more_data);
					} else{
						// 每次加载一页，少于分页大小就说明数据已经加载完了
						if (tempData.getData().size() < pageSize) {
							listView.disableLoadMore();
						}
						// New rows are appended to the list taken from the first page or the last
						// refresh, and the adapter is given the whole list again.
						dataList.addAll(tempData.getData());
						// 把加载出来的数据设置到adapter中，然后通知数据改变
						adapter.setNewData(dataList);
					}

					finishLoading();
				}

			}
		});
	
	}
	
	/**
	 * 刷新完成
	 */	
	private void finishLoading() {
		listView.stopRefresh();
		// 关闭底部加载
		listView.stopLoadMore();
		// Stamps the list header with the current time as the last refresh.
		listView.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));
	}
	
	
	
}
