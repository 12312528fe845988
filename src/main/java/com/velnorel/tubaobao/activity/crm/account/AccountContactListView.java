/*
 * Builds a one-page list of an entity's related records by posting a list query and loading the
 * response into an XListView. Two entry points repeat the same request setup. loadContactList
 * hands the finished view, either the list or a no-data panel, to a popup listener once the
 * response arrives. createContactListView returns the list layout at once and fills it when the
 * response lands. If the caller supplied rows or the criteria is blank, the request is sent with
 * fixed criteria, and any supplied rows take the place of the parsed ones.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.OnPopMenuShowListener;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.activity.customizable.JyfxWebViewActivity;
import com.velnorel.tubaobao.adapter.CustomizableListViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.model.CustomizableHomeNumber;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.BaseListWidget;
import com.ypy.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps its own adapter, list, root view, id field name and rows, set by the
 * response to its own request.
 */
public class AccountContactListView extends BaseListWidget {
	/**
	 * Created anew on each successful response and set on listView, so a repeated call replaces
	 * the previous adapter.
	 */
	private CustomizableListViewAdapter adapter;
	private XListView listView;
	/**
	 * Number of rows in the parsed response, 0 when it has none; createContactListView compares it
	 * with pageSize.
	 */
	private int totalCount = 0;
    /**
     * Threshold for the footer: with 7 rows, 7 < 20 hides it; with 20 or more it stays.
     */
    private int pageSize = 20;
    /**
     * Starts as the inflated list layout and may be swapped for a no-data panel inside a response
     * callback.
     */
    private View rootView;
    /**
     * Taken from the response's id field name on each successful parse.
     */
    private String idFieldName;
	/**
	 * Ends up as either the caller's rows or the parsed rows, never null after a successful parse.
	 */
	private List<Map<String, String>> dataList;
    public AccountContactListView(){}
    
    /**
     * A non-null dataList makes the request use fixed criteria, and these rows are shown in place
     * of what the server returns.
     */
    public AccountContactListView(Context context, String entityName,
            String criteria, List<Map<String, String>> dataList) {
        super(context, entityName, criteria, dataList);
    }

    /**
     * Showing and hiding need no work; loading starts only from the two builder methods.
     */
    @Override
    public void onPageShow() {

    }

    @Override
    public void onPageHide() {

    }

    /**
     * Results arrive asynchronously; the listener gets the view only from inside the response
     * callback, and not at all when the response is not valid JSON.
     */
    @Override
    public void loadContactList(final OnPopMenuShowListener onPopMenuShowListener) {
    	// Inflated with a null parent, so the root's layout_ attributes are not applied until the
    	// view is attached somewhere.
    	rootView = LayoutInflater.from(getContext())
    	        .inflate(
    	                R.layout.account_home_page_activity_contact_list_layout_view,
    	                null);
    	listView = (XListView) rootView
    	        .findViewById(R.id.account_home_page_activity_contact_listview);
    	listView.setDividerHeight(0);
    	    
    	// Pull gestures are off because one request asks for every row (first 0, at most 99999).
    	listView.setPullRefreshEnable(false);
    	listView.setPullLoadEnable(false);
    	RequestParams params = new RequestParams();
    	params.put("entityName", getEntityName());
    	    
    	// Example: criteria "  " trims to empty, so the fixed criteria is sent; non-empty criteria
    	// with caller rows also sends the fixed criteria.
    	if (getCriteria() != null && !"".equals(getCriteria().trim()) && getDataList() == null) {
    	    params.put("criteria", getCriteria());
    	} else {
    	    params.put("criteria", "(1=0)");
    	}
    	params.put("firstResult", "0");
    	params.put("maxResults", "99999");
    	    
    	    HttpUtils.post("mobileApp/queryCustomizableListView",
    	            params, new JsonResponseHandler() {
    	        @Override
    	        public void onSuccess(String response) {
    	            LogUtils.logDebug("response:", response);
    	            // Invalid JSON only shows a toast; rootView and the listener are left
    	            // untouched on this path.
    	            if (!JsonUtil.isValidJson(response)) {
    	                // 后台返回" null"数据，提示用户
    	                ToastUtils
    	                        .showToast(
    	                                getContext(),
    	                                R.string.backend_data_request_fail);
    	            } else if (JsonUtil.isErrorResponse(response)
    	                    || JsonUtil.hasKey(response,
    	                            "layoutError")) {
    	                // 后台返回" error"数据，提示用户
    	                if (JsonUtil.hasKey(response,
    	                        "layoutError")) {
    	                    // A response carrying a layoutError key gets its own message, checked
    	                    // before the generic error message.
    	                    ToastUtils
    	                            .showToast(
    	                                    getContext(),
    	                                    R.string.backend_data_no_layout_fail);
    	                } else {
    	                    ToastUtils
    	                            .showToast(
    	                                    getContext(),
    	                                    R.string.backend_data_request_fail);
    	                }
    	                // On an error the list layout is dropped and a no-data panel becomes the
    	                // view handed to the listener.
    	                rootView = LayoutInflater.from(getContext())
    	                        .inflate(R.layout.page_no_data_tips,
    	                                null);
    	                TextView remind = (TextView) rootView
    	                        .findViewById(R.id.page_no_data_remind);
    	                remind.setText(R.string.current_no_data_relate_record);
    	                // Subscribers are told this entity has zero rows, so counts shown
    	                // elsewhere stay in step with the panel.
    	                EventBus.getDefault().post(
    	                        new CustomizableHomeNumber(0,
    	                                getEntityName()));
    	                if (onPopMenuShowListener != null) {
    	                    onPopMenuShowListener.onAnchorClick(rootView);
    	                }
    	            } else {
    	                // Row taps turn the row into a screen launch; the id comes from the row
    	                // view, not from dataMap.
    	                final ItemClickListener itemClickListener = new ItemClickListener() {
    	                    @Override
    	                    public void onClick(
    	                            View v,
    	                            Map<String, String> dataMap) {
    	                        // Depends on the adapter tagging the id TextView with
    	                        // "listview_id_field_tag"; the text is trimmed before use.
    	                        TextView tv = (TextView) v
    	                                .findViewWithTag("listview_id_field_tag");
    	                        String entityId = tv
    	                                .getText()
    	                                .toString()
    	                                .trim();
    	                        Intent intent;
    	                        // These two entity names open a web page; every other entity opens
    	                        // the generic home page.
    	                        if ("e__jyfx"
    	                                .equals(getEntityName()) ||
    	                                "e__jyfx1"
    	                                .equals(getEntityName())) {
    	                            // Example: with entity "e__jyfx" and id "42" the URL ends
    	                            // "?isMobile=true&entity=e__jyfx&id=42" after the server's
    	                            // absolute path.
    	                            String jyfxUrl = HttpUtils.getAbsoluteUrl("businessAnalysis/showBusinessAnalysisView");
    	                            jyfxUrl = jyfxUrl
    	                                    + "?isMobile=true" + "&entity="
    	                                    + getEntityName()
    	                                    + "&id="
    	                                    + entityId;
    	                            intent = new Intent(
    	                                    getContext(),
    	                                    JyfxWebViewActivity.class);
    	                            intent.putExtra(
    	                                    "loadUrl", jyfxUrl);
    	                            intent.putExtra(
    	                                    "entityName",
    	                                    getEntityName());
    	                            intent.putExtra(
    	                                    "entityId",
    	                                    entityId);
    	                            // An empty label is sent along with the URL, name and id.
    	                            intent.putExtra(
    	                                    "entityLabel",
    	                                    "");
    	                            getContext().startActivity(intent);
    	                        } else {
    	                            // Only the entity name and id are passed; the home page screen
    	                            // loads the record itself.
    	                            Intent intentHomePage = new Intent(
    	                                    getContext(),
    	                                    GenericHomePageActivity.class);
    	                            intentHomePage
    	                                    .putExtra(
    	                                            "entityName",
    	                                            getEntityName());
    	                            intentHomePage
    	                                    .putExtra(
    	                                            "entityId",
    	                                            entityId);
    	                            getContext().startActivity(intentHomePage);
    	                        }

    	                    }
    	                };
    	                CustomizableListViewJsonEntity jsonEntity = JsonUtil
    	                        .parseCustomizableListView(response);
    	                // A null row list counts as 0 instead of failing on size().
    	                totalCount = jsonEntity.getDataList() == null ? 0 : jsonEntity
    	                        .getDataList().size();
    	                idFieldName = jsonEntity
    	                        .getIdFieldName();

    	                // Caller rows overwrite the parsed rows on the entity, so the adapter and
    	                // the posted count both reflect the caller's data.
    	                if (getDataList() != null) {
    	                    dataList = getDataList();
    	                    jsonEntity
    	                            .setDataList(getDataList());
    	                } else {
    	                    dataList = jsonEntity
    	                            .getDataList();
    	                    // An empty list is put on the entity so the size() calls below cannot
    	                    // meet null.
    	                    if (dataList == null) {
    	                        dataList = new ArrayList<Map<String, String>>();
    	                        jsonEntity
    	                                .setDataList(dataList);
    	                    }
    	                }
    	                String showFileName = jsonEntity
    	                        .getSection()
    	                        .getIsShowFieldName();
    	                // Only the exact string "true" turns field names on; null or any other
    	                // value leaves them off.
    	                boolean isShowFileName = "true"
    	                        .equals(showFileName);
    	                adapter = new CustomizableListViewAdapter(
    	                        getContext(), jsonEntity,
    	                        itemClickListener,
    	                        null, false, isShowFileName);
    	                listView.setAdapter(adapter);

    	                // With no rows the list still gets its adapter, but rootView becomes the
    	                // no-data panel, and that panel is what reaches the listener.
    	                if (jsonEntity.getDataList()
    	                        .size() == 0) {
    	                    rootView = LayoutInflater
    	                            .from(getContext())
    	                            .inflate(
    	                                    R.layout.page_no_data_tips,
    	                                    null);
    	                    TextView noRemindView = (TextView) rootView
    	                            .findViewById(R.id.page_no_data_remind);
    	                    noRemindView
    	                            .setText(R.string.current_no_data_relate_record);
    	                }

    	                // 客户列表页面显示条数
    	                EventBus.getDefault()
    	                        .post(
    	                                new CustomizableHomeNumber(
    	                                        jsonEntity.getDataList()
    	                                                .size(),
    	                                        getEntityName()));

    	                // The listener receives whichever view rootView holds now: the filled list
    	                // or the no-data panel.
    	                if (onPopMenuShowListener != null) {
    	                    onPopMenuShowListener.onAnchorClick(rootView);
    	                }
    	            }

    	        }

    	    });
    }
    
    /**
     * The returned view is the list layout inflated here. A later reassignment of rootView in the
     * callback reaches only code that reads the field afterwards.
     */
    @Override
    public View createContactListView(){
    	// Same inflation, list settings and request rules as loadContactList; only the response
    	// handling differs.
    	rootView = LayoutInflater.from(getContext())
                .inflate(
                        R.layout.account_home_page_activity_contact_list_layout_view,
                        null);
        listView = (XListView) rootView
                .findViewById(R.id.account_home_page_activity_contact_listview);
        listView.setDividerHeight(0);
            
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        RequestParams params = new RequestParams();
        params.put("entityName", getEntityName());
            
        // Same criteria rule as loadContactList: blank criteria or caller rows send the fixed
        // criteria.
        if (getCriteria() != null && !"".equals(getCriteria().trim()) && getDataList() == null) {
            params.put("criteria", getCriteria());
        } else {
            params.put("criteria", "(1=0)");
        }
        params.put("firstResult", "0");
        params.put("maxResults", "99999");
            
            HttpUtils.post("mobileApp/queryCustomizableListView",
                    params, new JsonResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.logDebug("response:", response);
                    // Failures here only show a toast; no no-data panel is built and no count is
                    // posted.
                    if (!JsonUtil.isValidJson(response)) {
                        // 后台返回" null"数据，提示用户
                        ToastUtils
                                .showToast(
                                        getContext(),
                                        R.string.backend_data_request_fail);
                    } else if (JsonUtil.isErrorResponse(response)){
                        // No layoutError check is made on this path, so such a response is treated
                        // like any other error.
                        ToastUtils.showToast(getContext(), R.string.backend_data_request_fail);
                    } else {
                        final ItemClickListener itemClickListener = new ItemClickListener() {
                            @Override
                            public void onClick(
                                    View v,
                                    Map<String, String> dataMap) {
                                TextView tv = (TextView) v
                                        .findViewWithTag("listview_id_field_tag");
                                String entityId = tv
                                        .getText()
                                        .toString()
                                        .trim();
                                Intent intent;
                                if ("e__jyfx"
                                        .equals(getEntityName()) ||
                                        "e__jyfx1"
                                        .equals(getEntityName())) {
                                    String jyfxUrl = HttpUtils.getAbsoluteUrl("businessAnalysis/showBusinessAnalysisView");
                                    jyfxUrl = jyfxUrl
                                            + "?isMobile=true" + "&entity="
                                            + getEntityName()
                                            + "&id="
                                            + entityId;
                                    intent = new Intent(
                                            getContext(),
                                            JyfxWebViewActivity.class);
                                    intent.putExtra(
                                            "loadUrl", jyfxUrl);
                                    intent.putExtra(
                                            "entityName",
                                            getEntityName());
                                    intent.putExtra(
                                            "entityId",
                                            entityId);
                                    intent.putExtra(
                                            "entityLabel",
                                            "");
                                    getContext().startActivity(intent);
                                } else {
                                    Intent intentHomePage = new Intent(
                                            getContext(),
                                            GenericHomePageActivity.class);
                                    intentHomePage
                                            .putExtra(
                                                    "entityName",
                                                    getEntityName());
                                    intentHomePage
                                            .putExtra(
                                                    "entityId",
                                                    entityId);
                                    getContext().startActivity(intentHomePage);
                                }

                            }
                        };
                        CustomizableListViewJsonEntity jsonEntity = JsonUtil
                                .parseCustomizableListView(response);
                        // A response with no row list gets a fixed toast, and the list keeps no
                        // adapter.
                        if (jsonEntity.getDataList() == null) {
                        	Toast.makeText(getContext(), "相关项未设置布局", Toast.LENGTH_SHORT).show();
						} else {
							totalCount = jsonEntity
	                                .getDataList().size();
							// Footer hidden when the count is under pageSize; the count is taken
							// before any caller rows replace the parsed ones.
							if(totalCount < pageSize){
		                    	listView.hideFooter();
		                    }
	                        idFieldName = jsonEntity
	                                .getIdFieldName();
	                        // Caller rows win over parsed rows, as in loadContactList.
	                        if (getDataList() != null) {
	                            dataList = getDataList();
	                            jsonEntity
	                                    .setDataList(getDataList());
	                        } else {
	                            dataList = jsonEntity
	                                    .getDataList();
	                            if (dataList == null) {
	                                dataList = new ArrayList<Map<String, String>>();
	                                jsonEntity
	                                        .setDataList(dataList);
	                            }
	                        }

	                        // Field names are always hidden in this list.
	                        adapter = new CustomizableListViewAdapter(
	                                getContext(), jsonEntity,
	                                itemClickListener,
	                                null, false, false);
	                        listView.setAdapter(adapter);

	                        if (jsonEntity.getDataList()
	                                .size() == 0) {
	                            // The no-data panel is assigned after the method has returned, so
	                            // the view already handed out still shows the empty list.
	                            rootView = LayoutInflater
	                                    .from(getContext())
	                                    .inflate(
	                                            R.layout.page_no_data_tips,
	                                            null);
	                            TextView noRemindView = (TextView) rootView
	                                    .findViewById(R.id.page_no_data_remind);
	                            noRemindView
	                                    .setText(R.string.activities_no_data_remind);
	                        }
	                        // The count posted is the size of the rows finally shown, caller rows
	                        // included.
	                        EventBus.getDefault()
	                                .post(
	                                        new CustomizableHomeNumber(
	                                                jsonEntity.getDataList()
	                                                        .size(),
	                                                        getEntityName()));

						}
                }
    	        }
    	                });
        // Runs before the response arrives, so the caller always gets the list layout.
        return rootView;
    }
}
