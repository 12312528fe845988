/*
 * Shows the details of a scanned card and offers the next step for it, such as creating a receipt,
 * signing in, adding or editing a deposit, or collecting a deposit payment. The intent extra
 * "scanResult" is JSON text that is flattened into a string map. applyResultMap copies that map
 * into fields and detail rows and builds the deposit list. initData then uses the status code, the
 * sign-in state and the "scanFromAction" extra to choose which buttons and hint to show. Two
 * button labels also act as state, because the click handlers compare their text with string
 * resources to pick an action. requestSignIn and requestDebitNote post to one endpoint and, on
 * success, patch fields and labels locally without reloading.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.common.listener.ConfirmCallback;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScanQRcodeResultActivity extends BaseActivity {
	/*
	 * 标题栏
	 */
	private ImageView titleBackButton; //返回
	/*
	 * 提示文字说明
	 */
	private TextView hintText; // 提示文字

	/* *************已收款结果面板************** */
	private TextView contentLabel; // 内容标签
	private TextView cardNumberText; // 卡号
	private TextView stateValue; // 状态
	private TextView storeValue; // 门店
	private TextView activityValue; // 相关活动
	private TextView discountValue; // 优惠信息
	/**
	 * Made visible by applyResultMap only when both c__kehu and c__kehu_value are non-empty; this
	 * class never hides it.
	 */
	private RelativeLayout customerLayout; // 客户布局（根据条件显示或者是隐藏）
	private TextView customerValue; // 客户
	/**
	 * Only ever set to VISIBLE here, when c__shoukariqi is non-empty, so any other case keeps the
	 * layout's own visibility.
	 */
	private RelativeLayout receiveDateLayout; // 收款日期布局（根据条件显示或者隐藏）
	private TextView receiveDateValue; // 收款日期
	private RelativeLayout signInLayout; // 签到布局（根据条件显示或者隐藏）
	private TextView signInValue; // 是否签到
	/**
	 * Has two roles chosen by createCardText: with its layout label a click opens a new receipt
	 * form, and with the scan_is_payment label a click asks to collect the pending deposit.
	 */
	private RelativeLayout createCardLayout; // (手动创建收款单按钮布局根据条件显示或者隐藏)
	private TextView createCardText; // 手动创建收款单
	
	/**
	 * The click handler reads signInButtonText: the scan_is_under_deposit label leads to deposit
	 * screens, and any other label leads to a sign-in confirmation.
	 */
	private RelativeLayout signInButtonLayout; // 签到按钮布局
	private TextView signInButtonText; // 签到
	
	private RelativeLayout readCardLayout; // 查看收款单布局
	private TextView readCardText; // 查看收款单

	/* ***********定金展示布局**************** */
	private LinearLayout depositLayout; // (定金列表布局)[定金列表]动态添加列
	//定金中未付款 特殊显示
	private RelativeLayout noPaymentLayout;//(没付款)
	/**
	 * These views fill the fixed panel for the unpaid deposit; paid or other deposits are added to
	 * depositLayout as inflated rows instead.
	 */
	private TextView noPaymentCodeLabel;// 编号
	private TextView advanceDepositValue;// 预收定金
	private TextView dingjinOrderDateValue;// 订购日期
	private TextView dingjinStateLabel;// 状态
	private TextView dingjinRemarkValue;// 备注

	// 扫描结果返回参数
	private String xbkId = "";
	/**
	 * Sent as cardId for sign-in, as relativeId when creating a deposit, and as entityId when
	 * viewing the receipt.
	 */
	private String receiptId = "";//收款Id 
	private String cardNumber = "";
	/**
	 * initData reacts only to "0" and "1"; any other value, including the empty default, keeps the
	 * layout's own button visibilities.
	 */
	private String statusCode = "";
	private String statusValue = "";
	private String storeName = "";
	private String storeId = "";
	private String relatedActivityName = "";
	private String relatedActivityId = "";
	private String discountInfo = "";
	private String receiveDate = "";
	/**
	 * Read by initData as "0" or "1"; requestSignIn sets it to "1" after the server accepts.
	 */
	private String signInState = "";	
	private String signInValueText = "";
	private String customerId = "";
	private String customerName = "";
	/**
	 * Replaced by the parsed DepositDetails list, which the code checks for null before use.
	 */
	private ArrayList<Map<String, String>> depositDetails = new ArrayList<Map<String, String>>();
	// 取出当前订金信息
	private Map<String, String> currentDepositDetail=new HashMap<String, String>();
	//判断是否含有未支付的订金
	private boolean hasPendingDeposit=false; 

	/**
	 * initViews must run before initData because applyResultMap writes straight into the views.
	 * Listeners read button text only at click time, so they see labels set either by initData or
	 * by later server callbacks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_qrcode_result_activity);
		initViews();
		initData();
		setListeners();
	}

	/**
	 * 初始化页面控件
	 */
	private void initViews() {
		titleBackButton = (ImageView) findViewById(R.id.scan_qrcode_result_activity_title_back_btn);
		hintText = (TextView) findViewById(R.id.scan_qrcode_result_activity_hint);
		contentLabel = (TextView) findViewById(R.id.scan_qrcode_result_activity_content_label);
		cardNumberText = (TextView) findViewById(R.id.scan_qrcode_result_activity_kahao_value);
		stateValue = (TextView) findViewById(R.id.scan_qrcode_result_activity_state_value);
		storeValue = (TextView) findViewById(R.id.scan_qrcode_result_activity_mendian_value);
		activityValue = (TextView) findViewById(R.id.scan_qrcode_result_activity_huodong_value);
		discountValue = (TextView) findViewById(R.id.scan_qrcode_result_activity_youhui_value);
		//客户布局
		customerLayout = (RelativeLayout) findViewById(R.id.scan_qrcode_result_activity_kehu_layout);
		//客户值
		customerValue = (TextView) findViewById(R.id.scan_qrcode_result_activity_kehu_value);
		//收款日期布局
		receiveDateLayout = (RelativeLayout) findViewById(R.id.scan_qrcode_result_activity_shoukariqi_layout);
		//收款日期值
		receiveDateValue = (TextView) findViewById(R.id.scan_qrcode_result_activity_shoukariqi_value);
		//签到布局
		signInLayout = (RelativeLayout) findViewById(R.id.scan_qrcode_result_activity_qiandao_layout);
		signInValue = (TextView) findViewById(R.id.scan_qrcode_result_activity_qiandao_value);
		createCardLayout = (RelativeLayout) findViewById(R.id.scan_qrcode_result_activity_create_shouka_rl);
		createCardText = (TextView) findViewById(R.id.scan_qrcode_result_activity_create_shouka_tv);
		//签到按钮布局
		signInButtonLayout = (RelativeLayout) findViewById(R.id.scan_qrcode_result_activity_qiandao_btn_rl);
		signInButtonText = (TextView) findViewById(R.id.scan_qrcode_result_activity_qiandao_btn_tv);
		readCardLayout = (RelativeLayout) findViewById(R.id.scan_qrcode_result_activity_read_shouka_rl);
		readCardText = (TextView) findViewById(R.id.scan_qrcode_result_activity_read_shouka_tv);
		depositLayout = (LinearLayout) findViewById(R.id.scan_qrcode_result_activity_dingjin_layout);
		noPaymentLayout=(RelativeLayout) findViewById(R.id.scan_qrcode_result_activity_dingjin_no_payment_lay);
		noPaymentCodeLabel=(TextView) findViewById(R.id.scan_qrcode_result_activity_dingjin_no_payment_bianhao_label);
		advanceDepositValue=(TextView) findViewById(R.id.scan_qrcode_result_activity_dingjin_no_payment_yushoudingjin_value);
		dingjinOrderDateValue=(TextView) findViewById(R.id.scan_qrcode_result_activity_dingjin_no_payment_dinggouriqi_value);
		dingjinStateLabel=(TextView) findViewById(R.id.scan_qrcode_result_activity_dingjin_no_payment_state_label);
		dingjinRemarkValue=(TextView) findViewById(R.id.scan_qrcode_result_activity_dingjin_no_payment_remark_value);
	}

	/**
	 * 解析扫描结果并根据扫描来源设置页面显示
	 */
	private void initData() {

		// scanFromAction selects one of four entry points (shouka, qiandao, dingjin, fukuan). A
		// null or unknown value matches no branch below, so only the detail rows are filled.
		String qrcodeResultString = this.getIntent().getStringExtra("scanResult");
		String scanFromAction=this.getIntent().getStringExtra("scanFromAction");
		// Runs before the branching below because it sets statusCode, signInState and
		// hasPendingDeposit, which the branches read.
		applyResultMap(JsonUtil.fromJson(qrcodeResultString,new TypeToken<Map<String, String>>() {
		}));
		//如果是未收款的小班卡
		if(!"".equals(statusCode)&&"0".equals(statusCode)){
			//显示创建收款单按钮
			//扫商家收款二维码进入结果进入每一个功能隐藏签到按钮
			if("shouka".equals(scanFromAction)){
				// With status "0", all four entry points show the create button with its layout
				// label, which the click handler treats as create receipt, and hide the sign-in
				// and view-receipt buttons. They differ only in hint text, which is hidden for
				// shouka.
				createCardLayout.setVisibility(View.VISIBLE); //显示创建收款单按钮
				hintText.setVisibility(View.GONE);
				signInButtonLayout.setVisibility(View.GONE);
				readCardLayout.setVisibility(View.GONE);
			}else if("qiandao".equals(scanFromAction)){
				createCardLayout.setVisibility(View.VISIBLE); //显示创建收款单按钮
				hintText.setVisibility(View.VISIBLE);
				hintText.setText(this.getResources().getString(R.string.scan_is_new_card_not_sign)); //当前不可签到,没办法签到
				signInButtonLayout.setVisibility(View.GONE);
				readCardLayout.setVisibility(View.GONE);
			}else if("dingjin".equals(scanFromAction)){
				createCardLayout.setVisibility(View.VISIBLE); //显示创建收款单按钮
				hintText.setVisibility(View.VISIBLE);
				hintText.setText(this.getResources().getString(R.string.scan_is_new_card_not_under_deposit));
				signInButtonLayout.setVisibility(View.GONE);
				readCardLayout.setVisibility(View.GONE);
			}else if("fukuan".equals(scanFromAction)){
				createCardLayout.setVisibility(View.VISIBLE); //显示创建收款单按钮
				hintText.setVisibility(View.VISIBLE);
				hintText.setText(this.getResources().getString(R.string.scan_is_new_card_is_no_deposit_for_payment));
				signInButtonLayout.setVisibility(View.GONE);
				readCardLayout.setVisibility(View.GONE);
			}
		}else if(!"".equals(statusCode)&&"1".equals(statusCode)){
			//不能显示创建收款单按钮
			//显示(签到,查看收款单,定金)
			if("shouka".equals(scanFromAction)){
				// Collected card reached from shouka: the hint warns against collecting twice. If
				// signInState is "1", the sign-in button is relabeled to deposit, and a pending
				// deposit brings back the create button relabeled as payment.
				createCardLayout.setVisibility(View.GONE);
				hintText.setVisibility(View.VISIBLE);
				hintText.setText(this.getResources().getString(R.string.scan_is_work_off_not_repeat));	//不能重复收款
				if("1".equals(signInState)){
					signInButtonText.setText(this.getResources().getString(R.string.scan_is_under_deposit)); //定金						
					if (hasPendingDeposit) {
						createCardLayout.setVisibility(View.VISIBLE);
						createCardText.setText(this.getResources().getString(R.string.scan_is_payment));

					}
				}	
				signInButtonLayout.setVisibility(View.VISIBLE);
				readCardLayout.setVisibility(View.VISIBLE);
			}else if("qiandao".equals(scanFromAction)){
				// If signInState is neither "0" nor "1", this branch leaves the hint as the layout
				// has it but still shows both buttons with the default sign-in label.
				createCardLayout.setVisibility(View.GONE);
				
				if("0".equals(signInState)){ 
					//当前未签到
					hintText.setVisibility(View.GONE);	
				}else if("1".equals(signInState)){
					//当前签到已签到
					hintText.setVisibility(View.VISIBLE);
					hintText.setText(this.getResources().getString(R.string.scan_is_sign_in_not_sign_in));
					signInButtonText.setText(this.getResources().getString(R.string.scan_is_under_deposit)); //定金
					if (hasPendingDeposit) {
						createCardLayout.setVisibility(View.VISIBLE);
						createCardText.setText(this.getResources().getString(R.string.scan_is_payment));

					}
				}
				signInButtonLayout.setVisibility(View.VISIBLE);
				readCardLayout.setVisibility(View.VISIBLE);
			}else if("dingjin".equals(scanFromAction)){
				// When not signed in, the sign-in button keeps its default label, so the same
				// screen lets the user sign in first.
				createCardLayout.setVisibility(View.GONE);
				if("0".equals(signInState)){ 
					//当前未签到
					//当前未签到,没办法定金,
					hintText.setVisibility(View.VISIBLE);	
					hintText.setText(this.getResources().getString(R.string.scan_is_not_sign_in_so_not_under_deposit));
				}else if("1".equals(signInState)){
					//已签到
					hintText.setVisibility(View.GONE);
					signInButtonText.setText(this.getResources().getString(R.string.scan_is_under_deposit)); //定金
					if (hasPendingDeposit) {
						createCardLayout.setVisibility(View.VISIBLE);
						createCardText.setText(this.getResources().getString(R.string.scan_is_payment));

					}
				}
				signInButtonLayout.setVisibility(View.VISIBLE);
				readCardLayout.setVisibility(View.VISIBLE);
			}else if("fukuan".equals(scanFromAction)){
				// Trace: status "1", signInState "1" and one deposit with c__zhuangtai "0" give a
				// visible create button labeled scan_is_payment and a hidden hint; tapping it asks
				// for confirmation and calls requestDebitNote.
				createCardLayout.setVisibility(View.GONE);
				if("0".equals(signInState)){ 
					//当前未签到
					//当前未签到,没办法付款,
					hintText.setVisibility(View.VISIBLE);	
					hintText.setText(this.getResources().getString(R.string.scan_is_not_sign_in_so_not_payment));
				}else if("1".equals(signInState)){
					//已签到
					// 检查是否有未付款定金	
					
					if (hasPendingDeposit) {
						createCardLayout.setVisibility(View.VISIBLE);
						createCardText.setText(this.getResources().getString(R.string.scan_is_payment));
						hintText.setVisibility(View.GONE);
						signInButtonText.setText(this.getResources().getString(R.string.scan_is_under_deposit)); //定金
					}else{
						hintText.setVisibility(View.VISIBLE);
						hintText.setText(this.getResources().getString(R.string.scan_in_so_not_payment));
						signInButtonText.setText(this.getResources().getString(R.string.scan_is_under_deposit)); //定金
					}
				}
				signInButtonLayout.setVisibility(View.VISIBLE);
				readCardLayout.setVisibility(View.VISIBLE);
			}
			
		}
	}

	/**
	 * 解析不同的扫描结果 显示不同的数据
	 */
	private void applyResultMap(Map<String, String> map){
		// A null map sets nothing, so every field stays "" and initData matches no status branch.
		// Each key is copied only when present and non-empty, so blank values keep the ""
		// defaults. For paired keys, the _value label is read only when its id key is non-empty.
		if(null!=map){
			//小班卡Id
			if(map.containsKey("c__xbkId")&&!"".equals(map.get("c__xbkId"))){
				xbkId=map.get("c__xbkId");
			}
			//收款单Id
			if(map.containsKey("c__skId")&&!"".equals(map.get("c__skId"))){
				receiptId=map.get("c__skId");
			}
			//卡号
			if(map.containsKey("c__kahao")&&!"".equals(map.get("c__kahao"))){
				cardNumber=map.get("c__kahao");
				cardNumberText.setText(cardNumber);
			}
			//状态
			if(map.containsKey("c__zhuangtai")&&!"".equals(map.get("c__zhuangtai"))){
				statusCode=map.get("c__zhuangtai");
				// A label without its id key is ignored, so stateValue keeps its layout text.
				if(map.containsKey("c__zhuangtai_value")&&!"".equals(map.get("c__zhuangtai_value"))){
					statusValue=map.get("c__zhuangtai_value");
					stateValue.setText(statusValue);
				}
			}
			//门店
			if(map.containsKey("c__mendian")&&!"".equals(map.get("c__mendian"))){
				storeId=map.get("c__mendian");
				if(map.containsKey("c__mendian_value")&&!"".equals(map.get("c__mendian_value"))){
					storeName=map.get("c__mendian_value");
					storeValue.setText(storeName);
				}
			}
			//相关活动
			if(map.containsKey("c__xiangguanhuodong")&&!"".equals(map.get("c__xiangguanhuodong"))){
				relatedActivityId=map.get("c__xiangguanhuodong");
				if(map.containsKey("c__xiangguanhuodong_value")&&!"".equals(map.get("c__xiangguanhuodong_value"))){
					relatedActivityName=map.get("c__xiangguanhuodong_value");
					activityValue.setText(relatedActivityName);
				}
			}
			//优惠信息
			if(map.containsKey("c__youhuixinxi")&&!"".equals(map.get("c__youhuixinxi"))){
				discountInfo=map.get("c__youhuixinxi");
				discountValue.setText(discountInfo);
			}
			//收款日期
			if(map.containsKey("c__shoukariqi")&&!"".equals(map.get("c__shoukariqi"))){
				receiveDate=map.get("c__shoukariqi");
				receiveDateValue.setText(receiveDate);
				// The date row appears only when a receive date exists.
				receiveDateLayout.setVisibility(View.VISIBLE);
			}
			//现场签到
			if(map.containsKey("c__xianchangqiandao")&&!"".equals(map.get("c__xianchangqiandao"))){
				//是否签到
				signInState=map.get("c__xianchangqiandao");
				if(map.containsKey("c__xianchangqiandao_value")&&!"".equals(map.get("c__xianchangqiandao_value"))){
					signInValueText = map.get("c__xianchangqiandao_value");
					signInValue.setText(signInValueText);
				}
				// The sign-in row is shown once c__xianchangqiandao is present, even when its
				// label is missing.
				signInLayout.setVisibility(View.VISIBLE); //显示签到布局
			}
			//客户
			if(map.containsKey("c__kehu")&&!"".equals(map.get("c__kehu"))){
				customerId=map.get("c__kehu");
				
				if(map.containsKey("c__kehu_value")&&!"".equals(map.get("c__kehu_value"))){
					customerName=map.get("c__kehu_value");
					customerValue.setText(customerName);
					customerLayout.setVisibility(View.VISIBLE); //显示客户布局
				}
			}

			// 定金列表
			if (map.containsKey("DepositDetails") && !"".equals(map.get("DepositDetails"))) {
				// The DepositDetails value is itself JSON text stored as a string, so it is parsed
				// a second time into a list of maps.
				depositDetails = JsonUtil.fromJson(map.get("DepositDetails"),new TypeToken<ArrayList<Map<String, String>>>() {
				});
				// 有定金列表
				if (depositDetails != null && depositDetails.size() > 0) {
					//显示定金布局
					depositLayout.setVisibility(View.VISIBLE);
					// Entries with c__zhuangtai "0" go to the fixed unpaid panel, entries with any
					// other status become list rows, and entries lacking the key are skipped. If
					// two entries are unpaid, the second overwrites currentDepositDetail and the
					// panel, so the last one wins.
					for (Map<String, String> data : depositDetails) {
						//判断是否含有未支付订金，获取到当前未支付订金，单独特殊显示
						if (data.containsKey("c__zhuangtai")) {
							String zhuangtai = data.get("c__zhuangtai");
							if (zhuangtai != null && "0".equals(zhuangtai)) {		
								// 显示未支付订金详情
								currentDepositDetail=data; // 取出当前订金信息
								hasPendingDeposit=true; //含有未支付订金
								//显示 定金没有支付订金
								showNoPaymentDeposit(data);
							}else{
								//给布局添加数据
								addDepositItem(data);			
							}
						}
					}
				}
			}

		}
	}
	
	/**
	 * 未支付订金显示
	 */
	private void showNoPaymentDeposit(final Map<String, String> data){
		// Values are written without the presence checks that addDepositItem uses.
		noPaymentLayout.setVisibility(View.VISIBLE);
		noPaymentCodeLabel.setText(data.get("c__bianhao")); //编号
		advanceDepositValue.setText(data.get("c__yushoudingjin"));//预收定金
		dingjinOrderDateValue.setText(data.get("c__dinggouriqi"));//定购日期
		dingjinStateLabel.setText(data.get("c__zhuangtai_value"));//状态
		dingjinRemarkValue.setText(data.get("c__beizhu")); //备注
		// 设置点击 订金进入订金界面
		noPaymentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String depositId = "";
				// Without c__djId the detail screen is opened with "" as entityId.
				if (data.containsKey("c__djId") && !"".equals(data.get("c__djId"))) {
					depositId = data.get("c__djId");
				}
				//直接查看订金详情
				Intent intent = new Intent(ScanQRcodeResultActivity.this,
						GenericHomePageActivity.class);
				intent.putExtra("entityName", "e__dj");
				intent.putExtra("entityId", depositId);
				startActivity(intent);
			}
		});
	}

	/**
	 * 不同列表中显示的具体item内容
	 */
	private void addDepositItem(final Map<String, String> data) {
		// Inflated with no parent, so the root attributes of the row layout are not tied to
		// depositLayout; the row is attached at the end of this method.
		View child = LayoutInflater.from(this).inflate(R.layout.scan_result_dingjin_list_item_lay, null);
		TextView bianhaoLabel = (TextView) child.findViewById(R.id.scan_result_dingjin_list_item_lay_bianhao_label);
		TextView yushoudingjinValue = (TextView) child.findViewById(R.id.scan_result_dingjin_list_item_lay_yushoudingjin_value);
		TextView dinggouriqiValue = (TextView) child.findViewById(R.id.scan_result_dingjin_list_item_lay_dinggouriqi_value);
		TextView paymentStateLabel = (TextView) child.findViewById(R.id.scan_result_dingjin_list_item_lay_payment_state_label);
		TextView remarkValue = (TextView) child.findViewById(R.id.scan_result_dingjin_list_item_lay_remark_value);

		if (data.containsKey("c__bianhao") && !"".equals(data.get("c__bianhao"))) {
			bianhaoLabel.setText(data.get("c__bianhao"));
		}
		if (data.containsKey("c__yushoudingjin") && !"".equals(data.get("c__yushoudingjin"))) {
			yushoudingjinValue.setText(data.get("c__yushoudingjin"));
		}
		if (data.containsKey("c__dinggouriqi") && !"".equals(data.get("c__dinggouriqi"))) {
			dinggouriqiValue.setText(data.get("c__dinggouriqi"));
		}
		// The status label needs both the code and its text; otherwise the row keeps its layout
		// text.
		if (data.containsKey("c__zhuangtai") && !"".equals(data.get("c__zhuangtai"))
				&& data.containsKey("c__zhuangtai_value") && !"".equals(data.get("c__zhuangtai_value"))) {
			paymentStateLabel.setText(data.get("c__zhuangtai_value"));
		}
		if (data.containsKey("c__beizhu") && !"".equals(data.get("c__beizhu"))) {
			remarkValue.setText(data.get("c__beizhu"));
		}
		// 设置点击 订金进入订金界面
		child.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//订金Id
				String depositId = "";
				if (data.containsKey("c__djId") && !"".equals(data.get("c__djId"))) {
					depositId = data.get("c__djId");
				}
				//直接查看订金详情
				Intent intent = new Intent(ScanQRcodeResultActivity.this,
						GenericHomePageActivity.class);
				intent.putExtra("entityName", "e__dj");
				intent.putExtra("entityId", depositId);
				startActivity(intent);
			}
		});

		// Rows are appended in list order after any children depositLayout already has.
		depositLayout.addView(child);
	}

	/**
	 * 设置监听的方法
	 */
	private void setListeners() {
		// 返回按钮				
		titleBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//创建收款单按钮，有未付款定金时为收款按钮
		createCardLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label reads scan_is_payment only when initData found a pending deposit on a
				// signed-in collected card; requestDebitNote hides this button on success.
				String textValue=createCardText.getText().toString(); //按钮上文字
				if(ScanQRcodeResultActivity.this.getResources().getString(R.string.scan_is_payment).equals(textValue)){
					//直接调用服务器，设置定金状态为已收款状态
					ConfirmDialog.show(ScanQRcodeResultActivity.this, "确定要收款？", 20, "确定", "取消",new ConfirmCallback() {
						
						@Override
						public void onConfirm() {
							requestDebitNote();
						}
					},null);
				}else{

					//跳转到创建收款单页面
					Intent intent = new Intent(ScanQRcodeResultActivity.this,GenericActivity.class);
					// relativeId links the new receipt to the scanned card id.
					intent.putExtra("entityName", "e__sk");
					intent.putExtra("relativeId", xbkId); 
					intent.putExtra("pageStatus", "NEWPAGE");
					startActivity(intent);
				}
			}
		});
		
		
		//签到按钮
		signInButtonLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 按钮为定金时处理定金，否则签到
				String textValue=signInButtonText.getText().toString(); //按钮上文字
				// This label is set by initData for signed-in cards and by requestSignIn after a
				// successful sign-in.
				if(textValue.equals(ScanQRcodeResultActivity.this.getResources().getString(R.string.scan_is_under_deposit))){  
					//如果有未支付订金，不创建定金单，直接进入订金编辑界面。
					if(hasPendingDeposit){
						// If the pending deposit has no c__djId, the click does nothing.
						if (currentDepositDetail.containsKey("c__djId") && !"".equals(currentDepositDetail.get("c__djId"))) {
							String depositId = currentDepositDetail.get("c__djId");
							//编辑订金
							Intent intent = new Intent(ScanQRcodeResultActivity.this,GenericActivity.class);
							intent.putExtra("entityName", "e__dj");
							intent.putExtra("entityId", depositId);
							intent.putExtra("pageStatus", "EDITPAGE");	
							startActivity(intent);
						}
					}else{					
						//跳转到创建订金页面
						Intent intent = new Intent(ScanQRcodeResultActivity.this,GenericActivity.class);
						intent.putExtra("entityName", "e__dj");
						// A new deposit is linked to the receipt, not to the card id.
						intent.putExtra("relativeId", receiptId); 
						intent.putExtra("pageStatus", "NEWPAGE");
						startActivity(intent);
					}
				}else{
					// Any other label means the card is not signed in yet, so a confirmation
					// dialog guards the sign-in request.
					ConfirmDialog.show(ScanQRcodeResultActivity.this, "确定要签到？", 20, "确定", "取消",new ConfirmCallback() {
						@Override
						public void onConfirm() {
							//请求签到
							requestSignIn();
						}
					},null);
				}
				
			}
		});
		
		//查看收款单布局
		readCardLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转到查看实体
				Intent intent = new Intent(ScanQRcodeResultActivity.this,
						GenericHomePageActivity.class);
				// Opens the receipt read-only screen for receiptId, which stays "" when the scan
				// had no c__skId.
				intent.putExtra("entityName", "e__sk");
				intent.putExtra("entityId", receiptId);
				startActivity(intent);	
			}
		});
	}
	
		/**
		 * 收款
		 */
		private void requestDebitNote() {
			//获取到定金Id
			String depositId = "";
			// Falls back to "" when the pending deposit has no id; the request is still sent with
			// it.
			if (currentDepositDetail.containsKey("c__djId") && !"".equals(currentDepositDetail.get("c__djId"))) {
				depositId = currentDepositDetail.get("c__djId");
			}
			RequestParams requestParams = new RequestParams();
			// The action parameter selects the server operation on the shared endpoint; cardId
			// carries the deposit id here.
			requestParams.put("action", "debitNote");
			requestParams.put("entityName", "e__dj");
			requestParams.put("cardId", depositId);
			HttpUtils.sendRequest("mobileApp/tbbGetXbk",
					requestParams, new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// Every response is logged, including successful ones.
							LogUtils.logError("AsyncHttpClient", response);
							// 获得是否含有错误
							boolean hasError = JsonUtil.hasError(response);
							// A server error message is shown when present; otherwise a generic
							// request error string is used.
							if (hasError) {// 服务器数据错误
								// 获取错误信息提示
								if (!"".equals(JsonUtil.getErrorMessage(response))) {
									Toast.makeText(ScanQRcodeResultActivity.this, JsonUtil.getErrorMessage(response),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(ScanQRcodeResultActivity.this, ScanQRcodeResultActivity.this.getString(R.string.request_data_wrong),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								String info="";
								// Changes apply only when the response has an "info" key; without
								// it there is no toast and the state stays as it is.
								if(JsonUtil.hasKey(response, "info")){
									info=JsonUtil.getValue(response, "info");
									Toast.makeText(ScanQRcodeResultActivity.this, info,
											Toast.LENGTH_SHORT).show();
									//更改已收定金单后的状态
									hasPendingDeposit=false;
									// The local copy is updated, and hasPendingDeposit is cleared
									// just above, so a later tap on the deposit button opens a new
									// deposit form instead of editing this one. The unpaid panel
									// stays visible with the new state text.
									dingjinStateLabel.setText("已收款");
									currentDepositDetail.put("c__zhuangtai", "1");
									currentDepositDetail.put("c__zhuangtai_value", "已收款");
									//创建收款单按钮布局不可以显示
									createCardLayout.setVisibility(View.GONE);
								}
								
							}
						}
					});
		}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * 服务器请求签到
	 */
	private void requestSignIn() {
		// Uses receiptId with entity e__sk, so signing in works on the receipt rather than the
		// card.
		RequestParams requestParams = new RequestParams();
		requestParams.put("action", "changeQdState");
		requestParams.put("entityName", "e__sk");
		requestParams.put("cardId", receiptId);
		HttpUtils.sendRequest("mobileApp/tbbGetXbk",
				requestParams, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						// 获得是否含有错误
						boolean hasError = JsonUtil.hasError(response);
						if (hasError) {// 服务器数据错误
							// 获取错误信息提示
							if (!"".equals(JsonUtil.getErrorMessage(response))) {
								Toast.makeText(ScanQRcodeResultActivity.this, JsonUtil.getErrorMessage(response),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ScanQRcodeResultActivity.this, ScanQRcodeResultActivity.this.getString(R.string.request_data_wrong),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							String info="";
							if(JsonUtil.hasKey(response, "info")){
								info=JsonUtil.getValue(response, "info");
								Toast.makeText(ScanQRcodeResultActivity.this, info,
										Toast.LENGTH_SHORT).show();
								//更改签到状态
								signInState="1";
								// Local state is patched so the next tap on the button takes the
								// deposit branch. The hint, the create button and
								// hasPendingDeposit are not recomputed, so a pending deposit shows
								// no payment button until the screen is opened again.
								signInValueText="已签到";
								signInValue.setText(signInValueText);
								signInButtonText.setText(ScanQRcodeResultActivity.this.getResources().getString(R.string.scan_is_under_deposit)); //定金
							}
						}
					}
				});
	}
}
