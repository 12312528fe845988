/*
 * Shows the Account records that match this widget's criteria as a contact list, sorted by account
 * name, and posts the row count on the EventBus. createView sends one queryListView request and
 * returns the layout at once; the list is filled later in the success callback. That callback
 * builds the adapter, uses bindItemView to hide empty contact rows and setItemControlListeners to
 * wire the per-row buttons. The call button fills the static dialOptions and phoneNumbers through
 * splitPhoneNumbers, and showPhoneOptionsDialog then reads them to send an SMS or to ask the
 * server to dial through dialPhone.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.menu.listener.OperItemClickListener;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.FieldComparator;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.layout.components.MaskFloatMenuBuilder;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.BaseListWidget;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 客户列表
 *
 */
public class AccountContactView extends BaseListWidget {
	

	/**
	 * The list view, rows, adapter and paging state belong to each instance.
	 */
	private static String entityName = "Account";
	/**
	 * Each name is a key that the rows are read by later, such as "phone2" and "QQ"; they are
	 * joined with "@@@" into one request parameter.
	 */
	private static String fieldNames = "accountName@@@phone@@@phone2@@@email@@@address@@@QQ@@@weibo";
	/**
	 * Reset to 0 in createView, so every load asks for the first page.
	 */
	private int firstResult = 0;
	/**
	 * Page size, and also the bottom test: fewer rows than this means the server has nothing more.
	 */
	private static int maxResults = 500;
	/**
	 * Row count of the last response; it drives the bottom marker, the no-data tip and the
	 * EventBus count.
	 */
	private int resultCount = 0;
	private XListView listView;
	private List<Map<String, String>> dataList;
	private DynamicListViewAdapter adapter;
	private View contentView;
	//拨打电话的对象
	private static Map<String, String> phoneNumbers;
	/**
	 * Menu labels built by splitPhoneNumbers; both static maps are replaced with new empty ones on
	 * each call button click.
	 */
	private static ArrayList<String> dialOptions;

	public AccountContactView() {
	}

	/**
	 * Passes the widget id and title to BaseListWidget.
	 */
	public AccountContactView(Context context, String widgetId, String title) {
		super(context, widgetId, title);
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
	
	/**
	 * Builds the layout and starts the load; callers get the view before any rows arrive, since
	 * the request is asynchronous.
	 */
	@Override
	public View createView() {
		contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.account_home_page_activity_contact_list_layout_view,
				null);

		listView = (XListView) contentView
				.findViewById(R.id.account_home_page_activity_contact_listview);
		// Pull-to-refresh and load-more are both off, so this one request is the only load.
		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(false);// 设置不能下拉
		listView.setPullLoadEnable(false);// 设置不能上拉

		RequestParams params = new RequestParams();
		
		firstResult = 0;
		
		params.put("firstResult", firstResult);
		params.put("maxResults", maxResults);
		params.put("entityName", entityName);

		params.put("fieldNames", fieldNames);
		//实现按传参查询
		params.put("criteria", this.getCriteria());
		
		// Everything below runs in the callback, after createView has returned.
		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						
						// On an error response only a toast is shown: no adapter is set and no
						// count is posted.
						if (JsonUtil.hasError(response)) {
							Toast.makeText(getContext(), R.string.request_data_wrong,
									Toast.LENGTH_SHORT).show();
						} else {
							
							DynamicListViewJsonEntity jsonEntity = JsonUtil
									.parseListViewEntity(response);

							// Example: 120 rows is under 500, so the list is marked as at its
							// bottom; exactly 500 rows leaves it open.
							resultCount = jsonEntity.getData().size();
							dataList = (ArrayList<Map<String, String>>) jsonEntity.getData();
							// 确定是否到底部
							if (resultCount < maxResults) {
								listView.setReachedBottom();
							}

							ItemViewBinder itemViewBinder = new ItemViewBinder() {

								@Override
								public void bindView(int i, View view, ViewGroup viewGroup,
										Map<String, String> stringStringMap) {

									bindItemView(view, stringStringMap);

								}
							};

							// Sorted before the adapter is built, so rows appear ordered by
							// accountName.
							Collections.sort(jsonEntity.getData(), new FieldComparator("accountName"));
							// The "AccountHomePageDLV$" prefix must match the control id keys
							// given in setItemControlListeners.
							adapter = new DynamicListViewAdapter(getContext(),
									jsonEntity, "AccountHomePageDLV$",
									R.layout.account_home_page_activity_account_listview_item_layout,
									"", "");
							// 控件绑定
							adapter.setOnGetViewListener(itemViewBinder);
							// Wires the call, map, QQ and email buttons on each row.
							setItemControlListeners(adapter);
							
							// 条目点击查看详情
							adapter.setOnItemClickListener(new ItemClickListener() {
								@Override
								public void onClick(View view,
										Map<String, String> itemData) {
									// The detail screen gets only the id and name of the tapped
									// row.
									String accountId = itemData.get("accountId");
									String accountName = itemData.get("accountName");

									Intent intent = new Intent(getContext(),
											AccountHomePageActivity.class);
									intent.putExtra("accountId", accountId);
									intent.putExtra("accountName", accountName);

									getContext().startActivity(intent);
								}
							});
							listView.setAdapter(adapter);
							
							// With no rows, a tip view is added to the root layout; the empty list
							// stays in place.
							if (resultCount == 0) {
								View tipView = LayoutInflater.from(getContext())
										.inflate(R.layout.page_no_data_tips, (ViewGroup) contentView, false);
								TextView textView = (TextView) tipView
										.findViewById(R.id.page_no_data_remind);
								textView.setText(R.string.current_no_data_relate_record);
								((ViewGroup) contentView).addView(tipView);
							}

							// Posted on every successful load, with a count of 0 as well.
							EventBus.getDefault()
							.post(
							new CustomizableHomeNumber(resultCount,getEntityName()));
						}
					}
				});
		return contentView;
	}
	
	/**
	 * Hides the parts of a row whose fields are empty, with null and "" treated alike.
	 */
	private void bindItemView(View view, Map<String, String> stringStringMap) {
		
		TextView tvPhone = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvPhone);
		TextView tvPhone2 = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvPhone2);
		ImageView ivCallPhone = (ImageView) view.findViewById(R.id.AccountHomePageDLV$ivCallPhone);
		TextView tvAddress = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvAddress);
		ImageView ivEventMap = (ImageView) view.findViewById(R.id.AccountHomePageDLV$ivEventMap);
		TextView tvEmail = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvEmail);
		TextView tvQQ = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvQQ);
		TextView tvWeibo = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvWeibo);
		
		LinearLayout llPhone = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvPhoneEvent);
		LinearLayout llAddress = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvAddressEvent);
		LinearLayout llEmail = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvEmailEvent);
		LinearLayout llQQ = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvQQEvent);
		LinearLayout llWeibo = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvWeiboEvent);
		
		String phone = stringStringMap.get("phone");
		String phone2 = stringStringMap.get("phone2");
		String address = stringStringMap.get("address");
		String email = stringStringMap.get("email");
		String qq = stringStringMap.get("QQ");
		String weibo = stringStringMap.get("weibo");
		
		// Neither phone: the whole phone row is hidden. Only phone2: it is moved into the first
		// text view. Only phone: the second view is hidden.
		if (phone== null || "".equals(phone)) {
			if (phone2 == null || "".equals(phone2)) {
				//phone2  phone都为空
				llPhone.setVisibility(View.GONE);
			}else{
				// INVISIBLE rather than GONE keeps the second number's space in the layout.
				tvPhone.setText(phone2);
				tvPhone2.setVisibility(View.INVISIBLE);
			}
		}else {
			if (phone2== null || "".equals(phone2)) {
				
				tvPhone2.setVisibility(View.INVISIBLE);
			}
		}
		if (address== null || "".equals(address)) {
			llAddress.setVisibility(View.GONE);
		}else{
			// Address is the only text set here; email, QQ and weibo rows are only hidden when
			// empty.
			tvAddress.setText(address);
		}
		
		if (email== null || "".equals(email)) {
			llEmail.setVisibility(View.GONE);
		}
		if (qq== null || "".equals(qq)) {
			llQQ.setVisibility(View.GONE);
		}
		if (weibo== null || "".equals(weibo)) {
			llWeibo.setVisibility(View.GONE);
		}
		
	}
	
	
	
	/**
	 * Keys are control ids with the adapter's prefix; each listener gets the tapped control and
	 * that row's data.
	 */
	private void setItemControlListeners (DynamicListViewAdapter dla){


		// 设置点击事件的控件ID，及对应控件的监听器(列表上的按钮控件)
		Map<String, ItemClickListener> itemControlClickListenerMap = new HashMap<String, ItemClickListener>();


		// 为列表上的按钮设置click事件
		itemControlClickListenerMap.put("AccountHomePageDLV$ivCallPhone",

				new ItemClickListener() {
					@Override
					public void onClick(View view, Map<String, String> itemData) {


						// Spaces are removed first, so a number of only spaces counts as empty and
						// leads to the no-number toast.
						String phone = itemData.get("phone");
						if (phone != null) {
							phone=phone.replace(" ", "");
						}
						String phone2 = itemData.get("phone2");
						if (phone2 != null) {
							phone2=phone2.replace(" ", "");
						}
						// A menu is shown if at least one of the two numbers is left.
						if ((phone != null && !"".equals(phone))
								|| (phone2 != null && !"".equals(phone2))) {

							// Fresh maps per click, since splitPhoneNumbers only adds to them.
							phoneNumbers = new HashMap<String, String>();
							dialOptions = new ArrayList<String>();
							String [] phoneArray =splitPhoneNumbers(phone,phone2);

							showPhoneOptionsDialog(view,dialOptions,phoneNumbers,phoneArray);
						} else {
							ToastUtils.showToast(view.getContext(), R.string.contact_has_not_phone_number);
						}
					}
				});

		// 打开本地地图
		itemControlClickListenerMap.put(
				"AccountHomePageDLV$ivEventMap",
				new ItemClickListener() {
					@Override
					public void onClick(View view,
							Map<String, String> itemData) {
						//打开附近位置视图
						Intent intent = new Intent();
						// The phone extra falls back to phone2 when phone is empty, and is left
						// out when both are empty.
						intent.putExtra("city", itemData.get("city"));
						intent.putExtra("address", itemData.get("address"));
						intent.putExtra("accountName", itemData.get("accountName"));
						if (itemData.get("phone")!=null&&!"".equals(itemData.get("phone"))) {
							intent.putExtra("phone", itemData.get("phone"));
						}else if(itemData.get("phone2")!=null&&!"".equals(itemData.get("phone2"))){
							intent.putExtra("phone", itemData.get("phone2"));
						}
						intent.setClass(getContext(),
						NewNearbyLocationActivity.class);
				        view.getContext().startActivity(intent);

					}
				});


		// 打开QQ
		itemControlClickListenerMap.put("AccountHomePageDLV$ivQQImg",

				new ItemClickListener() {
					@Override
					public void onClick(View view, Map<String, String> itemData) {
						// qq number
						String qq = "mqqwpa://im/chat?chat_type=wpa&uin="
								+ itemData.get("QQ");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(qq));
						// The app is started only if some activity resolves the URI; otherwise a
						// toast is shown.
						if (view.getContext().getPackageManager()
								.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
							view.getContext().startActivity(intent);
						} else {
							Toast.makeText(view.getContext(), "未找到应用", Toast.LENGTH_LONG)
									.show();
						}
					}
				});
		
		// 打开email
		itemControlClickListenerMap.put("AccountHomePageDLV$ivEmaliImg",

				new ItemClickListener() {
					@Override
					public void onClick(View view, Map<String, String> itemData) {
						//邮箱跳转
						Uri uri = Uri.parse("mailto:" + itemData.get("email"));
						Intent data=new Intent();
						Intent intent=new Intent(Intent.ACTION_SENDTO,uri);
						
						//检测邮件客户端 
						final PackageManager packageManager=view.getContext().getPackageManager();
						// Finds the mail apps that accept the mailto intent.
						List<ResolveInfo> resolveInfo=packageManager.queryIntentActivities(intent, 0);
						// No app: toast. More than one: a chooser. Exactly one: it opens directly.
						if (resolveInfo.size()<1) {
							ToastUtils.show(view.getContext(), "没有找到可以使用的应用");
						}else if (resolveInfo.size()>1) {
						    
							  Intent chooser=Intent.createChooser(intent, "请选择应用");
							  view.getContext().startActivity(chooser);
						}else {
						
						     view.getContext().startActivity(intent);
						}
						
					}
				});

		// Handing the whole map over at once gives the adapter every control listener together.
		dla.setOnItemControlClickListenerMap(itemControlClickListenerMap);
		
		
	}
	
	//电话处理的方法的封装
	private String[] splitPhoneNumbers(String phone,String phone2){

		// Example: phone2 "0101234/13812345678", phone "13900000000" gives joined
		// "0101234,13812345678,13900000000", with phone2's numbers first.
		String joined = "";
		//phone2处理
		if(phone2 != null && !"".equals(phone2)){

			// The class matches ASCII comma, full-width comma, ideographic comma, backslash, slash
			// and "|", and each is turned into a plain comma.
			String re = phone2.replaceAll("[,|，|、|\\\\|\\/]",
					",");
			joined = joined + (!"".equals(joined) ? "," + re : re);
		}
		//phone处理
		if (phone != null && !"".equals(phone)) {
			String re2 = phone.replaceAll("[,|，|、|\\\\|\\/]",
					",");
			joined = joined + (!"".equals(joined) ? "," + re2 : re2);
		}
		// An empty piece between two separators gives a menu option with an empty number; trailing
		// empty pieces are dropped by split.
		String[] phoneArray = joined.split(",");
		for (int i = 0; i< phoneArray.length; i++) {

			//手机号可同时打电话和发短信
			if (phoneArray[i].matches("^[1][3|4|5|6|7|8|9]\\d{9}$")) {
				// Numbers matching the mobile pattern get both a call and an SMS option; in the
				// example above, index 0 gets only a call, and 1 and 2 get both.
				dialOptions.add(phoneArray[i] + "  打电话");
				dialOptions.add(phoneArray[i] + "  发短信");
				// Keys carry the array index i, which is how the popup handler finds the number
				// again.
				phoneNumbers.put("phoneCall" + i, phoneArray[i]);
				phoneNumbers.put("phoneSms" + i, phoneArray[i]);
			} else {
				dialOptions.add(phoneArray[i] + "  打电话");
				phoneNumbers.put("phoneCall" + i, phoneArray[i]);
			}
		}
		// The array is returned so the popup can match the chosen label back to an index.
		return phoneArray;
	}
	
	// 根据一定数量的电话号码生成对应的操作选项弹出菜单
	private void showPhoneOptionsDialog(final View anchor,final ArrayList<String> options,final Map<String, String> phoneMap,final String []phoneNumbers) {
		// The labels shown in the popup are the same list that the handler reads by position.
		PopupMenuHelper.show(anchor.getContext(), anchor, options,
				null, new OperItemClickListener() {
					@Override
					public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The number is found by the label's "number plus two spaces" prefix; with
						// duplicate numbers the first index wins, and both hold the same value.
						String option = options.get(position);
						for (int i = 0; i < phoneNumbers.length; i++) {
							// 只处理所选选项对应的号码
							if (!option.startsWith(phoneNumbers[i] + "  ")) {
								continue;
							}
							// The label suffix decides the action; an SMS opens the message screen
							// with the number filled in.
							if (option.endsWith("发短信")) { // 点击了发短信菜单
								// 打开发短信界面
								Intent intent = new Intent(
										Intent.ACTION_SENDTO,
										Uri.parse("smsto:"
												+ phoneMap
														.get("phoneSms" + i)));
								view.getContext().startActivity(intent);
							} else if (option.endsWith("打电话")) { // 点击了打电话菜单
              
								// Calls go through the server, not straight to the dialer.
								dialPhone(view.getContext(), 
										phoneMap.get("phoneCall" + i),view);
								
							}
							// Only the first matching index is handled.
							break;
						}
						// Runs whether or not any index matched.
						MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) anchor);
					}
				});
		
		
	}
	
	// 拨打电话
	private void dialPhone(final Context context, final String phone,final View anchor) {
		
		// The number is sent as msgContent; the response's keys decide what the user sees.
		RequestParams params = new RequestParams();
		params.put("msgContent", phone);
		HttpUtils
				.request("Dial/dialWithMobile",
						params, new JsonResponseHandler() {
							@Override
							public void onSuccess(String content) {

								// Keys are tested in this order and only the first one present is
								// acted on; a response with none of them shows nothing.
								if (JsonUtil.hasError(content)) {
									ToastUtils
											.showToast(context, R.string.backend_data_request_fail);
								} else {
									// nulltoken and nullNumber give fixed toasts; cmdError and
									// dialError carry a code for showDialErrorTip.
									if (JsonUtil.hasKey(content,
											"nulltoken")) {
										ToastUtils
												.showToast(
														context,
														R.string.kefu53_not_get_token_value);
									} else if (JsonUtil.hasKey(content,
											"nullNumber")) {
										ToastUtils
												.showToast(
														context,
														R.string.kefu53_dial_phone_number_isnull);
									} else if (JsonUtil.hasKey(content,
											"cmdError")) {
										String errorCode = JsonUtil
												.getValue(content,
														"cmdError");
										showDialErrorTip(context,
												errorCode);
									} else if (JsonUtil.hasKey(content,
											"dialError")) {
										String errorCode = JsonUtil
												.getValue(content,
														"dialError");
										showDialErrorTip(context,
												errorCode);
									}  else if (JsonUtil.hasKey(content,
											"commonUser")) {
									   // Only for commonUser is the system dialer opened with the
									   // number filled in; ACTION_DIAL does not place the call
									   // itself.
									   Intent intent = new Intent(Intent.ACTION_DIAL ,Uri.parse("tel:"+phone));
									  anchor.getContext().startActivity(intent);
									} else if (JsonUtil.hasKey(content,
											"success")) {

									}
								}

							}

						});

	}
	
	// 显示拨打电话过程中错误状态码提示
	private void showDialErrorTip(Context context, String errorCode) {
		// Each listed code shows its own toast, and any other number shows nothing; a code that is
		// not a number makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(errorCode)) {
		case 413:
			ToastUtils.showToast(context, R.string.kefu53_interface_called_token_fail);
			break;
		case 414:
			ToastUtils.showToast(context, R.string.kefu53_interface_called_token_expires);
			break;
		case 502:
			ToastUtils.showToast(context, R.string.kefu53_system_error);
			break;
		case 1000:
			ToastUtils
					.showToast(context, R.string.kefu53_click_on_the_dial_switch_is_not_open);
			break;
		case 1001:
			ToastUtils
					.showToast(context, R.string.kefu53_click_on_the_dial_number_is_not_found);
			break;
		case 1002:
			ToastUtils.showToast(context, R.string.kefu53_dial_failure);
			break;
		}
	}

}
