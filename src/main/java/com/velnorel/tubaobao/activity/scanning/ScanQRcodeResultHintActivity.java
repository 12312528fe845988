/*
 * Shows the outcome of a scanned card QR code and offers the next step, chosen by the screen the
 * scan came from and by the card's sale and sign-in state. onCreate starts location updates, binds
 * the views, decodes the "scanResult" JSON extra into string fields and deposit lists, and then
 * picks which image, text, buttons or deposit rows to show before wiring the click listeners. From
 * there the user can sign the card in, open deposit screens, mark a deposit as dealt, or take a
 * payment. Payment first fetches the modes from the server; for the mode labelled 刷卡 it takes a
 * photo, compresses and uploads it, then posts the uploaded key. The paying flag and a loading
 * dialog block a second payment while one is in flight, and photoUri and paymentModeValue go
 * through the saved state so the camera round trip can still use them if the activity is
 * recreated.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.common.listener.ConfirmCallback;
import com.popup.menu.listener.OperItemClickListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
import com.velnorel.tubaobao.layout.components.customizable.Cell;
import com.velnorel.tubaobao.layout.components.customizable.Row;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LocationListenerImpl;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.TransferSuccessListener;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ScanQRcodeResultHintActivity extends BaseActivity{
	private ImageView titleBackImg;
	private ImageView stateImg;
	private TextView hintContentTv;
	private TextView titleTv;
	private Button shoukaBtn;
	private Button signinBtn;
	private Button backBtn;
	private Button underDepositBtn;
	private Button paymentBtn;
	private TextView depositHintContentTv;
	private Button createDepositBtn;
	private Button showDingjinBtn;
	private RelativeLayout depositListviewHintLayout;
	private LinearLayout underDepositContentLay;
	private TextView underDepositListviewTitle;
	
	/**
	 * Parsed from the "DepositLayout" entry and stays null when the scan result has none; its
	 * section rows drive the deposit item layout, its data list is updated after a deal, and the
	 * list buttons pass it on serialized.
	 */
	private CustomizableListViewJsonEntity depositEntity;
	/**
	 * Filled from the payment mode reply; each map carries "label" and "value", and paymentLabels
	 * keeps the labels in the same order so a popup position indexes both.
	 */
	private ArrayList<Map<String, String>> paymentModes; // 付款方式
	private ArrayList<String> paymentLabels; // 付款方式
	/**
	 * Static, so the value is shared by every instance and survives after the activity closes; it
	 * holds the last non-empty address set through setCheckInLocation and is "" until one arrives.
	 */
	private static String checkInLocation = "";
	/**
	 * The "value" of the chosen payment mode; the photo path needs it only after the camera
	 * returns, which is why it is saved and restored.
	 */
	private String paymentModeValue;
	/**
	 * File Uri the camera is told to write to; onActivityResult reads it back to find the photo on
	 * disk.
	 */
	private Uri photoUri;
	
	
	/**
	 * Read from the intent; "shouka", "qiandao", "dingjin", "fukuan" and "chengjiao" each pick a
	 * title and a branch in handleScanResult, and any other value leaves the title unchanged and
	 * every action button hidden.
	 */
	private String scanFromAction = "";
	/**
	 * These fields start as "" and parseScanResult overwrites them only with non-empty values, so
	 * the equals checks and string building below never meet null from a missing key.
	 */
	private String xbkId = "";
	private String skId = ""; // 售卡Id
	private String cardNo = ""; // 卡号
	private String statusCode = ""; // 状态编号
	private String statusValue = ""; // 状态
	private String storeValue = ""; // 门店名称
	private String store = ""; // 门店Id
	private String relatedActivityValue = "";  // 相关活动
	private String relatedActivity = "";  // 相关活动Id
	private String discountInfo = "";  // 优惠信息
	private String paymentDate = ""; // 售卡日期
	private String onsiteSignIn = ""; // 现场签到
	private String signInTime = ""; // 签到时间
	private String onsiteSignInValue = "";  // 现场签到标签
	private String customer = ""; // 客户Id
	private String customerValue = ""; // 客户 
	private String phone = ""; // 客户电话 
	/**
	 * Parsed from "DepositDetails"; only entries whose c__zhuangtai is "0" feed the total, the
	 * description and hasReceivableDeposit.
	 */
	private ArrayList<Map<String, String>> depositDetails = new ArrayList<Map<String, String>>();
	/**
	 * Ends up as the last "DepositDetails" entry whose c__zhuangtai is "0", whether or not it has
	 * an amount.
	 */
	private Map<String, String> lastDepositDetail = new HashMap<String, String>();
	/**
	 * Rows of the DepositLayout data list split by "c__zhuangtai-value": "0" goes here and "1"
	 * goes to sellableDeposits; both hold the same map objects as the data list.
	 */
	private List<Map<String, String>> unsettledDeposits = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> sellableDeposits = new ArrayList<Map<String, String>>();
	/**
	 * Becomes true as soon as any DepositDetails entry has c__zhuangtai "0", even one whose amount
	 * is empty.
	 */
	private boolean hasReceivableDeposit = false;
	/**
	 * Sum of the counted amounts formatted with two decimals, with ".00" removed.
	 */
	private String totalAmount = "";
	/**
	 * Built during parsing as category and amount pairs joined by "、"; it only grows, so it
	 * assumes parseScanResult runs once per instance.
	 */
	private StringBuffer depositDescription = new StringBuffer();
	
	/**
	 * Set true when a payment request or slip upload starts and false again when its reply or
	 * failure arrives; paymentBtn refuses to start another payment while it is true.
	 */
	private boolean paying = false;
	private LocationClient locationClient;
	
	/**
	 * Tagged with this class's simple name and registered in startLocation, then unregistered in
	 * onDestroy.
	 */
	LocationListenerImpl locationListener = new LocationListenerImpl(ScanQRcodeResultHintActivity.class.getSimpleName());

	/**
	 * The order matters: the saved values must be restored before anything can use them, the views
	 * must exist before handleScanResult sets them, and handleScanResult may already start another
	 * activity and finish this one before the listeners are bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
			paymentModeValue = savedInstanceState.getString("paymentModeValue");
		}
		setContentView(R.layout.scan_qrcode_result_hint_activity);
		startLocation();
		initViews();
		handleScanResult();
		bindListeners();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the two values needed after the camera returns are saved; everything else is
		// rebuilt from the intent on recreation.
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
		outState.putString("paymentModeValue", paymentModeValue);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering and stopping here keeps the location client from calling the listener
		// after the activity is gone.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
		super.onDestroy();
	}
	
	private void startLocation() {
		
		// The application context is used so the client does not hold on to this activity.
		locationClient = new LocationClient(this.getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		
		// GPS on, coordinate type "bd09ll" and address data in each result; setScanSpan sets the
		// request interval passed to the library.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all"); // 返回的定位结果包含地址信息 
		option.setScanSpan(500);
		locationClient.setLocOption(option);
		
		// The client must be started before requestLocation asks it for a fix.
		locationClient.start();
		locationClient.requestLocation();// 定位 
		
	}
	
	/**
	 * Stores the address, FileDownloader.LOCATION_SEPARATOR and then "lng,lat"; for example
	 * address "A", lng "120.1" and lat "30.2" give "A", the separator, and "120.1,30.2". A null or
	 * empty address leaves the previous value in place.
	 */
	public static void setCheckInLocation(String checkInAddress, String lng, String lat) {
		if (checkInAddress != null && !checkInAddress.equals("")) {
			String lngLat = lng + "," + lat;
			checkInLocation = checkInAddress + FileDownloader.LOCATION_SEPARATOR + lngLat;
		}
	}

	// Init all views from this activity.
	private void initViews()
	{
		titleBackImg = (ImageView)findViewById(R.id.scan_qrcode_result_hint_activity_title_back_btn);
		stateImg = (ImageView)findViewById(R.id.scan_qrcode_result_hint_activity_state_img);
		hintContentTv = (TextView)findViewById(R.id.scan_qrcode_result_hint_activity_hint_content_tv);
		titleTv = (TextView)findViewById(R.id.scan_qrcode_result_hint_activity_title);
		shoukaBtn = (Button)findViewById(R.id.scan_qrcode_result_hint_activity_shouka_btn);
		signinBtn = (Button)findViewById(R.id.scan_qrcode_result_hint_activity_signin_btn);
		backBtn= (Button)findViewById(R.id.scan_qrcode_result_hint_activity_back_btn);
		underDepositBtn = (Button)findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_btn);
		paymentBtn = (Button)findViewById(R.id.scan_qrcode_result_hint_activity_payment_btn);
		depositHintContentTv = (TextView)findViewById(R.id.scan_qrcode_result_hint_activity_deposit_hint_content_tv);
		createDepositBtn = (Button)findViewById(R.id.scan_qrcode_result_hint_activity_create_deposit_btn);
		showDingjinBtn = (Button)findViewById(R.id.scan_qrcode_result_hint_activity_show_dingjin_listview_btn);
		depositListviewHintLayout = (RelativeLayout)findViewById(R.id.scan_qrcode_result_hint_activity_deposit_listview_hint_layout);
		underDepositContentLay = (LinearLayout)findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_content_lay);
		underDepositListviewTitle = (TextView)findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_listview_title);
	}

	/**
	 * Decodes the "scanResult" extra as a flat string map, copies it into fields, sets the title
	 * from scanFromAction, and then shows the widgets for the pair of card status and action.
	 */
	@SuppressWarnings("unchecked")
	private void handleScanResult() {
		String scanResult = getIntent().getStringExtra("scanResult");
		scanFromAction = getIntent().getStringExtra("scanFromAction");
		Map<String, String> scanResultMap = JsonUtil
				.fromJson(scanResult, new TypeToken<Map<String, String>>() {
				});
		parseScanResult(scanResultMap);
		
		if ("shouka".equals(scanFromAction)) {
			titleTv.setText("售卡");
		} else if ("qiandao".equals(scanFromAction)) {
			titleTv.setText("现场签到");
		} else if ("dingjin".equals(scanFromAction)) {
			titleTv.setText("下定金");
		} else if("fukuan".equals(scanFromAction)){
			titleTv.setText("收款");
		} else if ("chengjiao".equals(scanFromAction)) {
			titleTv.setText("成交");
		}
		
		// All five action buttons are hidden first so each branch below only has to show the ones
		// it needs; a status other than "0" or "1", including "", leaves them all hidden.
		shoukaBtn.setVisibility(View.GONE);
		signinBtn.setVisibility(View.GONE);
		backBtn.setVisibility(View.GONE);
		underDepositBtn.setVisibility(View.GONE);
		paymentBtn.setVisibility(View.GONE);
		//未售
		if (!"".equals(statusCode) && "0".equals(statusCode)) {
			// For shouka on this status the screen is skipped: it opens a new e__sk form related
			// to xbkId and finishes, while every other action shows a warning and only the back
			// button.
			if ("shouka".equals(scanFromAction)) {
				Intent intent = new Intent(this, GenericActivity.class);
				intent.putExtra("entityName", "e__sk");
				intent.putExtra("relativeId", xbkId);
				intent.putExtra("isScanCodeWithUnderDeposit", true);
				intent.putExtra("pageStatus", "NEWPAGE");
				startActivity(intent);
				finish();
			} else if ("qiandao".equals(scanFromAction)) {
				stateImg
						.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
				hintContentTv.setText("此卡(" + cardNo + ")尚未售出，暂不能进行现场签到！");
				backBtn.setVisibility(View.VISIBLE);
			} else if ("dingjin".equals(scanFromAction)) {
				stateImg
						.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
				hintContentTv.setText("此卡(" + cardNo + ")尚未售出，暂不能进行下定金！");
				backBtn.setVisibility(View.VISIBLE);
			} else if ("fukuan".equals(scanFromAction)) {
				stateImg
						.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
				hintContentTv.setText("此卡(" + cardNo + ")尚未售出，暂不能进行收款操作！");
				backBtn.setVisibility(View.VISIBLE);
			} else if ("chengjiao".equals(scanFromAction)) {
				stateImg
						.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
				hintContentTv.setText("此卡(" + cardNo + ")尚未售出，暂不能进行成交操作！");
				backBtn.setVisibility(View.VISIBLE);
			}
		} else if (!"".equals(statusCode) && "1".equals(statusCode)) {
			if ("shouka".equals(scanFromAction)) {
				stateImg
						.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
				shoukaBtn.setVisibility(View.VISIBLE);
				hintContentTv.setText("此卡(" + cardNo + ")已于" + paymentDate
						+ "售出，不能重复售卡！");
			} else if ("qiandao".equals(scanFromAction)) {
				// 签到
				if ("0".equals(onsiteSignIn)) {
					stateImg
					.setImageResource(R.drawable.scan_qrcode_result_hint_true);
					shoukaBtn.setVisibility(View.VISIBLE); 
					signinBtn.setVisibility(View.VISIBLE);
					hintContentTv.setText("此卡(" + cardNo
							+ ")尚未签到，现在可以去签到！");
				} else if ("1".equals(onsiteSignIn)) {
					shoukaBtn.setVisibility(View.VISIBLE);
					stateImg
							.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
					hintContentTv.setText("此卡(" + cardNo + ")已于"
							+ signInTime + "完成签到，不能重复签到！");
				}
			} else if ("dingjin".equals(scanFromAction)) {
				// 下定金 
				if ("1".equals(onsiteSignIn)) {
					showUnsettledDeposits();
				} else {
					stateImg
					.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
					hintContentTv.setText("此卡(" + cardNo + ")尚未签到，还不能进行下定金操作！");
					shoukaBtn.setVisibility(View.VISIBLE);
				}
			} else if ("fukuan".equals(scanFromAction)) {
				// 收款 
				if ("0".equals(onsiteSignIn)) {
					stateImg
					.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
					hintContentTv.setText("此卡(" + cardNo + ")尚未签到，还不能进行收款操作！");
					shoukaBtn.setVisibility(View.VISIBLE);
				} else if ("1".equals(onsiteSignIn)) {
					// shoukaBtn is relabelled to the list text; its click handler in bindListeners
					// switches on that exact text, so both strings must stay equal.
					if (hasReceivableDeposit) {
						stateImg
								.setImageResource(R.drawable.scan_qrcode_result_hint_true);
						paymentBtn.setVisibility(View.VISIBLE);
						shoukaBtn.setVisibility(View.VISIBLE);
						shoukaBtn.setText("查看定金列表");
						// Html.fromHtml is used only so totalAmount renders bold, big and
						// coloured. With two counted entries, A "1000.00" and B "500.50", the
						// description reads "A 1000元、B 500.50元" and totalAmount is "1500.50".
						Spanned content = Html.fromHtml("此卡(" + cardNo
								+ ")有可收定金<strong><font color=#FD7F09><big>" + totalAmount
								+ "</big></font></strong> 元（" + depositDescription.toString() + "）"
								+ "，客户：" + customerValue
								+ "，电话：" + phone + "," 
								+ "现在可以进行收款操作！");
						hintContentTv.setText(content);
					} else {
						stateImg.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
						shoukaBtn.setVisibility(View.VISIBLE);
						shoukaBtn.setText("查看定金列表");
						hintContentTv.setText("此卡(" + cardNo + ")没有可收款的定金,暂不能进行收款操作！");
					}
				}
			} else if ("chengjiao".equals(scanFromAction)) {
				//成交
				if ("1".equals(onsiteSignIn)) {
					if (sellableDeposits != null && sellableDeposits.size() > 0) {
						stateImg.setVisibility(View.GONE);
						hintContentTv.setVisibility(View.GONE);
						createDepositBtn.setVisibility(View.GONE);
						depositHintContentTv.setText("此卡(" + cardNo + ")有可成交的定金，可以进行成交操作！");
						depositListviewHintLayout.setVisibility(View.VISIBLE);
						underDepositListviewTitle.setText("可成交的定金列表");
						
						for (Map<String, String> itemMap : sellableDeposits) {
							addDepositItem(itemMap, true);
						}
						
						
					} else {
						stateImg.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
						shoukaBtn.setVisibility(View.VISIBLE);
						shoukaBtn.setText("查看定金列表");
						hintContentTv.setText("此卡(" + cardNo + ")没有可成交的定金,暂不能进行成交操作！");
					}
				} else {
					stateImg.setImageResource(R.drawable.scan_qrcode_result_hint_warn);
					hintContentTv.setText("此卡(" + cardNo + ")尚未签到，还不能进行成交操作！");
					shoukaBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Each key is copied only when it is present and non-empty, so missing keys keep the ""
	 * defaults; a "_value" label is read only when its id key was accepted. A null map leaves
	 * every field at its default.
	 */
	private void parseScanResult(Map<String, String> scanResultMap) {
		if (scanResultMap != null) {
			if (scanResultMap.containsKey("c__xbkId")
					&& !"".equals(scanResultMap.get("c__xbkId"))) {
				xbkId = scanResultMap.get("c__xbkId");
			}
			if (scanResultMap.containsKey("c__skId")
					&& !"".equals(scanResultMap.get("c__skId"))) {
				skId = scanResultMap.get("c__skId");
			}
			if (scanResultMap.containsKey("c__kahao")
					&& !"".equals(scanResultMap.get("c__kahao"))) {
				cardNo = scanResultMap.get("c__kahao");
			}
			if (scanResultMap.containsKey("c__zhuangtai")
					&& !"".equals(scanResultMap.get("c__zhuangtai"))) {
				statusCode = scanResultMap.get("c__zhuangtai");
				if (scanResultMap.containsKey("c__zhuangtai_value")
						&& !"".equals(scanResultMap.get("c__zhuangtai_value"))) {
					statusValue = scanResultMap.get("c__zhuangtai_value");
				}
			}
			if (scanResultMap.containsKey("c__mendian")
					&& !"".equals(scanResultMap.get("c__mendian"))) {
				store = scanResultMap.get("c__mendian");
				if (scanResultMap.containsKey("c__mendian_value")
						&& !"".equals(scanResultMap.get("c__mendian_value"))) {
					storeValue = scanResultMap.get("c__mendian_value");
				}
			}
			if (scanResultMap.containsKey("c__xiangguanhuodong")
					&& !"".equals(scanResultMap.get("c__xiangguanhuodong"))) {
				relatedActivity = scanResultMap.get("c__xiangguanhuodong");
				if (scanResultMap.containsKey("c__xiangguanhuodong_value")
						&& !"".equals(scanResultMap.get("c__xiangguanhuodong_value"))) {
					relatedActivityValue = scanResultMap.get("c__xiangguanhuodong_value");
				}
			}
			if (scanResultMap.containsKey("c__youhuixinxi")
					&& !"".equals(scanResultMap.get("c__youhuixinxi"))) {
				discountInfo = scanResultMap.get("c__youhuixinxi");
			}
			if (scanResultMap.containsKey("c__shoukariqi")
					&& !"".equals(scanResultMap.get("c__shoukariqi"))) {
				paymentDate = scanResultMap.get("c__shoukariqi");
			}
			if (scanResultMap.containsKey("c__qiandaoshijian")
					&& !"".equals(scanResultMap.get("c__qiandaoshijian"))) {
				signInTime = scanResultMap.get("c__qiandaoshijian");
			}
			if (scanResultMap.containsKey("c__xianchangqiandao")
					&& !"".equals(scanResultMap.get("c__xianchangqiandao"))) {
				onsiteSignIn = scanResultMap.get("c__xianchangqiandao");
				if (scanResultMap.containsKey("c__xianchangqiandao_value")
						&& !"".equals(scanResultMap.get("c__xianchangqiandao_value"))) {
					onsiteSignInValue = scanResultMap.get("c__xianchangqiandao_value");
				}
			}
			if (scanResultMap.containsKey("c__kehu")
					&& !"".equals(scanResultMap.get("c__kehu"))) {
				customer = scanResultMap.get("c__kehu");
				if (scanResultMap.containsKey("c__kehu_value")
						&& !"".equals(scanResultMap.get("c__kehu_value"))) {
					customerValue = scanResultMap.get("c__kehu_value");
				}
			}
			if (scanResultMap.containsKey("c__dianhua")
					&& !"".equals(scanResultMap.get("c__dianhua"))) {
				phone = scanResultMap.get("c__dianhua");
			}
			// "DepositDetails" holds a JSON string inside the scan result, so it is parsed a
			// second time as a list of maps.
			if (scanResultMap.containsKey("DepositDetails")
					&& !"".equals(scanResultMap.get("DepositDetails"))) {
				depositDetails = JsonUtil
						.fromJson(scanResultMap.get("DepositDetails"),
								new TypeToken<ArrayList<Map<String, String>>>() {
						});
				if (depositDetails != null && depositDetails.size() >0) {
					double sum = 0;
					boolean firstItem = true;
					// Only entries with c__zhuangtai "0" are counted; entries without that key or
					// with any other status are skipped.
					for (Map<String, String> item : depositDetails) {
						String status = "";
						String advanceDeposit = "";
						String depositCategory = "";
						if (item.containsKey("c__zhuangtai")) {
							status = item.get("c__zhuangtai");
							if (status != null && "0".equals(status)) {
								advanceDeposit = item.get("c__yushoudingjin");
								depositCategory = item.get("c__chanpindalei_value");
								lastDepositDetail = item;
								// An empty amount adds nothing to the sum or the description, yet
								// the entry still sets hasReceivableDeposit below.
								if (advanceDeposit != null
										&& !"".equals(advanceDeposit)) {
									sum = sumAmount(advanceDeposit, sum);
									
									// firstItem flips only after an amount is appended, so the
									// separator goes before the second and later appended pairs
									// only.
									if (!firstItem) {
										depositDescription.append("、");
									}
									if (depositCategory != null && !"".equals(depositCategory)) {
										depositDescription.append(depositCategory + " ");
									} else {
										depositDescription.append("未知 ");
									}
									// Only the exact text ".00" is removed, so "1000.00" shows as
									// "1000" while "500.50" stays as it is.
									depositDescription.append(advanceDeposit.replace(".00", "") + "元");
									
									firstItem = false;
								}
								hasReceivableDeposit = true;
							}
						}
					}
					 // The total is formatted with two decimals and ".00" is then stripped: 1500.0
					 // gives "1500.00" and then "1500", while 1500.5 gives "1500.50".
					 DecimalFormat df = new DecimalFormat("0.00");
					 totalAmount = df.format(sum).replace(".00", "");
				}
			}
			if (scanResultMap.containsKey("DepositLayout")
					&& !"".equals(scanResultMap.get("DepositLayout"))) {
				// The rows are split on the hyphenated key "c__zhuangtai-value", not the "_value"
				// form used above; rows with any other status, such as "2" after a deal, go into
				// neither list.
				depositEntity = JsonUtil.parseCustomizableListView(
						scanResultMap.get("DepositLayout"));
				List<Map<String, String>> dataList = depositEntity.getDataList();
				if (dataList != null && dataList.size() > 0) {
					for (Map<String, String> itemMap : dataList) {
						if (itemMap.containsKey("c__zhuangtai-value")) {
							String status = itemMap.get("c__zhuangtai-value");
							if (status != null && "0".equals(status)) {
								unsettledDeposits.add(itemMap);
							} else if (status != null && "1".equals(status)) {
								sellableDeposits.add(itemMap);
							}
						} 
					}
				}
			}
		}
	}
	
	/**
	 * d1 is parsed exactly as a BigDecimal and d2 goes through Double.toString so it keeps its
	 * short decimal form; "0.1" plus 0.2 thus gives 0.3 rather than 0.30000000000000004. A d1 that
	 * is not a plain number makes BigDecimal throw NumberFormatException.
	 */
	public static double sumAmount(String d1, double d2) {
		BigDecimal bd1 = new BigDecimal(d1);
		BigDecimal bd2 = new BigDecimal(Double.toString(d2));
		return bd1.add(bd2).doubleValue();
	}

	// Bind all listeners
	private void bindListeners() {
		titleBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens a new e__dj form related to skId without finishing, so this screen stays
		// underneath.
		createDepositBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScanQRcodeResultHintActivity.this,
						GenericActivity.class);
				intent.putExtra("entityName", "e__dj");
				intent.putExtra("relativeId", skId);
				intent.putExtra("isScanUnderDeposit", true);
				intent.putExtra("isScanCodeWithUnderDeposit", true);
				intent.putExtra("pageStatus", "NEWPAGE");
				startActivity(intent);
			}
		});
		
		// Hands the deposit list screen the parsed layout entity together with both ids and the
		// action, so it can work without a second scan.
		showDingjinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScanQRcodeResultHintActivity.this,
						ScanQRcodeDepositListViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("depositClvjEntity", depositEntity);
				bundle.putString("xbkIdValue", xbkId);
				bundle.putString("skIdValue", skId);
				bundle.putString("scanFromAction", scanFromAction);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		shoukaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text set in handleScanResult decides the target: the list text opens the
				// deposit list, and any other label goes to the sale record.
				if ("查看定金列表".equals(shoukaBtn.getText().toString())) {
					//进入定金列表;
					Intent intent = new Intent(ScanQRcodeResultHintActivity.this,
							ScanQRcodeDepositListViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("depositClvjEntity", depositEntity);
					bundle.putString("xbkIdValue", xbkId);
					bundle.putString("skIdValue", skId);
					bundle.putString("scanFromAction", scanFromAction);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					// Only when WiseApplication.hasNewMessage() returns true does it open the
					// e__sk home page for skId and finish; otherwise it shows a toast and stays.
					if (WiseApplication.hasNewMessage()) {
						//进入售卡记录首页;
						Intent intent = new Intent(ScanQRcodeResultHintActivity.this,
								GenericHomePageActivity.class);
						intent.putExtra("entityName", "e__sk");
						intent.putExtra("entityId", skId);
						intent.putExtra("isScanCodeWithUnderDeposit", true);
						startActivity(intent);
						finish();
					} else {
						ToastUtils.showToast(ScanQRcodeResultHintActivity.this, "无权限查看售卡记录");
					}
				}
			}
		});

		signinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// signIn runs only from the dialog's confirm callback; no cancel callback is
				// passed.
				ConfirmDialog.show(ScanQRcodeResultHintActivity.this,
						"确定要签到？", 20, "确定", "取消",
						new ConfirmCallback() {
							@Override
							public void onConfirm() {
								signIn();
							}
						}, null);
			}
		});
		
		paymentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag blocks a new fetch of payment modes while a payment or slip upload is
				// still pending.
				if (!paying) {
					fetchPaymentModes(v);
				} else {
					ToastUtils.showToast(ScanQRcodeResultHintActivity.this, "正在付款中，不能操作");
				}
			}
		});
	}
	
	/**
	 * Used for dingjin on a signed-in card. The flag comes from DepositDetails while the rows
	 * listed come from DepositLayout; without any receivable deposit it goes straight to a new
	 * e__dj form for skId and finishes.
	 */
	private void showUnsettledDeposits() {
		if (hasReceivableDeposit) {
			stateImg.setVisibility(View.GONE);
			hintContentTv.setVisibility(View.GONE);
			depositHintContentTv.setText("此卡(" + cardNo + ")尚有未结算的定金！");
			depositListviewHintLayout.setVisibility(View.VISIBLE);
			
			for (Map<String, String> itemMap : unsettledDeposits) {
				addDepositItem(itemMap, false);
			}
		} else {
			Intent intent = new Intent(this, GenericActivity.class);
			intent.putExtra("entityName", "e__dj");
			intent.putExtra("relativeId", skId);
			intent.putExtra("isScanUnderDeposit", true);
			intent.putExtra("isScanCodeWithUnderDeposit", true);
			intent.putExtra("pageStatus", "NEWPAGE");
			startActivity(intent);
			finish();
		}
		
	}
	
	
	/**
	 * Builds one row for a deposit: for every cell of every row in depositEntity's section it
	 * looks up the cell's name in itemMap, skips null or empty values, formats the rest, and adds
	 * a label and value pair. A click completes the deal when canComplete is true, and otherwise
	 * opens the deposit's home page.
	 */
	private void addDepositItem(Map<String, String> itemMap, final boolean canComplete) {
		final View viewItemBuild = LayoutInflater.from(this).inflate(
				R.layout.scan_qrcode_result_hint_activity_under_deposit_item_build_layout,
				null);
		final LinearLayout underDepositItemLinLay = (LinearLayout) viewItemBuild
				.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_layout);

		// Building each cell
		List<Row> rows = this.depositEntity.getSection()
				.getRows();
		for (Row row : rows) {
			List<Cell> cells = row.getCells();

			for (Cell cell : cells) {
				String fieldKeyInMap = cell.getName();
				String value = itemMap.get(fieldKeyInMap);

				if (value != null && !"".equals(value)) {
					View viewCell = LayoutInflater.from(this).inflate(
							R.layout.scan_qrcode_result_hint_activity_under_deposit_item_cell_build_layout,
							null);
					TextView labelTextView = (TextView) viewCell
							.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_label_tv);
					TextView valueTextView = (TextView) viewCell
							.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_value_tv);

					String depositItemCellValue = formatCellValue(cell, value);

					labelTextView.setText(cell.getLabel());
					valueTextView.setText(depositItemCellValue);

					underDepositItemLinLay.addView(viewCell);
				}
			}
		}

		// The item view is added to the list before its click listener is set; completeDeal later
		// removes this same view after a successful deal.
		underDepositContentLay.addView(viewItemBuild);
		// Read once and captured so both click paths use the id of this row.
		final String djId = itemMap.get("c__djId");
		viewItemBuild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canComplete) { // 成交
					ConfirmDialog.show(ScanQRcodeResultHintActivity.this,
							"确定要成交？", 20, "确定", "取消",
							new ConfirmCallback() {
								@Override
								public void onConfirm() {
									completeDeal(djId, viewItemBuild);
								}
							}, null);
				} else {
					// 进入定金首页;
					Intent intent = new Intent(ScanQRcodeResultHintActivity.this,
							GenericHomePageActivity.class);
					intent.putExtra("entityName", "e__dj");
					intent.putExtra("entityId", djId);
					intent.putExtra("djjsStateValue", false);
					intent.putExtra("isScanCodeWithUnderDeposit", true);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Posts an update to the deposit djId with status 2, the current time in milliseconds as a
	 * string, and the current user id. On success it drops the row and writes the new status into
	 * the matching data list maps, which are the same objects held in sellableDeposits, so
	 * depositEntity carries the deal when it is passed on.
	 */
	private void completeDeal(final String djId, final View viewItemBuild) {
		Map<String, Object> depositMap = new HashMap<String, Object>();
		depositMap.put("c__zhuangtai", 2); // 成交的状态为2;
		depositMap.put("c__chengjiaoshijian", String.valueOf(new Date().getTime()));
		depositMap.put("c__caozuoren", WiseApplication.getCurrentUserId());

		RequestParams params = new RequestParams();
		params.put("id", djId);
		params.put("data", JsonUtil.toJson(depositMap));

		HttpUtils.post("mobileApp/updateRecord", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						LogUtils.logError(
								"AsyncHttpClient", result);
						// On an error reply only a toast is shown and the row stays, so the user
						// can try again.
						if (JsonUtil
								.isErrorResponse(result)) {// failure
							Toast.makeText(
									ScanQRcodeResultHintActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else { // success
							Toast.makeText(ScanQRcodeResultHintActivity.this, "成交操作成功", Toast.LENGTH_SHORT)
									.show();
							underDepositContentLay.removeView(viewItemBuild);
							
							List<Map<String, String>> dataList = depositEntity.getDataList();
							for (Map<String, String> itemMap : dataList) {
								String djIdfromDataList = itemMap.get("c__djId");
								// Every map with an equal "c__djId" is updated, not just the first
								// one.
								if (djId.equals(djIdfromDataList)) {
									itemMap.put("c__zhuangtai", "已成交");
									itemMap.put("c__zhuangtai-value", "2");
								}
							}
						}
					}

				});
	}
	
	/**
	 * Date and datetime cells: a value without "-" is read as epoch milliseconds and formatted by
	 * cell length 1 to 6, while a length outside that range gives "". Location cells keep the part
	 * before the first match of LOCATION_SPLIT_REGEX, and other types return the value unchanged.
	 */
	private String formatCellValue(Cell cell, String value) {
		if ("date".equalsIgnoreCase(cell.getType())
				|| cell.getType().equalsIgnoreCase(
						"datetime")) {
			// A value without "-" must be numeric, since Long.valueOf throws NumberFormatException
			// on anything else.
			if (value != null && !"".equals(value.trim())
					&& value.indexOf("-") == -1) {
				Date realDate = new Date(Long.valueOf(value));
				String dataFormattedStr = "";
				if (cell.getLength() == 1) {
					dataFormattedStr = DateFormatUtil
							.formatYear(realDate);
				} else if (cell.getLength() == 2) {
					dataFormattedStr = DateFormatUtil
							.formatYearMonth(realDate);
				} else if (cell.getLength() == 3) {
					dataFormattedStr = DateFormatUtil
							.formatDate(realDate);
				} else if (cell.getLength() == 4) {
					dataFormattedStr = DateFormatUtil
							.formatDateHour(realDate);
				} else if (cell.getLength() == 5) {
					dataFormattedStr = DateFormatUtil
							.formatDateMinute(realDate);
				} else if (cell.getLength() == 6) {
					dataFormattedStr = DateFormatUtil
							.formatDateTime(realDate);
				}
				return dataFormattedStr;
			} else {
				// A value that already contains "-" is cut to 4, 7, 10, 13, 16 or 19 characters
				// for lengths 1 to 6, the lengths of yyyy, yyyy-MM, yyyy-MM-dd, yyyy-MM-dd HH,
				// yyyy-MM-dd HH:mm and yyyy-MM-dd HH:mm:ss. Shorter values, or any other length,
				// fall through and are returned as they are.
				if (cell.getLength() == 1) {
					if (value.length() > 4) {
						return (value.substring(0, 4));
					}
				} else if (cell.getLength() == 2) {
					if (value.length() > 7) {
						return (value.substring(0, 7));
					}
				} else if (cell.getLength() == 3) {
					if (value.length() > 10) {
						return (value.substring(0, 10));
					}
				} else if (cell.getLength() == 4) {
					if (value.length() > 13) {
						return (value.substring(0, 13));
					}
				} else if (cell.getLength() == 5) {
					if (value.length() > 16) {
						return (value.substring(0, 16));
					}
				} else if (cell.getLength() == 6) {
					if (value.length() > 19) {
						return (value.substring(0, 19));
					}
				}
			}
		} else if ("location".equalsIgnoreCase(cell
				.getType())) {
			if (value != null && !"".equals(value.trim())) {
				return value.split(FileDownloader.LOCATION_SPLIT_REGEX)[0];
			}
		}
		
		return value;
	}
	
	/**
	 * Asks the server for the options of the e__dj field c__fukuanfangshi. On success it stores
	 * the modes, builds the label list in the same order and opens the picker anchored at the
	 * clicked view; on error it shows the server message, or a generic one when that message is
	 * "".
	 */
	private void fetchPaymentModes(final View v) {
		RequestParams params = new RequestParams();
		params.put("entityName", "e__dj");
		params.put("fieldName", "c__fukuanfangshi"); // 付款方式

		HttpUtils.post("mobileApp/getPaymentMode", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						LogUtils.logError("getPaymentMode", result);
						if (JsonUtil.isErrorResponse(result)) {
							if (!"".equals(JsonUtil.getErrorMessage(result))) {
								Toast.makeText(ScanQRcodeResultHintActivity.this,
										JsonUtil.getErrorMessage(result),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ScanQRcodeResultHintActivity.this,
										getString(R.string.request_data_wrong),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							paymentModes = JsonUtil
									.fromJson(
											result,
											new TypeToken<ArrayList<Map<String, String>>>() {
											});

							paymentLabels = new ArrayList<String>();
							for (Map<String, String> item : paymentModes) {
								paymentLabels.add(item.get("label"));
							}
							showPaymentPicker(v);
						}
					}
				});
	}
	
	/**
	 * The chosen position gives a label, and every mode with that label is acted on. Any mode
	 * other than 刷卡 shows the loading dialog, sets paying and submits with an empty slip url; 刷卡
	 * opens the camera and submits only after the photo is uploaded.
	 */
	private void showPaymentPicker(View v) {
		PopupMenuHelper.show(v.getContext(), v, paymentLabels,
				null, new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String label = paymentLabels.get(position);
						for (Map<String, String> item : paymentModes) {
							String itemLabel = item.get("label");
							if (label.equals(itemLabel)) {
								paymentModeValue = item.get("value");
								if (!"刷卡".equals(itemLabel)) {
									DialogUtils.showLoadingWithTimeout(ScanQRcodeResultHintActivity.this).show();
									paying = true;
									submitPayment(paymentModeValue, itemLabel, "");
								} else {
									takePhoto();
								}
							}
						}

					}
				});
	}
	
	/**
	 * Identifies the card by xbkId. url is the uploaded slip key, or "" for modes other than 刷卡.
	 * The loading dialog and the paying flag are reset on any response or failure, and the screen
	 * closes only when the reply has an "info" field.
	 */
	private void submitPayment(String paymentModeValue, String label, String url) {
		RequestParams params = new RequestParams();
		params.put("action", "newDebitNote");
		params.put("entityName", "e__dj");
		params.put("cardId", xbkId);
		params.put("paymentMode", paymentModeValue);
		params.put("POSSalesSlip", url);

		// Uses the same endpoint as signIn; the "action" parameter selects the operation.
		HttpUtils.post("mobileApp/tbbGetXbk", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						LogUtils.logError(
								"AsyncHttpClient", result);
						DialogUtils.dismissLoadingDialog();
						paying = false;
						
						if (JsonUtil.isErrorResponse(result)) {
							if (!"".equals(JsonUtil.getErrorMessage(result))) {
								ToastUtils.showToast(ScanQRcodeResultHintActivity.this, JsonUtil.getErrorMessage(result));
							} else {
								ToastUtils.showToast(ScanQRcodeResultHintActivity.this, getString(R.string.request_data_wrong));
							}
						} else {
							if (JsonUtil.hasKey(result, "info")) {
								ToastUtils.showToast(ScanQRcodeResultHintActivity.this, JsonUtil.getValue(result, "info"));
								finish();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						DialogUtils.dismissLoadingDialog();
						paying = false;
					}
				});
	}
	
	/**
	 * Sends skId as the card id, unlike submitPayment, which sends xbkId. checkInLocation is
	 * whatever the static field holds at that moment, which is "" when no address has arrived yet;
	 * a reply with an "info" field is shown and closes the screen.
	 */
	private void signIn() {
		RequestParams params = new RequestParams();
		params.put("action", "changeQdState");
		params.put("entityName", "e__sk");
		params.put("cardId", skId);
		params.put("checkInLocation", checkInLocation);

		HttpUtils.post("mobileApp/tbbGetXbk", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String result) {
						LogUtils.logError(
								"AsyncHttpClient", result);
						
						if (JsonUtil.isErrorResponse(result)) {
							if (!"".equals(JsonUtil.getErrorMessage(result))) {
								ToastUtils.showToast(ScanQRcodeResultHintActivity.this, JsonUtil.getErrorMessage(result));
							} else {
								ToastUtils.showToast(ScanQRcodeResultHintActivity.this, getString(R.string.request_data_wrong));
							}
						} else {
							if (JsonUtil.hasKey(result, "info")) {
								ToastUtils.showToast(ScanQRcodeResultHintActivity.this, JsonUtil.getValue(result, "info"));
								finish();
							}
						}
					}
				});
	}
	
	/**
	 * Request code 0 is the one used by takePhoto. A "file" Uri gives the path directly and is
	 * broadcast so the media scanner picks up the new photo; any other scheme is resolved through
	 * the content resolver from the first row at column index 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String photoPath = null;
			if ("file".equals(photoUri.getScheme())) {
				photoPath = photoUri.getPath();
				Intent intent = new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
						photoUri);
				sendBroadcast(intent);
			} else {
				Cursor cursor = getContentResolver().query(photoUri, null, null,
						null, null);
				cursor.moveToFirst();
				photoPath = cursor.getString(1);
			}

			if (photoPath != null && !"".equals(photoPath)) {
				// The size of the original photo is taken before compression and passed to the
				// upload with size checking on.
				long photoFileLength = 0;
				File photoFile = new File(photoPath);
				photoFileLength = photoFile.length();
				final int fileSize = Long.valueOf(photoFileLength)
						.intValue();
				// Compression runs through a callback, and the upload starts only once the
				// compressed file's path is ready.
				ImageUtils.compressImage(photoPath, new File(photoPath).getName(), new ImageUtils.ImageCallback() {

					@Override
					public void onImageReady(String newPath) {
						uploadImage(newPath, "photo",true, fileSize, -1);
					}
					
				});
			}
		}
	}
	
	/**
	 * Creates the folder WisPhoto under the public DCIM directory if needed and names the file
	 * "tubb_" followed by the current milliseconds and ".jpg". photoUri keeps the file Uri for
	 * onActivityResult, while the camera itself gets a content Uri for the same file.
	 */
	private void takePhoto() {
		String camera_path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath();
		File dir = new File(camera_path + "/WisPhoto");
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		File file = new File(dir, "tubb" + "_" + System.currentTimeMillis()
				+ ".jpg");
		photoUri = Uri.fromFile(file);

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		intent.putExtra("orientation", 0);
		// 如果不设置EXTRA_OUTPUT getData()获取的是bitmap数据，是压缩后的
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileDownloader.toContentUri(this, file));
		// Request code 0 must match the check in onActivityResult.
		startActivityForResult(intent, 0);
	}
	
	
	/**
	 * Shows the loading dialog and sets paying for the length of the upload. A success with
	 * postFix "photo" submits the payment with the stored paymentModeValue and the uploaded key,
	 * which then clears the dialog and flag; a failure clears them here and asks the user to
	 * upload again.
	 */
	private void uploadImage(String photoName, final String postFix,
			boolean chkSize, int fileSize, int limitSize) {
		DialogUtils.showLoadingWithTimeout(ScanQRcodeResultHintActivity.this).show();
		paying = true;
		FileDownloader.upload(this, photoName,
				new TransferSuccessListener() {

					@Override
					public void onSuccess(String realPath,
							String key) {
						if (postFix.equals("photo")) { // 刷卡
							submitPayment(paymentModeValue, "刷卡", key);
						}
					}
				}, new DownloadFailureListener() {

					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error) {
						DialogUtils.dismissLoadingDialog();
						paying = false;
						ToastUtils.showToast(ScanQRcodeResultHintActivity.this, "上传失败，请重新上传图片完成收款操作");
					}
				}, new DownloadProgressListener() {

					@Override
					public void onProgress(int bytesWritten,
							int totalSize) {
						// Multiplying before dividing keeps the integer arithmetic meaningful: 250
						// of 1000 bytes gives 25, where dividing first would give 0.
						int percentage = 100 * bytesWritten
								/ totalSize;
					}
				}, chkSize, fileSize, limitSize);
	}
	
}
