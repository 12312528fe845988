/*
 * Adds a tappable icon beside each field value of a read-only customizable layout and runs an
 * action that matches the field type when it is tapped. launchCustomizableLayout gives
 * CustomizableLayoutActivity a binder that calls addActionIcon for each field; the icon image and
 * the tap handling both branch on the same field type strings. Taps open a related record page, a
 * phone menu, a map, a search page, a chat link or an email app. They read the field's text from
 * the row map under the field name, and related ids under the field name plus "-value". The phone
 * menu keeps its numbers, labels and number map in static fields, which showPhoneActions rebuilds
 * on every call with a non-empty value.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactHomePageActivity;
import com.velnorel.tubaobao.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldActionHelper {
	/**
	 * Read by launchCustomizableLayout as the second detail flag; it stays false until setEditable
	 * is called.
	 */
	private static boolean editable;

	/**
	 * @param entityName 实体名字
	 * @param entityId
	 */
	public static void launchCustomizableLayout(Context context,
			final String entityName, String entityId,
			OnPopMenuShowListener popMenuListener,
			CustomizableLayoutActivity.LayoutLoadListener layoutListener,
			CustomizableLayoutActivity.ErrorMessageCallback errorCallback) {
		// Binder called by the layout activity for each field row; it captures entityName so the
		// tap handlers receive it.
		final CustomizableLayoutActivity.FieldViewBinder fieldBinder = new CustomizableLayoutActivity.FieldViewBinder() {
			@Override
			public void bindFieldView(final Context context,
					LinearLayout valueLayout, CustomizableLayoutField field,
					final Map<String, String> map) {

				final String fieldName = field.getFieldName();
				final String fieldType = field.getFieldType();
				final String lookupEntity = field.getLookupEntity();
				addActionIcon(context, valueLayout, fieldName,
						fieldType, lookupEntity, entityName, map);
				
			}
		};
		// Called before the load, with false and the current static editable value.
		CustomizableLayoutActivity.setDetailFlags(false, editable);
		// The two empty strings fill the parameters between entityId and the listeners.
		CustomizableLayoutActivity.loadReadOnlyLayout(context,
				entityName, entityId, "", "", popMenuListener, layoutListener,
				fieldBinder, errorCallback);
	}

	/**
	 * Static, so the value holds for every later launch until it is set again.
	 */
	public static void setEditable(boolean editable){
		FieldActionHelper.editable = editable;
	}
	/**
	 * 根据字段类型在字段后添加操作图标及其点击事件
	 * @param context
	 * @param layout:父级组件
	 * @param fieldName：字段名称
	 * @param fieldType：字段类型
	 * @param lookupEntity：关联实体名称，为"User"，"BusinessUnit"，"Subject"，"Area"，"AuditFlowStep"之一时不提供跳转
	 * @param entityName：实体名字
	 * @param map：map包含某个字段的值
	 */
	private static void addActionIcon(final Context context,
			LinearLayout layout, final String fieldName,
			final String fieldType, final String lookupEntity,final String entityName,
			final Map<String, String> map) {

		// One icon view is built for every field; what it shows and whether it is attached depend
		// on fieldType, which must be non-null because equals is called on it.
		ImageView imageViews = new ImageView(context);
		
		// The size is a 38dp square converted to pixels, but the padding is in raw pixels: 7/14
		// left/right for action icons, 7/7 for the blank fallback.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				DensityUtils.dip2px(context, 38.0F), DensityUtils.dip2px(context, 38.0F));
		
		imageViews.setLayoutParams(layoutParams);
		imageViews.setPadding(7, 18, 14, 18);

		if (fieldType.equals("Lookup")) {
			// Lookups to these five entities get a transparent image in the same slot instead of
			// the share icon, and their taps do nothing below.
			if ("User".equals(lookupEntity)
					|| "BusinessUnit".equals(lookupEntity)
					|| "Subject".equals(lookupEntity)
					|| "Area".equals(lookupEntity)
					|| "AuditFlowStep".equals(lookupEntity)) {
				imageViews.setImageResource(R.drawable.transparent_bg_50);
				layout.addView(imageViews);
			} else {
				imageViews.setImageResource(R.drawable.account_home_page_activity_contact_share);
				layout.addView(imageViews);
			}
		} else if (fieldType.equals("phone")) {
			imageViews.setImageResource(R.drawable.account_ccontact_home_phone);
			layout.addView(imageViews);
		} else if (fieldType.equals("Location")) {
			imageViews
					.setImageResource(R.drawable.account_ccontact_home_address);
			layout.addView(imageViews);
		} else if (fieldType.equals("url")) {
			imageViews.setImageResource(R.drawable.account_ccontact_home_basic);
			layout.addView(imageViews);
		} else if (fieldType.equals("qq")) {
			imageViews.setImageResource(R.drawable.account_ccontact_home_qq);
			layout.addView(imageViews);
		} else if (fieldType.equals("email")) {
			imageViews
					.setImageResource(R.drawable.account_ccontact_home_email0);
			layout.addView(imageViews);
		} else if (fieldType.equals("Picture") || fieldType.equals("attachment")) {
			// Picture and attachment fields get no icon: the view is hidden and never added, so
			// its click listener cannot fire.
			imageViews.setVisibility(View.GONE);
		} else {
			imageViews.setPadding(7, 18, 7, 18);
			imageViews.setImageResource(R.drawable.transparent_bg_50);
			layout.addView(imageViews);
		}

		// The listener repeats the type dispatch used for the image; weibo, wechat and any type
		// without a branch ignore taps.
		imageViews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fieldType.equals("Lookup")) {
					if ("User".equals(lookupEntity)
							|| "BusinessUnit".equals(lookupEntity)
							|| "Subject".equals(lookupEntity)
							|| "Area".equals(lookupEntity)
							|| "AuditFlowStep".equals(lookupEntity)) {

					} else {
						// The lookup entity is passed as the target type of the page to open.
						openHomePage(context,lookupEntity,fieldName,entityName,v,map);
					}

				} else if (fieldType.equals("phone")) {
					showPhoneActions(context, fieldName,entityName, v, map);
				} else if (fieldType.equals("Location")) {
					openMap(context, fieldName, entityName, map);
				} else if (fieldType.equals("url")) {

					// The field value is encoded and appended to the search address.
					String baidu = map.get(fieldName);

					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri
							.parse("http://www.baidu.com/s?wd=" + Uri.encode(baidu));
					intent.setData(content_url);
					context.startActivity(intent);

				} else if (fieldType.equals("qq")) {

					// The raw field value becomes the uin parameter of a chat-launch URI.
					String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin="
							+ map.get(fieldName);
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(qqUrl)));

				} else if (fieldType.equals("email")) {
					sendEmail(v, fieldName, map);
				} else if (fieldType.equals("weibo")) {

				} else if (fieldType.equals("wechat")) {

				}

			}
		});

	}

	/**
	 * 打开相关实体首页
	 * @param context
	 * @param entityType
	 * @param fieldName
	 * @param entityName
	 * @param v
	 * @param map
	 */
	protected static void openHomePage(Context context,String entityType,String fieldName,String entityName,View v,Map<String,String> map) {
		// Account and Contact have their own pages; every other type opens the generic page with
		// entityName and entityId extras. For an Account, the "-value" key supplies the id and the
		// plain field key supplies the display name.
		if("Account".equals(entityType)){
			Intent intent = new Intent(context,AccountHomePageActivity.class);
			intent.putExtra("accountId", map.get(fieldName + "-value"));
			intent.putExtra("accountName", map.get(fieldName));
			context.startActivity(intent);
		}else if("Contact".equals(entityType)){
			// The contact page is opened only after a server query returns the contact's name and
			// account fields.
			openContactHomePage(context, map.get(fieldName
					+ "-value"), v);
		}else{
			Intent intent = new Intent(context,GenericHomePageActivity.class);
			intent.putExtra("entityName", entityType);
			intent.putExtra("entityId",map.get(fieldName + "-value"));
			context.startActivity(intent);
		}
	}

	private static void openContactHomePage(final Context context,
			final String contactId, final View view) {
		// Asks for at most one Contact row, with contactName and accountId requested as one string
		// joined by "@@@".
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Contact");

		params.put("fieldNames", "contactName" + "@@@"
				+ "accountId");

		// The id is placed inside a quoted criteria literal, so its single quotes are doubled
		// first; for example a'b becomes a''b.
		params.put("criteria", String.format(
				" (contactId='%s') order by createdOn desc ",
				quoteCriteriaValue(contactId)));
		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// Invalid JSON and an empty result both end in the same request_data_wrong
						// toast, and no page opens.
						if (!JsonUtil.isValidJson(response)) {
							Toast.makeText(
									view.getContext(),
									view.getContext().getString(
											R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							List<Map<String, String>> resultDataList = JsonUtil
									.parseListViewEntity(response).getData();
							if (resultDataList.size() > 0) {

								// In the returned row, the plain accountId key is sent as the
								// account name and accountId-value as the account id, following
								// the same text and "-value" split as the field map.
								Intent intent = new Intent(view.getContext(),
										ContactHomePageActivity.class);
								intent.putExtra("contactId",
										contactId);
								intent.putExtra("contactName",
										resultDataList.get(0).get(
												"contactName"));
								intent.putExtra(
										"accountId",
										resultDataList
												.get(0)
												.get("accountId"
														+ "-value"));
								intent.putExtra(
										"accountName",
										resultDataList.get(0).get(
												"accountId"));
								view.getContext().startActivity(intent);
							} else {
								Toast.makeText(
										view.getContext(),
										view.getContext().getString(
												R.string.request_data_wrong),
										Toast.LENGTH_SHORT).show();
							}

						}

					}

				});
	}
	
	/**
	 * Doubles each single quote for the criteria literal; null is returned as null.
	 */
	private static String quoteCriteriaValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * Shared by showPhoneActions, splitPhoneNumbers and the popup click listener: the split
	 * numbers, keys phoneCall<i> and phoneSms<i> mapped to the number at index i, and the menu
	 * labels in display order.
	 */
	private static String[] phoneNumbers;
	private static Map<String, String> phoneNumberMap;
	private static ArrayList<String> popMenuItems;
	/**
	 * 弹出电话号码的打电话、发短信菜单
	 * @param context
	 * @param field
	 * @param entityName
	 * @param v
	 * @param map
	 */
	private static void showPhoneActions(final Context context,
			final String field,final String entityName, final View v,
			final Map<String, String> map) {
		
		String phoneString = map.get(field);

		// A null or empty value shows a toast and returns before the shared menu state is touched.
		if (phoneString == null || "".equals(phoneString)) {
			ToastUtils.showToast(context,
					R.string.contact_has_not_phone_number);
			return;
		}
		// Order matters: the map and list are replaced before splitPhoneNumbers fills them, and
		// the popup is shown afterwards, so it receives the filled list.
		phoneNumberMap = new HashMap<String, String>(); // 清空
		popMenuItems = new ArrayList<String>();
		FieldActionHelper.phoneNumbers = splitPhoneNumbers(phoneString);
		// The listener reads the static fields when a tap happens, not when the menu opens.
		PopupMenuHelper.show(v.getContext(), v, popMenuItems, null,
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Items look like "<number>  <action>" with two spaces. The prefix match
						// recovers index i; a number listed twice uses the first matching index
						// only.
						String selected = popMenuItems.get(position);
						for (int i = 0; i < phoneNumbers.length; i++) {
							// 只处理所选菜单项对应的号码
							if (!selected.startsWith(phoneNumbers[i] + "  ")) {
								continue;
							}
							// The SMS branch reads phoneSms<i>, which splitPhoneNumbers stores
							// only for mobile-format numbers, the same ones that got a 发短信 item.
							if (selected.endsWith("发短信")) {
								Intent intent;
								intent = new Intent(
										Intent.ACTION_SENDTO,
										Uri.parse("smsto:"
												+ phoneNumberMap.get("phoneSms"
														+ i)));
								view.getContext().startActivity(intent);
							} else if (selected.endsWith("打电话")) {
								Intent intent;
								intent = new Intent(
										Intent.ACTION_DIAL,
										Uri.parse("tel:"
												+ phoneNumberMap.get("phoneCall"
														+ i)));
								view.getContext().startActivity(intent);
							}
							break;
						}
					}
				});
	}
	
	
	/**
	 * 通过,，、\/字符分割电话号码。例如 12345678900,12345678900、12345678900/12345678900
	 * 
	 * @param phoneNumbers
	 * @return 分割后的号码
	 */
	private static String[] splitPhoneNumbers(String phoneNumbers) {
		boolean flag = false;
		String numbers = "";
		if (phoneNumbers != null && !"".equals(phoneNumbers)) {
			// The character class matches comma, full-width comma, 、, backslash and slash, and
			// also '|'; each match becomes a plain comma.
			String regEx = "[,|，|、|\\\\|\\/]";
			String numberPhones = phoneNumbers.replaceAll(regEx, ",");
			numbers = numbers + (flag ? "," + numberPhones : numberPhones);
			flag = true;
		}
		// Example: "13900000000、010-1234" becomes "13900000000,010-1234" and splits into two
		// entries.
		String[] numberAttr = numbers.toString().split(",");

		for (int i = 0; i < numberAttr.length; i++) {
			// Only 11-digit numbers that start with 1 followed by 3 to 9 get an SMS item. In the
			// example, index 0 gets both items plus phoneCall0 and phoneSms0, and index 1 gets
			// only a call item and phoneCall1. An empty piece between two adjacent separators
			// still becomes a call item.
			if (numberAttr[i]
					.matches("^[1][3|4|5|6|7|8|9]\\d{9}$")) {
				popMenuItems.add(numberAttr[i] + "  打电话");
				popMenuItems.add(numberAttr[i] + "  发短信");
				phoneNumberMap.put("phoneCall" + i, numberAttr[i]);
				phoneNumberMap.put("phoneSms" + i, numberAttr[i]);
			} else {
				popMenuItems.add(numberAttr[i] + "  打电话");
				phoneNumberMap.put("phoneCall" + i, numberAttr[i]);
			}

		}
		// The indices of the returned array are the <i> suffixes used in phoneNumberMap.
		return numberAttr;
	}
	/**
	 * 在地图上打开地址
	 * @param context
	 * @param fieldName
	 * @param entityName
	 * @param map
	 */
	private static void openMap(Context context, final String fieldName,
			final String entityName, final Map<String, String> map) {
		String addressString = map.get(fieldName);

		// A value containing the location separator holds an address plus coordinates; any other
		// value is sent as plain address text for an address search.
		if (addressString.indexOf(FileDownloader.LOCATION_SEPARATOR) > -1) {

			String[] array = addressString.split(FileDownloader.LOCATION_SPLIT_REGEX);
			String address = array[0];

			if (array.length > 1) {
				// The second part is read as "longitude,latitude"; for example "116.4,39.9" gives
				// longitude 116.4 and latitude 39.9, sent with the address as a coordinate search.
				String[] xy = array[1].split(",");

				float longtitude = Float.parseFloat(xy[0]);
				float latitude = Float.parseFloat(xy[1]);

				Intent intent1 = new Intent(context,ShowAddressOnMapActivity.class);

				intent1.putExtra("longitude", longtitude);
				intent1.putExtra("latitude", latitude);
				intent1.putExtra("address", address);
				intent1.putExtra("searchType",
						"CoordinateSearch");
				
				context.startActivity(intent1);

			} else {
				// If the separator is present but no coordinate part follows it, a not-found toast
				// is shown instead.
				Toast.makeText(context, "未找到该地址", Toast.LENGTH_LONG).show();
			}

		} else {
			Intent intent2 = new Intent(context,ShowAddressOnMapActivity.class);
			intent2.putExtra("searchType","AddressSearch");
			intent2.putExtra("address", addressString);
			context.startActivity(intent2);
		}
	}
	/**
	 * 发送邮件
	 * @param v
	 * @param fieldName
	 * @param map
	 */
	private static void sendEmail(View v,String fieldName,Map<String,String> map){
		Uri uri = Uri.parse("mailto:" + map.get(fieldName));
		//判断有多少个app可以使用
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
		// Counts the activities that can handle the mailto intent: none shows a toast, more than
		// one opens a chooser, and exactly one is started directly.
		List<ResolveInfo> localList = v.getContext().getPackageManager().queryIntentActivities(intent, 0);  
		 // 哪个都没有，就提示。  
		if (localList.size() < 1) {  
			ToastUtils.showToast(v.getContext(), "没有找到可以使用的应用");  
		} else if(localList.size() > 1) {  
			// 多个的话，让用户选择  
			Intent chooseIntent = Intent.createChooser(intent,"请选择应用");  
			v.getContext().startActivity(chooseIntent);
		} else{  
			// 一个的话  
			v.getContext().startActivity(intent);
		}  
	}
}
