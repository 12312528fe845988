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
import com.velnorel.tubaobao.model.HomeEventNumber;
import com.velnorel.tubaobao.model.ListViewField;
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

public class ContactListPanel extends BaseListWidget {
    /**
     * The views, adapter and rows belong to each instance.
     */
    private View rootView;
    private DynamicListViewAdapter contactListAdapter;
    private XListView contactListView;
    private List<Map<String, String>> contactList;
    private ArrayList<ListViewField> fieldList;

    private static String entityName = "Contact";
    /**
     * The fields are sent as one string joined by "@@@". fillContactItem and the click handlers
     * read the same keys from each row.
     */
    private static String contactFieldNames = "contactName@@@accountId@@@jobTitle@@@mobilePhone@@@phone@@@email@@@birthday@@@address@@@QQ@@@weibo@@@city";
    private static String defaultEntityType = "Activity";
    private int firstResult = 0;
    private static int pageSize = 500;
    private int contactCount = 0;

    /**
     * 号码集合
     */
    private static Map<String, String> phoneActionMap;
    /**
     * 号码菜单集合
     */
    private static ArrayList<String> phoneMenuItems;

    public ContactListPanel() {
        super();
    }

    public ContactListPanel(Context context, String p, String p2) {
        super(context, p, p2);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public View createView() {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        rootView = inflater.inflate(
                R.layout.account_home_page_activity_contact_list_layout_view,
                null);

        contactListView = (XListView) rootView
                .findViewById(R.id.account_home_page_activity_contact_listview);

        contactListView.setDividerHeight(0);

        contactListView.setPullRefreshEnable(false);
        contactListView.setPullLoadEnable(false);

        RequestParams params = new RequestParams();
        // The offset is reset on every createView, so each view requests from the first row.
        firstResult = 0;
        params.put("firstResult", firstResult);
        params.put("maxResults", pageSize);
        params.put("entityName", entityName);
        params.put("fieldNames", contactFieldNames);
        params.put("criteria", getCriteria());

        // The request is asynchronous, so createView returns rootView before any rows arrive, and
        // the list is filled later in onSuccess.
        HttpUtils.post("mobileApp/queryListView", params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(String content) {
                        LogUtils.logError("AsyncHttpClient", content);

                        if (JsonUtil.hasError(content)) {
                            Toast.makeText(getContext(), R.string.request_data_wrong,
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            DynamicListViewJsonEntity fieldModel = JsonUtil
                                    .parseListViewEntity(content);
                            contactCount = fieldModel.getData().size();
                            contactList = fieldModel.getData();
                            fieldList = (ArrayList<ListViewField>) fieldModel
                                    .getFieldList();
                            // A result shorter than pageSize means there is nothing more to load.
                            // Pull loading is disabled anyway, so only the first 500 rows are ever
                            // requested.
                            if (contactCount < pageSize) {
                                contactListView.stopLoadMore();
                            }

                            ItemViewBinder itemViewBinder = new ItemViewBinder() {
                                @Override
                                public void bindView(int position, View view,
                                              ViewGroup parent,
                                              Map<String, String> map) {
                                    fillContactItem(view, map);
                                }
                            };
                            // This sorts the same list that contactList refers to, ordered by
                            // contactName, before the adapter is built from it.
                            Collections.sort(fieldModel.getData(), new FieldComparator("contactName"));
                            contactListAdapter = new DynamicListViewAdapter(getContext(),
                                    fieldModel,
                                    "AccountHomePageDLV$",
                                    R.layout.account_home_page_activity_contact_listview_item_layout,
                                    "", "");

                            contactListAdapter.setOnGetViewListener(itemViewBinder);

                            setItemControlClicks(contactListAdapter);

                            contactListAdapter
                                    .setOnItemClickListener(new ItemClickListener() {
                                        @Override
                                        public void onClick(
                                                View view,
                                                Map<String, String> map) {

                                            String contactId = map.get("contactId");
                                            String contactName = map.get("contactName");
                                            // In the row map, "accountId-value" holds the account
                                            // id and "accountId" holds its display name.
                                            String accountId = map.get("accountId-value");
                                            String accountName = map.get("accountId");

                                            Intent intent = new Intent(getContext(), ContactHomePageActivity.class);
                                            intent.putExtra("contactId", contactId);
                                            intent.putExtra("contactName", contactName);
                                            intent.putExtra("accountId", accountId);
                                            intent.putExtra("accountName", accountName);
                                            intent.putExtra("pageStatus", "READONLYPAGE");
                                            getContext().startActivity(intent);
                                        }
                                    });

                            contactListView.setAdapter(contactListAdapter);
                            //联系人数量为零时显示
                            if (contactCount == 0) {
                                LayoutInflater inflater = LayoutInflater
                                        .from(getContext());
                                View tipView = inflater.inflate(
                                        R.layout.page_no_data_tips, (ViewGroup) rootView, false);

                                TextView remind = (TextView) tipView
                                        .findViewById(R.id.page_no_data_remind);
                                remind.setText(R.string.current_no_data_relate_record);
                                ((ViewGroup) rootView).addView(tipView);
                                contactListView.stopLoadMore();
                            }
                            // Counts are posted even when they are zero, so the home tab numbers
                            // are always updated after a successful load.
                            EventBus.getDefault().post(new HomeEventNumber(contactCount, 3));
                            EventBus.getDefault().post(new CustomizableHomeNumber(
                                    contactCount, getEntityName()));

                        }
                    }
                });

        return rootView;
    }

    private void fillContactItem(View view, Map<String, String> map) {
        TextView mobilePhone = (TextView) view
                .findViewById(R.id.AccountHomePageDLV$tvMobilePhone);
        TextView phone = (TextView) view
                .findViewById(R.id.AccountHomePageDLV$tvPhone);
        ImageView callPhone = (ImageView) view
                .findViewById(R.id.AccountHomePageDLV$ivCallPhone);
        TextView address = (TextView) view
                .findViewById(R.id.AccountHomePageDLV$tvAddress);
        ImageView eventMap = (ImageView) view
                .findViewById(R.id.AccountHomePageDLV$ivEventMap);
        TextView email = (TextView) view
                .findViewById(R.id.AccountHomePageDLV$tvEmail);
        ImageView emailImg = (ImageView) view
                .findViewById(R.id.AccountHomePageDLV$ivEmaliImg);
        TextView QQ = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvQQ);
        ImageView QQImg = (ImageView) view
                .findViewById(R.id.AccountHomePageDLV$ivQQImg);
        TextView weibo = (TextView) view
                .findViewById(R.id.AccountHomePageDLV$tvWeibo);

        TextView jobTitle = (TextView) view.findViewById(R.id.AccountHomePageDLV$tvJobTitleCode);
        LinearLayout phoneEvent = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvPhoneEvent);
        LinearLayout addressEvent = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvAddressEvent);
        LinearLayout emailEvent = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvEmailEvent);
        LinearLayout QQEvent = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvQQEvent);
        LinearLayout weiboEvent = (LinearLayout) view.findViewById(R.id.AccountHomePageDLV$tvWeiboEvent);

        String phone1 = map.get("mobilePhone");
        String phone2 = map.get("phone");
        String address1 = map.get("address");
        String email1 = map.get("email");
        String QQ1 = map.get("QQ");
        String weibo1 = map.get("weibo");
        String jobTitle1 = map.get("jobTitle");

        // If both numbers exist, both views show. If only the mobile number exists, the landline
        // view is hidden but keeps its space. If only the landline exists, it is moved into the
        // mobile view. If neither exists, the whole phone row is removed.
        if (phone1 != null && !"".equals(phone1)) {
            if (phone2 == null || "".equals(phone2)) {
                phone.setVisibility(View.INVISIBLE);
            }
        } else if (phone2 != null && !"".equals(phone2)) {
            mobilePhone.setText(phone2);
            phone.setVisibility(View.INVISIBLE);
        } else {
            phoneEvent.setVisibility(View.GONE);
        }
        if (address1 == null || "".equals(address1)) {
            addressEvent.setVisibility(view.GONE);
        } else {
            address.setText(address1);
        }

        if (email1 == null || "".equals(email1)) {
            emailEvent.setVisibility(view.GONE);
        }

        if (QQ1 == null || "".equals(QQ1)) {
            QQEvent.setVisibility(view.GONE);
        }

        if (weibo1 == null || "".equals(weibo1)) {
            weiboEvent.setVisibility(view.GONE);
        }

        //判断权限非空
        for (int i = 0; i < fieldList.size(); i++) {
            // Unreadable fields are masked only when they hold a value. Empty fields stay as set
            // by the visibility checks above.
            if (!fieldList.get(i).isReadable()) {
                String fNmae = fieldList.get(i).getFieldName();

                if ("mobilePhone".equals(fNmae)) {
                    if (!"".equals(phone1) && phone1 != null) {
                        mobilePhone.setText("权限内不可见");
                    }
                } else if ("phone".equals(fNmae)) {
                    // This follows the slot choice made above. When the mobile number is empty,
                    // the landline was written into the mobile view, so the mask goes there.
                    if (!"".equals(phone2) && phone2 != null) {
                        if (phone1 != null && !"".equals(phone1)) {
                            phone.setText("权限内不可见");
                        } else
                            mobilePhone.setText("权限内不可见");
                    }
                } else if ("address".equals(fNmae)) {
                    if (!"".equals(address1) && address1 != null) {
                        address.setText("权限内不可见");
                    }
                } else if ("email".equals(fNmae)) {
                    if (!"".equals(email1) && email1 != null) {
                        email.setText("权限内不可见");
                    }

                } else if ("QQ".equals(fNmae)) {
                    if (!"".equals(QQ1) && QQ1 != null) {
                        QQ.setText("权限内不可见");
                    }
                } else if ("weibo".equals(fNmae)) {
                    if (!"".equals(weibo1) && weibo1 != null) {
                        weibo.setText("权限内不可见");
                    }
                } else if ("jobTitle".equals(fNmae)) {
                    if (!"".equals(jobTitle1) && jobTitle1 != null) {
                        jobTitle.setText("权限内不可见");
                    }
                }
            }
        }
    }

    private void setItemControlClicks(DynamicListViewAdapter listViewAdapter) {
        Map<String, ItemClickListener> itemControlClickListenerMap = new HashMap<String, ItemClickListener>();

        itemControlClickListenerMap.put("AccountHomePageDLV$ivCallPhone", new ItemClickListener() {
            @Override
            public void onClick(View view, Map<String, String> map) {
                // Spaces are removed before the empty check, so a value made only of spaces counts
                // as no number.
                String phone1 = map.get("mobilePhone") == null ? null : map.get("mobilePhone").replace(" ","");
                String phone2 = map.get("phone") == null ? null : map.get("phone").replace(" ","");
                if ((phone1 == null || "".equals(phone1))
                        && (phone2 == null || "".equals(phone2))) {
                    ToastUtils.showToast(view.getContext(),
                            R.string.contact_has_not_phone_number);
                } else {

                    // The numbers are blanked only after the empty check, so a contact whose
                    // numbers are all unreadable still opens the menu.
                    if (!isFieldReadable("mobilePhone")) {
                        phone1 = "";
                    }

                    if (!isFieldReadable("phone")) {
                        phone2 = "";
                    }

                    // These collections must be fresh before buildPhoneNumbers runs, because it
                    // appends to them. Reusing the old ones would carry over the previous
                    // contact's entries.
                    phoneActionMap = new HashMap<String, String>();

                    phoneMenuItems = new ArrayList<>();
                    String[] phones = buildPhoneNumbers(phone1, phone2);
                    show(view, phoneMenuItems, phoneActionMap, phones);
                }
            }
        });

        itemControlClickListenerMap.put("AccountHomePageDLV$ivEventMap", new ItemClickListener() {
            @Override
            public void onClick(View view, Map<String, String> map) {
                // Nothing happens when the address field is not readable.
                if (isFieldReadable("address")) {
                    Intent intent = new Intent();
                    intent.putExtra("city", map.get("city"));
                    intent.putExtra("address", map.get("address"));
                    intent.putExtra("accountName", map.get("accountId"));

                    // The phone extra prefers the mobile number, falls back to the landline, and
                    // is left out when both are empty.
                    if (map.get("mobilePhone") != null
                            && !"".equals(map.get("mobilePhone"))) {
                        intent.putExtra("phone", map.get("mobilePhone"));
                    } else if (map.get("phone") != null
                            && !"".equals(map.get("phone"))) {
                        intent.putExtra("phone", map.get("phone"));
                    }

                    intent.setClass(getContext(),
                            NewNearbyLocationActivity.class);
                    view.getContext().startActivity(intent);
                }
            }
        });

        itemControlClickListenerMap.put("AccountHomePageDLV$ivQQImg", new ItemClickListener() {
            @Override
            public void onClick(View view, Map<String, String> map) {
                if (isFieldReadable("QQ")) {
                    String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin="
                            + map.get("QQ");
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(qqUrl));
                    // The handler is checked first because starting an intent with no matching
                    // activity throws ActivityNotFoundException.
                    if (view.getContext().getPackageManager().resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY) != null) { // 判断是否已手机QQ
                        view.getContext().startActivity(intent);
                    } else {
                        Toast.makeText(view.getContext(), "未找到应用", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        itemControlClickListenerMap.put("AccountHomePageDLV$ivEmaliImg", new ItemClickListener() {
            @Override
            public void onClick(View view, Map<String, String> map) {
                if (isFieldReadable("email")) {
                    Uri uri = Uri.parse("mailto:" + map.get("email"));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    List<ResolveInfo> resolveInfoList = view.getContext().getPackageManager()
                            .queryIntentActivities(intent, 0);
                    // With no handler a toast is shown, with several a chooser opens, and with
                    // exactly one the intent starts directly.
                    if (resolveInfoList.size() < 1) {
                        ToastUtils.showToast(view.getContext(), "没有找到可以使用的应用");
                    } else if (resolveInfoList.size() > 1) {
                        Intent chooserIntent = Intent.createChooser(intent,
                                "请选择应用");
                        view.getContext().startActivity(chooserIntent);
                    } else {
                        view.getContext().startActivity(intent);
                    }
                }
            }
        });

        listViewAdapter.setOnItemControlClickListenerMap(itemControlClickListenerMap);
    }

    private boolean isFieldReadable(String fieldName) {

        boolean isReadable = false;
        for (int i = 0; i < fieldList.size(); i++) {

            // The first entry with a matching name decides. A field missing from fieldList counts
            // as not readable.
            if (fieldName.equals(fieldList.get(i).getFieldName())) {

                isReadable = fieldList.get(i).isReadable();
                break;
            }

        }
        return isReadable;

    }

    /**
     * 根据字符串返回号码集合
     *
     * @param mobile
     * @param landline
     * @return
     */
    private String[] buildPhoneNumbers(String mobile, String landline) {

        String phones = "";

        if(landline != null && !"".equals(landline)){
            // Comma, full-width comma, enumeration comma, backslash and slash all become ",", so
            // "123/456" splits into two numbers.
            landline = landline.replaceAll("[,|，|、|\\\\|\\/]", ",");
            // Landline numbers go into the combined string first, and mobile numbers are appended
            // after them with a comma.
            phones = phones + (("" != "") ? ("," + landline) : landline);
        }

        if(mobile != null && !"".equals(mobile)){
            mobile = mobile.replaceAll("[,|，|、|\\\\|\\/]", ",");
            phones = phones + ((phones != "") ? ("," + mobile) : mobile);
        }

        // When both inputs are empty, as happens after both fields are blanked for readability,
        // split returns one empty string, and the menu then shows a single call entry with no
        // number. A doubled separator such as "a,,b" also leaves an empty middle entry.
        final String[] phoneList = phones.toString().split(",");

        for (int i = 0; i < phoneList.length; i++) {
            // Only an 11-digit number starting with 1 and then 3 to 9 gets both a call and an SMS
            // entry. Any other number gets a call entry only. Keys carry the array index, so
            // "phoneCall0" and "phoneSms0" both point at phoneList[0].
            if (phoneList[i].matches("^[1][3|4|5|6|7|8|9]\\d{9}$")) {
                phoneMenuItems.add(phoneList[i] + "  " + "打电话");
                phoneMenuItems.add(phoneList[i] + "  " + "发短信");
                phoneActionMap.put("phoneCall" + i, phoneList[i]);
                phoneActionMap.put("phoneSms" + i, phoneList[i]);

            } else {
                phoneMenuItems.add(phoneList[i] + "  " + "打电话");
                phoneActionMap.put("phoneCall" + i, phoneList[i]);
            }
        }
        return phoneList;
    }

    /**
     * 以下为拨打电话菜单
     */
    private void show(View val, final ArrayList<String> menuItems, final Map<String, String> phoneActionMap,
                      final String[] phones) {
        OperItemClickListener listener = new OperItemClickListener() {

            @Override
            public void onOperItemClick(AdapterView<?> adapter, View v, int position, long id) {
                String item = menuItems.get(position);
                // 只处理被点击的号码
                String number = item.substring(0, item.lastIndexOf("  "));
                // 点击了发短信
                for (int i = 0; i < phones.length; i++) {
                    // Only the first index holding the number is used, so a number that appears
                    // twice in the list starts its action once.
                    if (item.endsWith("发短信")) {
                        if (number.equals(phoneActionMap.get("phoneSms" + i))) {
                            Intent intentMsg = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneActionMap.get("phoneSms" + i)));
                            v.getContext().startActivity(intentMsg);
                            break;
                        }

                    } else if (item.endsWith("打电话")) {
                        if (number.equals(phoneActionMap.get("phoneCall" + i))) {
                            // 传递手机号码
                            dialPhone(v.getContext(), phoneActionMap.get("phoneCall" + i), v);
                            break;
                        }
                    }

                }
                // 关闭对话框
                MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) (v.getParent()));
            }
        };
        // The listener closes the mask menu after handling any item, whether or not a number
        // matched.
        PopupMenuHelper.show(val.getContext(), val, menuItems, null, listener);
    }

    /**
     * 拨打电话并且回调手机到手机
     *
     * @param context
     */
    private void dialPhone(final Context context, final String phoneNum, final View view) {
        String path = "Dial/dialWithMobile";

        RequestParams params = new RequestParams();
        params.put("msgContent", phoneNum);

        // Response keys are checked in order and the first match wins, so an error key takes
        // priority over "commonUser" or "success".
        HttpUtils.post(path, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(String content) {

                if (JsonUtil.hasError(content)) {
                    ToastUtils.showToast(context, R.string.backend_data_request_fail);
                } else if (JsonUtil.hasKey(content, "nulltoken")) {
                    ToastUtils.showToast(context, R.string.kefu53_not_get_token_value);
                } else if (JsonUtil.hasKey(content, "nullNumber")) {
                    ToastUtils.showToast(context, R.string.kefu53_dial_phone_number_isnull);
                } else if (JsonUtil.hasKey(content, "cmdError")) {
                    String errorType = JsonUtil.getValue(content, "cmdError");
                    showDialError(context, errorType);
                } else if (JsonUtil.hasKey(content, "dialError")) {
                    String errorType = JsonUtil.getValue(content, "dialError");
                    showDialError(context, errorType);
                } else if (JsonUtil.hasKey(content, "commonUser")) { // 普通用户直接拨打手机，无需回拨座机

                    // 以原生的方式拨打电话
                    Intent intent = new Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:" + phoneNum));
                    // ACTION_DIAL only opens the system dialer with the number filled in. It does
                    // not place the call, so it needs no call permission.
                    view.getContext().startActivity(intent);
                } else if (JsonUtil.hasKey(content, "success")) {
                    // 拨打成功
                }
            }
        });
    }

    /**
     * 错误信息显示
     *
     * @param context
     * @param errorType
     */
    private void showDialError(Context context, String errorType) {

        // Integer.parseInt throws NumberFormatException for a code that is not numeric. Numeric
        // codes not listed below show nothing.
        switch (Integer.parseInt(errorType)) {
            case 1000:
                ToastUtils.showToast(context, R.string.kefu53_click_on_the_dial_switch_is_not_open);
                break;
            case 1001:
                ToastUtils.showToast(context, R.string.kefu53_click_on_the_dial_number_is_not_found);
                break;
            case 1002:
                ToastUtils.showToast(context, R.string.kefu53_dial_failure);
                break;
            case 502:
                ToastUtils.showToast(context, R.string.kefu53_system_error);
                break;
            case 413:
                ToastUtils.showToast(context, R.string.kefu53_interface_called_token_fail);
                break;
            case 414:
                ToastUtils.showToast(context, R.string.kefu53_interface_called_token_expires);
                break;
            default:
                break;
        }
    }

}
