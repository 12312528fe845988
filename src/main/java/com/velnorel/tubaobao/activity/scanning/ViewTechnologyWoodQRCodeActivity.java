/*
 * Shows the order fields for a scanned wood record and offers three actions on it, each checked by
 * the server. onCreate binds the views, then initData reads the woodId extra and at once posts it
 * to getEscrwsInfo to fill the order, customer and product labels; initListeners wires the buttons
 * afterwards. Each button posts the same woodId with a different type string to
 * technologyWoodQRCode, and one response handler branches on that type. viewCraft opens either the
 * craft list or a single craft detail, createTransferOrder opens a new e__lzd form if allowed, and
 * viewFinishedProduct opens a filtered e__lzd list.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.common.CustomizeActivity;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewTechnologyWoodQRCodeActivity extends BaseActivity {
	private ImageView backButton;
	private Button viewCraftButton;
	private Button createTransferOrderButton;
	private Button viewFinishedProductButton;
	private TextView orderNoText;
	private TextView accountNameText;
	private TextView productNoText;
	
	/**
	 * Set once in initData and sent by every request, including all three button actions; onCreate
	 * calls initData before initListeners, so it is set before any button can fire.
	 */
	private String woodId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_technology_wood_qrcode_view_activity);
		initViews();
		initData();
		initListeners();
	}
	private void initData(){
		woodId=getIntent().getStringExtra("woodId");
		loadWoodInfo();
	}
	private void initViews(){
		backButton=(ImageView) findViewById(R.id.view_technology_wood_qrcode_view_activity_title_back_btn);
		viewCraftButton=(Button) findViewById(R.id.view_technology_wood_qrcode_view_activity_view_craft);
		createTransferOrderButton=(Button) findViewById(R.id.view_technology_wood_qrcode_view_activity_create_transfer_order);
		viewFinishedProductButton=(Button) findViewById(R.id.view_technology_wood_qrcode_view_activity_view_finished_product);
		orderNoText=(TextView) findViewById(R.id.view_technology_wood_qrcode_view_activity_order_no_info_tv);
		accountNameText=(TextView) findViewById(R.id.view_technology_wood_qrcode_view_activity_account_name_info_tv);
		productNoText=(TextView) findViewById(R.id.view_technology_wood_qrcode_view_activity_product_no_info_tv);
	}
	private void initListeners(){
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewCraftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestWoodAction(woodId,"viewCraft");
			}
		});
		createTransferOrderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestWoodAction(woodId,"createTransferOrder");
			}
		});
		viewFinishedProductButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestWoodAction(woodId,"viewFinishedProduct");
			}
		});
	}
	/**
	 * rpc, 加载订单信息
	 */
	private void loadWoodInfo(){
		RequestParams requestParams=new RequestParams();
		requestParams.put("recordId", woodId);
		// The response arrives in a callback after onCreate returns, so the three text views stay
		// as laid out until then. On error a toast shows the server message, or the generic
		// request_data_wrong string when that message is empty.
		HttpUtils.post("mobileTBB/getEscrwsInfo", requestParams, new JsonResponseHandler(){
			@Override
			public void onSuccess(String response) {
				LogUtils.logError("getEscrwsInfo", response);
				if(JsonUtil.hasError(response)){
					if(!"".equals(JsonUtil.getErrorMessage(response))){
						ToastUtils.showToast(ViewTechnologyWoodQRCodeActivity.this, JsonUtil.getErrorMessage(response));
					}else{
						ToastUtils.showToast(ViewTechnologyWoodQRCodeActivity.this,ViewTechnologyWoodQRCodeActivity.this.getString(R.string.request_data_wrong));
					}
				}else if(JsonUtil.hasKey(response, "success")){
					// The success value is parsed as a map of string fields, and only the three
					// keys below are read from it.
					HashMap<String,HashMap<String, String>> results=JsonUtil.parseJson(response, new TypeToken<HashMap<String,HashMap<String, String>>>(){});
					HashMap<String, String> dataInfo=results.get("success");
					orderNoText.setText(dataInfo.get("c__hetonghao"));
					accountNameText.setText(dataInfo.get("c__kehumingcheng-label"));
					productNoText.setText(dataInfo.get("c__pinzhong-label"));
				}
			}
		});
	}
	/**
	 * 按操作类型请求二维码对应的信息
	 */
	private void requestWoodAction(final String id,final String type){
		RequestParams requestParams=new RequestParams();
		requestParams.put("id", id);
		requestParams.put("type", type);
		HttpUtils.post("mobileApp/technologyWoodQRCode", requestParams, new JsonResponseHandler(){
			@Override
			public void onSuccess(String response) {
				LogUtils.logError("technologyWoodQRCode", response);
				if(JsonUtil.hasError(response)){
					if(!"".equals(JsonUtil.getErrorMessage(response))){
						ConfirmDialog.showSingleButtonDialog(ViewTechnologyWoodQRCodeActivity.this, JsonUtil.getErrorMessage(response), "确定",18, null);
					}else{
						ConfirmDialog.showSingleButtonDialog(ViewTechnologyWoodQRCodeActivity.this, getString(R.string.request_data_wrong), "确定",18, null);
					}
				}else if(JsonUtil.hasKey(response, "success")){
					// successInfo is the raw success value as a string, used differently per type:
					// parsed as an array for viewCraft, checked by JsonUtil.checkPrivilege for its
					// privilege key for createTransferOrder, and passed unchanged as homeFilterSql
					// for viewFinishedProduct.
					String successInfo=JsonUtil.getValue(response, "success");
					if("viewCraft".equals(type)){
						/**
						 * 返回值是个数组
						 * 数组长度大于1或者等于1
						 */
						ArrayList<Map<String, Object>> craftList=JsonUtil.parseJson(successInfo, new TypeToken<ArrayList<Map<String, Object>>>(){});
						// Two or more entries go to ViewCraftActivity, which checks privilege per
						// row; exactly one entry is opened directly, skipping the list. A null or
						// empty list matches neither branch and nothing happens. Example: three
						// crafts open the list screen, while one craft with privilege true opens
						// GongYiShiXiangActivity with its name as Title and its notes as Content.
						if(craftList!=null&&craftList.size()>1){
							Intent intent=new Intent(ViewTechnologyWoodQRCodeActivity.this,ViewCraftActivity.class);
							intent.putExtra("CraftList", craftList);
							startActivity(intent);
						}else if(craftList!=null&&craftList.size()==1){
							boolean privilege=(Boolean) craftList.get(0).get("privilege");
							if(privilege){
								String craftName=(String) craftList.get(0).get("c__gongxumingcheng");
								String craftContent=(String) craftList.get(0).get("c__gongyishixiang");
								Intent intent=new Intent(ViewTechnologyWoodQRCodeActivity.this,GongYiShiXiangActivity.class);
								intent.putExtra("Title", craftName);
								intent.putExtra("Content", craftContent);
								startActivity(intent);
							}else{
								ConfirmDialog.showSingleButtonDialog(ViewTechnologyWoodQRCodeActivity.this, "您不是当前工序负责人，无权查看该工艺事项！", "确定", 18,null);
							}
						}
					}else if("createTransferOrder".equals(type)){
						// Without privilege a dialog says the user is not the current process lead
						// and may not create a transfer order.
						boolean privilege=JsonUtil.checkPrivilege(false, successInfo, "privilege");
						if(privilege){
							// The new e__lzd form opens in NEWPAGE status and is linked to the
							// scanned record through relativeId.
							Intent intent=new Intent(ViewTechnologyWoodQRCodeActivity.this,GenericActivity.class);
							intent.putExtra("entityName", "e__lzd");
							intent.putExtra("relativeId", id);
							intent.putExtra("pageStatus", "NEWPAGE");
							startActivity(intent);
						}else{
							ConfirmDialog.showSingleButtonDialog(ViewTechnologyWoodQRCodeActivity.this, "您不是当前工序负责人，无权创建流转单！", "确定", 18,null);
						}
						
					}else if("viewFinishedProduct".equals(type)){
						// This branch has no privilege check: the server's success value becomes
						// the list filter, shown under a fixed title for finished and
						// semi-finished products.
						Intent intent=new Intent(ViewTechnologyWoodQRCodeActivity.this,CustomizeActivity.class);
						intent.putExtra("entityName", "e__lzd");
						intent.putExtra("homeFilterSql", successInfo);
						intent.putExtra("homeFilterName", "成品/半成品的展示");
						startActivity(intent);
					}
										
				}
			}
		});
	}
}
