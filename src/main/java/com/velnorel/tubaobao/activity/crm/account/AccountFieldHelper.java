/*
 * Adds a tappable action icon beside the fields of a read-only customizable CRM record layout and
 * turns a tap into a web search, map view, related-record page, phone or SMS action, QQ chat or
 * email. initFieldViews hands layout loading to CustomizableLayoutActivity.loadReadOnlyLayout and
 * plugs in a binder that calls addFieldIcon with each bound field and the record's data map.
 * addFieldIcon picks the icon by field name first, then by field type, and its click listener
 * checks in the same order to pick the action. The phone popup works through three static fields:
 * showPhoneActions recreates them, splitPhoneNumbers fills them, and the popup listener reads them
 * later, so opening another phone popup replaces the state the earlier one relies on.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.popup.menu.listener.OperItemClickListener;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.common.MyMessageWebViewActivity;
import com.velnorel.tubaobao.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.tubaobao.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.model.CustomizableLayoutField;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CRM客户信息字段辅助类。
 */
public class AccountFieldHelper {

	/**
	 * 设置初始化字段视图
	 */
	public static void initFieldViews(final Context context,
			final String entityName, final String entityId,
			OnPopMenuShowListener onPopMenuShow,
			CustomizableLayoutActivity.LayoutLoadListener loadListener,
			CustomizableLayoutActivity.ErrorMessageCallback errorMessageCallback) {
		// 调用框架初始化字段视图，完成大部分公共部分的初始化
		CustomizableLayoutActivity.loadReadOnlyLayout(context, entityName, entityId, "", "",
				onPopMenuShow, loadListener, new CustomizableLayoutActivity.FieldViewBinder() {

					// The framework calls this with the field's row layout and the record's field
					// values; the binder's only job is to append the icon through addFieldIcon.
					@Override
					public void bindFieldView(Context context, LinearLayout fieldLayout,
							CustomizableLayoutField field,
							Map<String, String> data) {

						addFieldIcon(context, fieldLayout, field.getFieldName(),
								field.getFieldType(), field.getLookupEntity(),
								entityName, data);
					}
				}, errorMessageCallback);
	}

	/**
	 * The branch order matters: the name checks for accountName, shortName and address come before
	 * every type check, so a field named address gets the map icon and map action even if its type
	 * is phone. The click listener below uses the same order, so the icon and the action stay in
	 * step.
	 */
	private static void addFieldIcon(final Context context,
			LinearLayout fieldLayout, final String fieldName,
			final String fieldType, final String lookupEntity,
			final String entityName, final Map<String, String> map) {
		ImageView fieldIconView = new ImageView(context);
		fieldLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The icon is a 40dp square, but the padding on the next line is in raw pixels, so it does
		// not scale with screen density.
		LayoutParams imgLp = new LayoutParams(DensityUtils.dip2px(context, 40.0F),
				DensityUtils.dip2px(context, 40.0F));
		fieldIconView.setLayoutParams(imgLp);
		fieldIconView.setPadding(7, 18, 14, 18);

		// 跳转到百度
		if (fieldName.equals("accountName")) {
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_baidu);
			fieldLayout.addView(fieldIconView);
			// 跳转到百度
		} else if (fieldName.equals("shortName")) {
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_basic);
			fieldLayout.addView(fieldIconView);
		} else if (fieldName.equals("address")) {
			// 定位
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_address);
			fieldLayout.addView(fieldIconView);
		} else if (fieldType.equals("Picture")) {
			// Picture and attachment icons are hidden and never added to the row, so their click
			// listener can never fire.
			fieldIconView.setVisibility(View.GONE);
		} else if (fieldType.equals("attachment")) { // 附件
			fieldIconView.setVisibility(View.GONE);
		} else if (fieldType.equals("Lookup")) {
			if ("User".equals(lookupEntity)
					|| "BusinessUnit".equals(lookupEntity)
					|| "Subject".equals(lookupEntity)
					|| "Area".equals(lookupEntity)) {
				// These four lookup kinds get a transparent image so the row keeps the same width;
				// the click listener deliberately does nothing for them.
				fieldIconView.setImageResource(R.drawable.transparent_bg_50);
				fieldLayout.addView(fieldIconView);
			} else {
				fieldIconView
						.setImageResource(R.drawable.account_home_page_activity_contact_share);
				fieldLayout.addView(fieldIconView);
			}
		} else if (fieldType.equals("phone") || "phone".equals(fieldName)) {
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_phone);
			fieldLayout.addView(fieldIconView);
		} else if (fieldType.equals("Location")) {
			// 定位
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_address);
			fieldLayout.addView(fieldIconView);
		} else if (fieldType.equals("url")) {
			// 加载网页
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_basic);
			fieldLayout.addView(fieldIconView);
		} else if (fieldType.equals("qq")) {
			// 跳转到qq
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_qq);
			fieldLayout.addView(fieldIconView);
		} else if (fieldType.equals("email")) {
			// 邮件
			fieldIconView.setImageResource(R.drawable.account_ccontact_home_email0);
			fieldLayout.addView(fieldIconView);
		} else {
			// For any other field, a transparent placeholder with symmetric padding keeps rows
			// aligned; a tap on it starts nothing.
			fieldIconView.setPadding(7, 18, 7, 18);
			fieldIconView.setImageResource(R.drawable.transparent_bg_50);
			fieldLayout.addView(fieldIconView);
		}

		// 图标响应
		fieldIconView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// The field's value becomes the wd query of a Baidu search. It is passed to the
				// in-app web view through the loadUrl extra.
				if (fieldName.equals("accountName")) {
					// 跳转到百度检索该地址

					// 百度地址
					String baiduUrl = "http://www.baidu.com/s?wd="
							+ map.get(fieldName);
					Intent baiduIntent = new Intent(context,
							MyMessageWebViewActivity.class);
					baiduIntent.putExtra("loadUrl", baiduUrl);
					context.startActivity(baiduIntent);

				} else if (fieldName.equals("shortName")) {
					// 跳转到百度检索该地址

					// 百度地址
					String baiduUrl = "http://www.baidu.com/s?wd="
							+ map.get(fieldName);
					Intent baiduIntent = new Intent(context,
							MyMessageWebViewActivity.class);
					baiduIntent.putExtra("loadUrl", baiduUrl);
					context.startActivity(baiduIntent);

				} else if (fieldName.equals("address")) { // 跳转到地图获取定位

					openAddressOnMap(context, fieldName, entityName, map);

				} else if (fieldType.equals("Lookup")) {
					if ("User".equals(lookupEntity)
							|| "BusinessUnit".equals(lookupEntity)
							|| "Subject".equals(lookupEntity)
							|| "Area".equals(lookupEntity)) {

					} else {

						openEntityHomePage(context, lookupEntity, fieldName,
								entityName, view, map);
					}
				} else if (fieldType.equals("phone")
						|| "phone".equals(fieldName)) {
					showPhoneActions(context, fieldName, entityName, view, map);
				} else if (fieldType.equals("Location")) { // 跳转到地图获取定位
					openAddressOnMap(context, fieldName, entityName, map);
				} else if (fieldType.equals("url")) {
					// 加载网页
					String url = map.get(fieldName);
					if (!url.startsWith("http://")
							&& !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent intent = new Intent(context,
							MyMessageWebViewActivity.class);
					intent.putExtra("loadUrl", url);
					context.startActivity(intent);
				} else if (fieldType.equals("qq")) {
					// 跳转到qq
					String url = "mqqwpa://im/chat?chat_type=wpa&uin="
							+ map.get(fieldName);
					Intent qqIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					// resolveActivity with MATCH_DEFAULT_ONLY checks that some installed app
					// handles the mqqwpa scheme before starting it. Without this check,
					// startActivity would throw when no such app exists. Otherwise a toast is
					// shown.
					if (context.getPackageManager().resolveActivity(qqIntent,
							PackageManager.MATCH_DEFAULT_ONLY) != null) {
						context.startActivity(qqIntent);
					} else {
						Toast.makeText(context, "未找到应用", Toast.LENGTH_LONG).show();
					}
				} else if (fieldType.equals("email")) {
					// 发邮件
					sendEmail(view, fieldName, map);
				} else if (fieldType.equals("weibo")) {

				} else if (fieldType.equals("wechat")) {

				}

			}
		});

	}

	/**
	 * Lookup fields hold the display text under fieldName and the linked record's id under
	 * fieldName + "-value". Accounts open directly and other entities open in the generic home
	 * page. Contacts need a server query first, because the contact page also needs the contact's
	 * name and account.
	 */
	protected static void openEntityHomePage(Context context,
			String lookupEntity, String fieldName, String entityName,
			View view, Map<String, String> map) {
		if ("Account".equals(lookupEntity)) {

			Intent intent = new Intent(context, AccountHomePageActivity.class);
			intent.putExtra("accountId", map.get(fieldName + "-value"));
			intent.putExtra("accountName", map.get(fieldName));
			context.startActivity(intent);
		} else if ("Contact".equals(lookupEntity)) {

			openContactHomePage(context, map.get(fieldName + "-value"), view);
		} else {

			Intent i = new Intent(context, GenericHomePageActivity.class);
			i.putExtra("entityName", lookupEntity);
			i.putExtra("entityId", map.get(fieldName + "-value"));
			context.startActivity(i);
		}

	}

	/**
	 * Asks mobileApp/queryListView for at most one Contact row, with only the contactName and
	 * accountId fields, matching the given id.
	 */
	private static void openContactHomePage(final Context context,
			final String contactId, final View view) {
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Contact");
		params.put("fieldNames", "contactName@@@accountId");
		// quoteLiteral doubles single quotes, so an id of O'x goes into the criteria as 'O''x' and
		// cannot end the literal early.
		params.put("criteria", String.format(" (contactId='%s') order by createdOn desc ", quoteLiteral(contactId)));
		HttpUtils.sendRequest("mobileApp/queryListView", params, new JsonResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.hasError(response)) {
					Toast.makeText(view.getContext(),
							view.getContext().getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
				} else {
					// In the result row, the account lookup follows the same convention: the
					// account's display name is under accountId and its id is under
					// accountId-value.
					List<Map<String,String>> list=JsonUtil.parseListViewEntity(response).getData();
					if (list.size()>0) {
						Intent intent = new Intent(view.getContext(), ContactHomePageActivity.class);
						intent.putExtra("contactId", contactId);
						intent.putExtra("contactName", list.get(0).get("contactName"));
						intent.putExtra("accountId", list.get(0).get("accountId-value"));
						intent.putExtra("accountName", list.get(0).get("accountId"));
						view.getContext().startActivity(intent);
					}else {
						Toast.makeText(view.getContext(),
								view.getContext().getString(R.string.request_data_wrong),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private static String quoteLiteral(String value) {
		// A null id passes through unchanged, and String.format then writes the text null into the
		// criteria.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The list returned by splitPhoneNumbers; the popup listener matches each position against the
	 * tapped label.
	 */
	private static String[] phoneNumbers;

	/**
	 * Popup labels in display order, each formatted as the number, two spaces, then the action
	 * word.
	 */
	private static ArrayList<String> actionLabels;

	/**
	 * Maps "phoneCall" + i and "phoneSms" + i to the number at index i of phoneNumbers; the SMS
	 * key exists only for numbers that look like mobile numbers.
	 */
	private static Map<String, String> nameToMap;

	private static void showPhoneActions(final Context context,
			String fieldName, String entityName, final View view,
			Map<String, String> map) {
		// 获取号码
		String phones = map.get(fieldName);
		if (phones == null || "".equals(phones)) {
            ToastUtils.showToast(context, R.string.contact_has_not_phone_number);
			return;
		}
		// The collections must be created before splitPhoneNumbers runs, because it adds into them
		// instead of creating its own.
		nameToMap = new HashMap<String, String>();
		actionLabels = new ArrayList<String>();
		phoneNumbers = splitPhoneNumbers(phones);

		PopupMenuHelper.show(view.getContext(), view, actionLabels, null,
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent, View view,
							int i, long id) {
						// The listener finds the number behind the tapped label by its prefix.
						// Because the two spaces are part of the test, a label for 1234 does not
						// match the number 123. The first matching index j is then used for the
						// nameToMap lookup.
						String clickedText = actionLabels.get(i);

						for (int j = 0; j < phoneNumbers.length; j++) {
							// 只处理所点击条目对应的号码
							if (!clickedText.startsWith(phoneNumbers[j] + "  ")) {
								continue;
							}

							// SMS opens the messaging app through an smsto: URI, while a call goes
							// through dialPhone and the server instead of dialing directly.
							if (clickedText.endsWith("发短信")) {
								Intent intent = new Intent(
										Intent.ACTION_SENDTO,
										Uri.parse("smsto:"
												+ nameToMap.get("phoneSms" + j)));
								view.getContext().startActivity(intent);
							} else if (clickedText.endsWith("打电话")) {
								String number = nameToMap.get("phoneCall" + j);
								// 调用接口拨号
								dialPhone(context,number, view);
							}
							break;
						}

					}
				});

	}

	/**
	 * Sends the number to the Dial/dialWithMobile endpoint as msgContent. The response keys are
	 * checked in order and the first one present decides the outcome. For commonUser, ACTION_DIAL
	 * only opens the system dialer with the number filled in; it does not place the call.
	 */
	private static void dialPhone(final Context context, final String callNumber,
			final View view) {
		// 传递呼叫号码到服务器
		RequestParams params = new RequestParams();
		params.put("msgContent", callNumber);
		
		HttpUtils.sendRequest("Dial/dialWithMobile", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
			
				if (JsonUtil.hasError(response)) {
                    ToastUtils.showToast(context,
							R.string.backend_data_request_fail);
				} else {

					if (JsonUtil.hasKey(response, "nulltoken")) {
                        ToastUtils.showToast(context,
								R.string.kefu53_not_get_token_value);
					} else if (JsonUtil.hasKey(response, "nullNumber")) {
                        ToastUtils
								.showToast(context,
										R.string.kefu53_dial_phone_number_isnull);
					} else if (JsonUtil.hasKey(response, "cmdError")) {
						// cmdError and dialError both carry a numeric code, which
						// showDialErrorCode maps to a message.
						String code = JsonUtil.getValue(response, "cmdError");//错误代码
						showDialErrorCode(context, code);
					} else if (JsonUtil.hasKey(response, "dialError")) {
						String code = JsonUtil.getValue(response, "dialError");//错误代码
						showDialErrorCode(context, code);
					} else if (JsonUtil.hasKey(response, "commonUser")) {
						//普通用户
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + callNumber));
						view.getContext().startActivity(intent);
					} else if (JsonUtil.hasKey(response, "success")) {
						//拨号成功
					}
				}
			}

		});

	}

	/**
	 * 显示拨号错误代码
	 */
	private static void showDialErrorCode(final Context context, final String code) {
		// parseInt throws NumberFormatException for a code that is not a number. Codes not listed
		// below fall to default and show no message.
		switch (Integer.parseInt(code)) {
		case 1000:
            ToastUtils
					.showToast(context,
							R.string.kefu53_click_on_the_dial_switch_is_not_open);
			break;
		case 1001:
            ToastUtils.showToast(context,
					R.string.kefu53_click_on_the_dial_number_is_not_found);
			break;
		case 1002:
            ToastUtils.showToast(context, R.string.kefu53_dial_failure);
			break;
		case 413:
            ToastUtils.showToast(context,
					R.string.kefu53_interface_called_token_fail);
			break;
		case 414:
            ToastUtils.showToast(context,
					R.string.kefu53_interface_called_token_expires);
			break;
		case 502:
            ToastUtils.showToast(context, R.string.kefu53_system_error);
			break;
		default:
			break;
		}
	}

	/**
	 * Inside the character class, the pipes are literal characters, so comma, full-width comma, 、,
	 * backslash, slash and | all become commas before the split. For example, 13812345678/010-1234
	 * splits into two entries. The first matches the mobile pattern and gets both a call and an
	 * SMS label, while the second gets only a call label.
	 */
	private static String[] splitPhoneNumbers(String orgPhones) {
		String phonesAfterCheck = "";

		if (orgPhones != null && !"".equals(orgPhones)) {
			String step1 = orgPhones.replaceAll("[,|，|、|\\\\|\\/]", ",");

			// phonesAfterCheck is still empty here, so only step1 is used as the text to split.
			String phonesToSplit = phonesAfterCheck
					+ (phonesAfterCheck != "" ? "," + step1 : step1);

			phonesAfterCheck = phonesToSplit.toString();
		}

		String[] phones = phonesAfterCheck.toString().split(",");

		for (int i = 0; i < phones.length; i++) {

			// This pattern matches eleven digits that start with 1, where the second digit is 3 to
			// 9; only numbers like that get an SMS entry.
			if (phones[i].matches("^[1][3|4|5|6|7|8|9]\\d{9}$")) {

				actionLabels.add(phones[i] + "  打电话");
				actionLabels.add(phones[i] + "  发短信");

				nameToMap.put("phoneCall" + i, phones[i]);
				nameToMap.put("phoneSms" + i, phones[i]);

			} else {
				actionLabels.add(phones[i] + "  打电话");
				nameToMap.put("phoneCall" + i, phones[i]);
			}

		}

		return phones;

	}

	private static void openAddressOnMap(Context context, String fieldName,
			String entityName, Map<String, String> map) {

		// Accounts open the nearby-location map with the city, address, name and the first phone
		// found under phone or phone2. Other entities open the address map with an address search.
		if (entityName.equals("Account")) {
			String city = map.get("city");
			String address = map.get(fieldName);
			// A location value can carry more after FileDownloader.LOCATION_SEPARATOR; only the
			// text before the first separator is used as the address.
			if (address.contains(FileDownloader.LOCATION_SEPARATOR)) {
				address = address.split(FileDownloader.LOCATION_SPLIT_REGEX)[0];
			}
			String accountName = map.get("accountName");
			String phone = null;
			if (map.containsKey("phone")) {
				phone = map.get("phone");
			} else if (map.containsKey("phone2")) {
				phone = map.get("phone2");
			}
			Intent intent = new Intent();
			intent.putExtra("city", city);
			intent.putExtra("address", address);
			intent.putExtra("accountName", accountName);
			intent.putExtra("phone", phone);
			intent.setClass(context, NewNearbyLocationActivity.class);
			context.startActivity(intent);
		} else {
			String city = map.get("city");
			String address = map.get(fieldName);
			String accountId = map.get("accountId");
			String phone = null;
			if (map.containsKey("phone")) {
				phone = map.get("phone");
			} else if (map.containsKey("mobilePhone")) {
				phone = map.get("mobilePhone");
			}
			Intent intent = new Intent(context,
					ShowAddressOnMapActivity.class);
			intent.putExtra("address", address);
			// The accountId value is sent under the accountName extra.
			intent.putExtra("accountName", accountId);

			intent.putExtra("searchType", "AddressSearch");
			context.startActivity(intent);
		}

	}

	/**
	 * Builds a mailto: URI from the field's value as it stands. queryIntentActivities counts the
	 * apps that can handle it: with none a toast is shown, with several a chooser is shown, and
	 * with exactly one that app starts directly.
	 */
	private static void sendEmail(View view, String fieldName,
			Map<String, String> map) {
		String MailTo = "mailto:";
		String maillist = map.get(fieldName);
		Uri uri = Uri.parse(MailTo + maillist);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		PackageManager pm = view.getContext().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		if (activities.size() < 1) {
			ToastUtils.show(view.getContext(), "没有找到可以使用的应用");
		} else if (activities.size() > 1) {
			Intent in = Intent.createChooser(intent, "请选择应用");
			view.getContext().startActivity(in);
		} else {
			view.getContext().startActivity(intent);
		}
	}
	
}
