/*
 * Builds the home screen: a grid of shortcut menus chosen per user, plus four scan buttons for
 * card sale, sign-in, deposit and deal. On creation it asks the server which privilege codes the
 * user holds, fetches an event menu, then fills the grid from the menu names saved for the current
 * user and wires the buttons. Each allowed button opens the QR scanner with its own request code.
 * onActivityResult reads the card number from the scanned result and passes it to checkCard, whose
 * server reply goes to handleCardResult to choose the next screen. Edited menu lists come back
 * under request 10001 and are written back to SharedPreferences.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.customizable.GenericActivity;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeResultHintActivity;
import com.velnorel.tubaobao.activity.scanning.ZxingQRcodeScanActivity;
import com.velnorel.tubaobao.adapter.GridViewAdapter;
import com.velnorel.tubaobao.model.CreateEventItemInfo;
import com.velnorel.tubaobao.model.MobileListFilter;
import com.velnorel.tubaobao.model.MobileNavMenu;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the home grid and scan buttons, and reacts to scanner and menu-settings results. It
 * depends on being attached to a MainGroupActivity, since onAttach casts the host to that type.
 */
public class HomePageFragment extends Fragment {
	private GridViewAdapter gridAdapter;
	private GridView menuGridView;
	private MainGroupActivity mainActivity;
	private ArrayList<MobileNavMenu> navMenus;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Card status and card id from the last server reply. handleCardResult resets both to ""
	 * before each parse, so values from an earlier scan never carry over.
	 */
	private String cardStatus = "";
	private String xbkId = "";
	private LinearLayout recordCardButton, signInButton, underDepositButton, clinchDealButton,noAccessScanCardLayout,haveAccessScanCardLayout;
	private List<CreateEventItemInfo> eventItems;
	/**
	 * Privilege flags filled in by the checkPrivileges reply. As boolean fields they start false,
	 * so a button tapped before the reply arrives shows the "no permission" toast.
	 */
	private boolean createActivityAllowed,createAccountAllowed,createContactAllowed,signInAllowed,saleCardAllowed,
	dealAllowed,depositAllowed,scanEntityAllowed,hasScanCardAccess;

	private Map<String, List<MobileListFilter>> filtersByEntity = null;

	private String placeholderText ="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onAttach runs before onCreateView, so prefs and mainActivity are already set when
		// initViews and the response handlers use them.
		View view = inflater.inflate(R.layout.sliding_main_activity, null);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			RelativeLayout homeFragmentTop = (RelativeLayout)view.findViewById(R.id.homepage_fragment_top);
			homeFragmentTop.setVisibility(View.VISIBLE);
		}
		// Both scan-card layouts are looked up before loadPrivileges because its response handler
		// toggles their visibility.
		noAccessScanCardLayout = (LinearLayout) view.findViewById(R.id.homepage_fragment_no_access_scanning_card_lay);
		haveAccessScanCardLayout = (LinearLayout) view.findViewById(R.id.homepage_fragment_have_access_scanning_card_lay);
		loadPrivileges();
		loadEventMenu();
		initViews(view);
		return view;
	}

	private void loadPrivileges(){
		// Lists the privilege codes to check. The reply is read as a map from each code to a
		// boolean, and each flag below is taken from that map by the same code.
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());// 201
		pCodeList.add(Privileges.CREATE_ACCOUNT.getCode());// 101
		pCodeList.add(Privileges.CREATE_CONTACT.getCode());// 601
		pCodeList.add(3316);
		pCodeList.add(3320);
		pCodeList.add(3321);// 售卡是否有新增权限
		pCodeList.add(3322);// 签到是否有新增权限
		pCodeList.add(3323);// 下定金是否有新增权限
		pCodeList.add(3324);// 成交是否有新增权限
	
		RequestParams params = new RequestParams();
		params.put("pCodeList",  JsonUtil.toJson(pCodeList));

		HttpUtils.sendRequest(  "mobileApp/checkPrivileges",params, new JsonResponseHandler() {
			@SuppressWarnings({ "serial", "unchecked" })
			@Override
			public void onSuccess(String response) {
				LogUtils.logError("AsyncHttpClient", response);
				if (JsonUtil.isErrorResponse(response)) {
					Toast.makeText(mainActivity, mainActivity.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Map<Integer,Boolean> privilegeItemMap =  JsonUtil.fromJson(response,
							new TypeToken<Map<Integer,Boolean>>() {
					});
					createActivityAllowed = privilegeItemMap != null ? privilegeItemMap.get(Privileges.CREATE_ACTIVITY.getCode()) : false;
					createAccountAllowed = privilegeItemMap != null ? privilegeItemMap.get(Privileges.CREATE_ACCOUNT.getCode()) : false;
					createContactAllowed = privilegeItemMap != null ? privilegeItemMap.get(Privileges.CREATE_CONTACT.getCode()) : false;
					scanEntityAllowed = privilegeItemMap != null ? privilegeItemMap.get(3316) : false;
					// Code 3320 decides which of the two scan-card layouts is visible.
					hasScanCardAccess = privilegeItemMap != null ? privilegeItemMap.get(3320) : false;
					saleCardAllowed = privilegeItemMap != null ? privilegeItemMap.get(3321) : false;
					signInAllowed = privilegeItemMap != null ? privilegeItemMap.get(3322) : false;
					depositAllowed = privilegeItemMap != null ? privilegeItemMap.get(3323) : false;
					dealAllowed = privilegeItemMap != null ? privilegeItemMap.get(3324) : false;
					// Passes the sale-card, sign-in and deposit flags to the application object.
					WiseApplication.getInstance().setNewItemFlags(saleCardAllowed,signInAllowed,depositAllowed);
					if (hasScanCardAccess) {//有扫码权限
						haveAccessScanCardLayout.setVisibility(View.VISIBLE);
						noAccessScanCardLayout.setVisibility(View.GONE);
					}else{
						haveAccessScanCardLayout.setVisibility(View.GONE);
						noAccessScanCardLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		mainActivity = (MainGroupActivity) activity;
		WiseApplication.getInstance().addActivity(mainActivity);
		// Menu choices are kept in the private preferences file "ActivityhomePagerMenu", under the
		// key current user id + "homePagerMenu", so each user has their own list.
		prefs = getActivity().getSharedPreferences("ActivityhomePagerMenu", getActivity().MODE_PRIVATE);
		prefsEditor = prefs.edit();
		super.onAttach(activity);
	}

	private void initViews(View view) {
		recordCardButton = (LinearLayout)view.findViewById(R.id.homepage_fragment_record_card_scanning_btn);
		signInButton = (LinearLayout)view.findViewById(R.id.homepage_fragment_sweep_code_sign_in_btn);
		underDepositButton = (LinearLayout)view.findViewById(R.id.homepage_fragment_scanning_under_deposit_btn);
		clinchDealButton = (LinearLayout)view.findViewById(R.id.homepage_fragment_scanning_clinch_deal_btn);
		menuGridView = (GridView) view.findViewById(R.id.sliding_main_gridview);
		
		navMenus = new ArrayList<MobileNavMenu>();
		// Saved names are joined with "$$$". The outer loop runs over those names, so the grid
		// follows the saved order, not the order of the app's nav menus. Entries whose label is
		// the separator text are skipped.
		List<MobileNavMenu> listMobileNavMenus = WiseApplication.getNavMenus();
		//获取用xml储存的值
		String s = prefs.getString(WiseApplication.getCurrentUserId()+"homePagerMenu", null);
		String[] split = null;
		if (s != null && s.length() > 0) {
			split = s.split("\\$\\$\\$");
			for (int i = 0; i < split.length; i++) {
				for (int j = 0; j < listMobileNavMenus.size(); j++) {
					
					if("---分隔线---".equals(listMobileNavMenus.get(j).getMenuLabel()))
						continue;
					if(split[i].equals(listMobileNavMenus.get(j).getMenuName())){
						navMenus.add(listMobileNavMenus.get(j));
					}
				}
			}
		}
		//在gridView中添加个性化按钮
		navMenus.add(new MobileNavMenu("", "个性化", "", "E145", false));
		if(navMenus.size() % 3 == 1){
			navMenus.add(new MobileNavMenu("", "", "", "", false));
			navMenus.add(new MobileNavMenu("", "", "", "", false));
		}
		else if(navMenus.size() % 3 == 2){
			navMenus.add(new MobileNavMenu("", "", "", "", false));
		}
		gridAdapter = new GridViewAdapter(getActivity(), navMenus,prefs,this);
		menuGridView.setAdapter(gridAdapter);

		checkAppState();

		// A non-empty avatar URL is handed to FileDownloader as its session key.
		String myAvatarUrl = WiseApplication.getMyAvatarUrl();
		if ((myAvatarUrl != null) && (!myAvatarUrl.equals(""))) {
			saveSession(myAvatarUrl);
		}
		recordCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(saleCardAllowed){
					Intent intent = new Intent();
					intent.setClass(mainActivity, ZxingQRcodeScanActivity.class);
					intent.putExtra("scanFromAction", "售卡扫码");
					// Each button uses its own request code (8010 sale, 8011 sign-in, 8012
					// deposit, 8014 deal), and onActivityResult matches on it.
					startActivityForResult(intent,8010);
				}else{
					ToastUtils.show(mainActivity, "无售卡操作权限");
				}
			}
		});
		
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(signInAllowed){
					Intent intent = new Intent();
					intent.setClass(mainActivity, ZxingQRcodeScanActivity.class);
					intent.putExtra("scanFromAction", "签到扫码");
					startActivityForResult(intent,8011);
				}else{
					ToastUtils.show(mainActivity, "无签到操作权限");
				}
			}
		});
		
		underDepositButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(depositAllowed){
					Intent intent = new Intent();
					intent.setClass(mainActivity, ZxingQRcodeScanActivity.class);
					intent.putExtra("scanFromAction", "下定金扫码");
					startActivityForResult(intent,8012);
				}else{
					ToastUtils.show(mainActivity, "无下定金操作权限");
				}
			}
		});
		
		clinchDealButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dealAllowed){
					Intent intent = new Intent();
					intent.setClass(mainActivity, ZxingQRcodeScanActivity.class);
					intent.putExtra("scanFromAction", "成交");
					startActivityForResult(intent,8014);
				}else{
					ToastUtils.show(mainActivity, "无成交操作权限");
				}
			}
		});
	}

	private void saveSession(String sessionKey) {
		// Returns early for "" or null, so FileDownloader keeps whatever session key it already
		// had.
		if ("".equals(sessionKey) || sessionKey == null) {
			return;
		}
		FileDownloader.setSessionKey(sessionKey);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request 10001 carries "backFieldsList", the extra that HomePagerSettingActivity returns
		// with RESULT_OK when the user saves.
		if (requestCode == 10001) {
			if (resultCode == getActivity().RESULT_OK) {
				ArrayList<MobileNavMenu> backFields = (ArrayList<MobileNavMenu>) intent.getSerializableExtra("backFieldsList");
				// Joins the menu names with "$$$" and drops the trailing separator, matching the
				// split in initViews. Example: A and B give "A$$$B$$$", trimmed to "A$$$B". An
				// empty list stores "", which initViews treats as no saved menus.
				StringBuffer sb = new StringBuffer();
				for (MobileNavMenu mobileNavMenu : backFields) {
					sb.append(mobileNavMenu.getMenuName()+"$$$");
				}
				if(sb.length()>3)
					sb.delete(sb.length()-3, sb.length());
				prefsEditor.putString(WiseApplication.getCurrentUserId()+"homePagerMenu", sb.toString());
				prefsEditor.commit();
				//在gridView中添加个性化按钮
				backFields.add(new MobileNavMenu("", "个性化", "", "E145", false));
				if(backFields.size() % 3 == 1){
					backFields.add(new MobileNavMenu("", "", "", "", false));
					backFields.add(new MobileNavMenu("", "", "", "", false));
				}
				else if(backFields.size() % 3 == 2){
					backFields.add(new MobileNavMenu("", "", "", "", false));
				}
				gridAdapter.setData(backFields);
				gridAdapter.notifyDataSetChanged();
			}
		}
		if(requestCode == 8010){//售卡扫码
			if (resultCode == getActivity().RESULT_OK) {				
				Bundle extras = intent.getExtras();
				String result = extras.getString("result");
				// The scanned text is parsed as URL parameters, and only a result with a "no"
				// parameter is treated as a card. Anything else shows the "not a card" message.
				Map<String, String> mapRequest = StringUtils.parseUrlParams(result);

				if(mapRequest.containsKey("no")){//xbk:寻宝卡
					checkCard("shouka","e__xbk",mapRequest.get("no"));
				}else{
					ToastUtils.show(mainActivity,getResources().getString(R.string.scan_is_not_xunbaoka));
				}
			}
		}
		
		if(requestCode == 8011){//签到扫码
			if (resultCode == getActivity().RESULT_OK) {				
				Bundle extras = intent.getExtras();
				String result = extras.getString("result");
				Map<String, String> mapRequest = StringUtils.parseUrlParams(result);
				if(mapRequest.containsKey("no")){//xbk:寻宝卡
					checkCard("qiandao","e__xbk",mapRequest.get("no"));
				}else{
					ToastUtils.show(mainActivity,getResources().getString(R.string.scan_is_not_xunbaoka));
				}
			}
		}
		
		if(requestCode == 8012){//下定金扫码
			if (resultCode == getActivity().RESULT_OK) {	
				
				Bundle extras = intent.getExtras();
				String result = extras.getString("result");
				Map<String, String> mapRequest = StringUtils.parseUrlParams(result);

				if(mapRequest.containsKey("no")){//xbk:寻宝卡
					checkCard("dingjin","e__xbk",mapRequest.get("no"));
				}else{
					ToastUtils.show(mainActivity,getResources().getString(R.string.scan_is_not_xunbaoka));
				}
			}
		}
		if(requestCode == 8014){//成交
			if (resultCode == getActivity().RESULT_OK) {
				Bundle extras = intent.getExtras();
				String result = extras.getString("result");
				Map<String, String> mapRequest = StringUtils.parseUrlParams(result);
				if(mapRequest.containsKey("no")){//xbk:寻宝卡
					checkCard("chengjiao","e__xbk",mapRequest.get("no"));
				}else{
					ToastUtils.show(mainActivity,getResources().getString(R.string.scan_is_not_xunbaoka));
				}
			}
		}
	}
	
	/**
	 * Asks the server for the card with the given number. The action string is kept unchanged for
	 * handleCardResult, even where the request sends a different one.
	 */
	private void checkCard(final String action,final String entityName,final String cardId){
		RequestParams params = new RequestParams();
		params.put("action", action);
		// For a deal scan, the "action" key is overwritten so the server receives "dingjin". The
		// captured action stays "chengjiao", so the next screen still sees a deal.
		if("chengjiao".equals(action))//isdeal
		params.put("action", "dingjin");
		params.put("entityName", entityName);
		params.put("cardId", cardId);
		
		HttpUtils.sendRequest(  "mobileApp/tbbGetXbk",params, new JsonResponseHandler() {
			@SuppressWarnings({ "serial", "unchecked" })
			@Override
			public void onSuccess(String response) {
				LogUtils.logError("AsyncHttpClient", response);
				if (JsonUtil.isErrorResponse(response)) {
					// Shows the server's own error message when there is one, otherwise a generic
					// request-failed string.
					if(!"".equals(JsonUtil.getErrorMessage(response)))
						Toast.makeText(mainActivity, JsonUtil.getErrorMessage(response), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(mainActivity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					handleCardResult(action,response);//处理扫二维码后的信息：
				}
			}
		});
	}
	
	/**
	 * 处理扫二维码后的信息：
	 * 如果卡在未售状态，并且是售卡扫码，则直接进入售卡页面
	 * 其他情况跳转至识别页面。
	 */
	public void handleCardResult(String action,String result){
		// The reply is read as a flat string map. Only a non-empty "c__zhuangtai" or "c__xbkId"
		// replaces the "" defaults.
		Map<String,String> map = JsonUtil.fromJson(result, new TypeToken<Map<String,String>>(){});
		cardStatus = "";
		xbkId = "";
		if (map.containsKey("c__zhuangtai")&&!"".equals(map.get("c__zhuangtai"))) {
			cardStatus = map.get("c__zhuangtai");
		}
		if (map.containsKey("c__xbkId")&&!"".equals(map.get("c__xbkId"))) {
			xbkId = map.get("c__xbkId");
		}
		// Only a sale scan of a card with status "0" opens a new e__sk record linked to the card
		// id. Every other status or action goes to the result screen with the raw reply.
		if (!"".equals(cardStatus) && "0".equals(cardStatus) && "shouka".equals(action)) {				
			Intent newIntent = new Intent(mainActivity, GenericActivity.class);
			newIntent.putExtra("entityName", "e__sk");
			newIntent.putExtra("relativeId", xbkId);//xbk的id
			newIntent.putExtra("isScanCodeWithUnderDeposit", true);
			newIntent.putExtra("pageStatus", "NEWPAGE");
			startActivity(newIntent);
		} else {//扫码后，进行识别
			Intent intent = new Intent(mainActivity,ScanQRcodeResultHintActivity.class);
			intent.putExtra("scanResult", result);
			intent.putExtra("scanFromAction", action);
			startActivity(intent);
				
		}			
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Checks current application state.
	 */
	public void checkAppState() {
		if (!WiseApplication.isVersionMatched()) {
		}
	}

	private void loadEventMenu() {
		// Sends no parameters. A successful reply is parsed with Gson as a list of
		// CreateEventItemInfo and kept in eventItems.
		HttpUtils.sendRequest(  "mobileApp/getEventNavMenu",null, new JsonResponseHandler() {

			@SuppressWarnings("serial")
			@Override
			public void onSuccess(String response) {
				LogUtils.logError("AsyncHttpClient", response);
				if (JsonUtil.isErrorResponse(response)) {
					Toast.makeText(mainActivity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
				} else {
					Gson gson = new Gson();
					Type type = new TypeToken<List<CreateEventItemInfo>>() {
					}.getType();

					eventItems = gson.fromJson(response, type);
				}
			}
		});
	}


}
