/*
 * Builds one of two documents from scanned package codes, chosen by the boolean intent extra
 * isAddWuliu. When it is true, initData fetches details for ckdId and fillWuliuInfo shows the
 * fields and the package list. When it is false, the screen starts empty and each new scan adds a
 * row. Every scan runs through onActivityResult, then submitScanCode, then handleScanResult. These
 * share itemList, scanResults, alreadyCount and the adapter. saveData then posts scanResults to
 * the save endpoint for the active mode.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.scanning.ZxingQRcodeScanActivity;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddWuLiuDanActivity extends BaseActivity {


    private TextView wldNumberView, createTimeView, dhdView, scdView, ckdView, allBzCntView, alreadyBzCntView,alreadyShCntView, typeView,owningUserView,shdNumberView,shCreateTimeView;
    private EditText accountNameEdit, shLocationEdit, phoneEdit;
    /**
     * entityName is set in initData to e__wld or e__shd and read only in onActivityResult;
     * selectedType stays null or holds "0" or "1" from the type popup.
     */
    private String entityName,ckdId,selectedType;
    private TextView titleView;
    private LinearLayout wuliuInfoLayout, shouhuoInfoLayout,bottomLayout;
    private ListView goodsListView;
    private ShippingInfoAdapter adapter;
    /**
     * Rows shown in the list: in the first mode this is replaced by the server's bzdItemList, in
     * the second it grows by one map per new scanned bzdId.
     */
    private ArrayList<Map<String, String>> itemList;
    private HashMap<String, Object> detailData;
    private RelativeLayout scanPackingButton,saveButton;
    private ImageView backButton;
    /**
     * isAddWuliu defaults to true and is overwritten from the intent; it picks the layout, the
     * scan endpoint and the save payload.
     */
    private boolean showSaveButton,isAddWuliu=true;

    /**
     * Number of distinct packages scanned; in the first mode it is seeded from the server's
     * alreadyBzCnt, so new scans add to packages counted earlier.
     */
    private int alreadyCount = 0;
    private ArrayList<String> typeOptions;
    /**
     * Maps bzdId to its latest scan time; its keys decide whether a scan is new, and it is posted
     * as wlList or shList on save.
     */
    private HashMap<String,String> scanResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_wu_liu_dan_activity);
        // Views must be looked up before initData, because initData and its callback write into
        // them.
        initViews();


        initData();

    }

    private void initViews() {
        backButton=(ImageView)findViewById(R.id.add_wu_liu_dan_activity_header_back_btn);
        titleView=(TextView)findViewById(R.id.add_wu_liu_dan_activity_header_title_tv);
        bottomLayout=(LinearLayout)findViewById(R.id.add_wu_liu_dan_activity_bottom_layout);
        scanPackingButton=(RelativeLayout)findViewById(R.id.add_wu_liu_dan_activity_bottom_scan_packing_btn);
        saveButton=(RelativeLayout)findViewById(R.id.add_wu_liu_dan_activity_bottom_save_btn);
        wuliuInfoLayout=(LinearLayout)findViewById(R.id.add_wu_liu_dan_activity_wuliu_info_layout);
        wldNumberView=(TextView)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_wldNumber_et);
        createTimeView=(TextView)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_createTime_et);
        dhdView=(TextView)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_dhd_et);
        scdView=(TextView)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_scd_et);
        ckdView=(TextView)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_ckd_et);
        accountNameEdit=(EditText)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_accountName_et);
        shLocationEdit=(EditText)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_shLocation_et);
        phoneEdit=(EditText)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_phone_et);
        allBzCntView=(TextView)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_allBzCnt_et);
        alreadyBzCntView=(TextView)findViewById(R.id.add_wu_liu_dan_item_wuliu_info_alreadyBzCnt_et);
        shouhuoInfoLayout=(LinearLayout) findViewById(R.id.add_wu_liu_dan_activity_shouhuo_info_layout);
        shdNumberView=(TextView)findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_shdNumber_et);
        shCreateTimeView=(TextView)findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_createTime_et);
        owningUserView=(TextView)findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_owning_user_et);
        typeView=(TextView)findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_type_et);
        alreadyShCntView=(TextView)findViewById(R.id.add_wu_liu_dan_item_shouhuo_info_alreadyShCnt_et);
        goodsListView=(ListView)findViewById(R.id.add_wu_liu_dan_activity_listview);

        backButton.setOnClickListener(this);
        scanPackingButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        typeView.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra keeps the default true, so the first mode is used.
            isAddWuliu = intent.getBooleanExtra("isAddWuliu",true);
            ckdId=intent.getStringExtra("ckdId");
        }
        itemList = new ArrayList<Map<String, String>>();

        if(isAddWuliu) {
            entityName = "e__wld";
            titleView.setText("新建出库单");
            RequestParams params = new RequestParams();
            params.put("ckdId", ckdId);
            // The request is asynchronous, so the list and fields stay blank until onSuccess runs
            // fillWuliuInfo.
            HttpUtils.request("mobileProduce/getWlInfo", params, new JsonResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    Log.d("getWlInfo:", response);
                    if (!JsonUtil.isValidJson(response)) {
                        ToastUtils.showToast(AddWuLiuDanActivity.this, R.string.backend_data_request_fail);
                        return;
                    }
                    if (JsonUtil.hasError(response)) {
                        ToastUtils.show(AddWuLiuDanActivity.this, JsonUtil.getErrorMessage(response));
                        return;
                    }
                    String success=JsonUtil.getValue(response, "success");
                    detailData = JsonUtil.fromJson(success, new TypeToken<HashMap<String, Object>>() {});
                    // When the server sets showSaveBtn to false, the bottom bar with both the scan
                    // and save buttons is hidden, so no scanning or saving is possible.
                    showSaveButton=(Boolean) detailData.get("showSaveBtn");
                    if(showSaveButton){
                        bottomLayout.setVisibility(View.VISIBLE);
                    }else {
                        bottomLayout.setVisibility(View.GONE);
                    }
                    fillWuliuInfo();
                }

            });
        }else{
            // The second mode makes no initial request: the count starts at zero and rows appear
            // only as scans arrive.
            alreadyCount=0;
            wuliuInfoLayout.setVisibility(View.GONE);
            shouhuoInfoLayout.setVisibility(View.VISIBLE);
            entityName="e__shd";
            titleView.setText("新建收货单");
            owningUserView.setText(WiseApplication.getUserName());

        }



    }

    private void fillWuliuInfo() {
        if(isAddWuliu&&detailData!=null){
            wuliuInfoLayout.setVisibility(View.VISIBLE);
            shouhuoInfoLayout.setVisibility(View.GONE);
            // Each server row needs a bzdId, because handleScanResult matches scans against it.
            itemList = (ArrayList<Map<String, String>>)detailData.get("bzdItemList");
            String alrBz=(String)detailData.get("alreadyBzCnt");
            if(alrBz!=null){
                // Seeding the count lets scanning resume: with alreadyBzCnt "3", one new package
                // scan shows 4.
                alreadyCount=Integer.parseInt(alrBz);
            }else{
                alreadyCount=0;
            }

            bindText("dhd",dhdView);
            bindText("scd",scdView);
            bindText("ckd",ckdView);
            bindText("accountName",accountNameEdit);
            bindText("shLocation",shLocationEdit);
            bindText("phone",phoneEdit);
            bindText("allBzCnt",allBzCntView);
            bindText("alreadyBzCnt",alreadyBzCntView);

            // An empty or missing list leaves adapter null, so the first scan creates it through
            // bindItemList.
            if(itemList!=null&&itemList.size()>0){
                bindItemList(itemList);
            }
        }
    }

    private void bindItemList(ArrayList<Map<String, String>> items) {
        adapter=new ShippingInfoAdapter(this,items);
        goodsListView.setAdapter(adapter);
    }

    /**
     * Empty or missing values leave the view's existing text unchanged instead of clearing it.
     */
    private void bindText(String key,TextView v){
        String val=(String)detailData.get(key);
        if(!StringUtils.isEmpty(val)){
            v.setText(val);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.add_wu_liu_dan_activity_header_back_btn:
                finish();
                break;
            case R.id.add_wu_liu_dan_item_shouhuo_info_type_et:
                // Built once; list positions 0, 1 and 2 are what the click handler below maps to
                // selectedType.
                if(typeOptions==null) {
                    typeOptions=new ArrayList<String>();
                    typeOptions.add("--未选择--");
                    typeOptions.add("最终收货");
                    typeOptions.add("中转收货");
                }

                String curSelection = typeView.getText().toString();
                PopupMenuHelper.showWithSelection(v.getContext(), v, typeOptions, null, curSelection,
                        new OperItemClickListener() {
                            @Override
                            public void onOperItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                String val = typeOptions.get(position);
                                typeView.setText(val);
                                // Position 0 clears selectedType to null, position 1 gives "0" and
                                // position 2 gives "1"; the value is sent as c__shouhuoleixing on
                                // save.
                                if("--未选择--".equals(val)){
                                    selectedType=null;
                                }else if("最终收货".equals(val)){
                                    selectedType="0";
                                }else if("中转收货".equals(val)){
                                    selectedType="1";
                                }
                            }
                        });


                break;
            case R.id.add_wu_liu_dan_activity_bottom_scan_packing_btn:
                Intent scanIntent=new Intent();
                scanIntent.setClass(this,ZxingQRcodeScanActivity.class);
                scanIntent.putExtra("scanFromAction", "扫包装码");
                scanIntent.putExtra("scanKey","scanBaoZhuang");

                // Request code 8030 is the one onActivityResult checks before submitting the
                // scanned text.
                startActivityForResult(scanIntent, 8030);
                break;
            case R.id.add_wu_liu_dan_activity_bottom_save_btn:
                saveData();
                break;
        }
    }

    /**
     * Sends the raw scanned text as txt; the first mode also sends ckdId and uses wlScanCode, the
     * other uses shScanCode. Only a non-empty success map reaches handleScanResult, so a scan the
     * server answers with nothing changes no state.
     */
    private void submitScanCode(String scanCode) {
        String url;
        RequestParams params=new RequestParams();
        params.put("txt",scanCode);
        if(isAddWuliu){
            params.put("ckdId",ckdId);
            url="mobileProduce/wlScanCode";
        }else{
            url="mobileProduce/shScanCode";
        }

        HttpUtils.request(url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("wlScanCode:", response);
                if (!JsonUtil.isValidJson(response)) {
                    ToastUtils.showToast(AddWuLiuDanActivity.this, R.string.backend_data_request_fail);
                    return;
                }
                if (JsonUtil.hasError(response)) {
                    ToastUtils.show(AddWuLiuDanActivity.this, JsonUtil.getErrorMessage(response));
                    return;
                }
                String success=JsonUtil.getValue(response, "success");
                Map<String,String> result = JsonUtil.fromJson(success, new TypeToken<Map<String, String>>() {});
                if(result!=null&&result.size()>0){
                    handleScanResult(result);
                }
            }
        });
    }

    private void handleScanResult(Map<String, String> result) {

        if(itemList==null){
            itemList=new ArrayList<Map<String, String>>();
        }
        if(scanResults==null){
            scanResults=new HashMap<String, String>();
        }
        String bzdId=result.get("bzdId");
        String time=result.get("time");
        // isNewScan is taken before the put, so rescanning a bzdId only refreshes its time;
        // scanning A, A, B raises the count by 2.
        boolean isNewScan=!scanResults.containsKey(bzdId);
        scanResults.put(bzdId,time);
        if(isAddWuliu) {
            // In the first mode only bzdIds already in the server list update a row and the count;
            // any other code is still stored in scanResults.
            for (int i=0;i<itemList.size();i++) {
                Map<String,String> m=itemList.get(i);
                if(m.get("bzdId").equals(bzdId)){
                    m.put("time",time);
                    if(isNewScan){
                        alreadyCount++;
                    }
                    alreadyBzCntView.setText(alreadyCount+"");
                    break;
                }
            }

        }else if(isNewScan){
            // In the second mode the whole server result becomes a new row, added only on the
            // first scan of that bzdId.
            itemList.add(result);
            alreadyCount++;
            alreadyShCntView.setText(alreadyCount+"");
        }

        // An existing adapter is refreshed with the same list; otherwise the first scan creates
        // it.
        if(adapter!=null){
            adapter.setData(itemList);
        }else {
            bindItemList(itemList);
        }

    }

    private void saveData() {
        RequestParams params = new RequestParams();
        String url="mobileProduce/saveWld";
        if(isAddWuliu) {
            // The check compares the two labels as text, so saving goes ahead only when they read
            // the same, for example "5" and "5".
            if (!allBzCntView.getText().toString().equals(alreadyBzCntView.getText().toString())) {
                ToastUtils.show(this, "请完成所有包装扫码后保存");
                return;
            }

            params.put("ckdId", ckdId);
            params.put("c__kehumingcheng", accountNameEdit.getText().toString());
            params.put("c__shouhuodizhi", shLocationEdit.getText().toString());
            params.put("c__dianhua", phoneEdit.getText().toString());
            // scanResults is sent as a JSON object of bzdId to scan time.
            params.put("wlList", JsonUtil.toJson(scanResults));
        }else{
            // selectedType is null when no type or the first popup option was chosen.
            params.put("c__shouhuoleixing", selectedType);
            params.put("shList", JsonUtil.toJson(scanResults));
            url="mobileProduce/saveShd";

        }
        HttpUtils.request(url, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("saveWld:", response);
                if (!JsonUtil.isValidJson(response)) {
                    ToastUtils.showToast(AddWuLiuDanActivity.this, R.string.backend_data_request_fail);
                    return;
                }
                if (JsonUtil.hasError(response)) {
                    ToastUtils.show(AddWuLiuDanActivity.this, JsonUtil.getErrorMessage(response));
                    return;
                }
                ToastUtils.showToast(AddWuLiuDanActivity.this, R.string.save_data_success);
                // The screen closes only after a successful save; on any error it stays open with
                // a toast.
                AddWuLiuDanActivity.this.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8030 && resultCode == Activity.RESULT_OK) {
            // The scanner hands back its decoded text under the "result" key.
            Bundle bundle = data.getExtras();
            submitScanCode(bundle.getString("result"));
        } else if (requestCode == 2206 && resultCode == 6606) {
            // For this result it returns code 3107 to the caller with an entity name, replacing
            // e__wld with e__ygckd, then closes.
            Intent intent = new Intent();
            if("e__wld".equals(entityName)){
                intent.putExtra("entityName", "e__ygckd");
            }else{
                intent.putExtra("entityName", entityName);
            }
            setResult(3107, intent);

            finish();
        }
    }

}
