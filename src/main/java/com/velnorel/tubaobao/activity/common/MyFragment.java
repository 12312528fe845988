/*
 * Builds the "my" tab: a header with the current user's name, unit, avatar and gold balance, plus
 * rows that each open another screen. onAttach keeps the host as MainGroupActivity. onCreateView
 * loads the activity's preferences and calls initViews, which wires the listeners, restores the
 * balance-hidden choice and starts loadUserInfo behind a loading dialog. The user query fills the
 * header and publishes the gold value and avatar URL to WiseApplication, while refresh later
 * re-fetches only the balance through loadGoldValue. The scan and home page screens report back
 * through onActivityResult, keyed by request codes 8001 and 11112.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.tubaobao.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.CardcaseListActivity;
import com.velnorel.tubaobao.activity.crm.event.CalendarEventActivity;
import com.velnorel.tubaobao.activity.customizable.DraftRecordListActivity;
import com.velnorel.tubaobao.activity.scanning.ZxingQRcodeScanActivity;
import com.velnorel.tubaobao.activity.statisticanalysis.StatisticAnalysisActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;

import java.util.List;
import java.util.Map;

public class MyFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout titleBar;
	private RelativeLayout settingLayout;
	private RelativeLayout signLayout;
	private RelativeLayout addressBookLayout;
	private RelativeLayout updatePasswordLayout;
	private RelativeLayout calendarLayout;
	private RelativeLayout statisticLayout;
	private RelativeLayout cardCaseLayout;
	private RelativeLayout draftLayout;
	private ImageView headImage;
	private ImageView scanImage;
	private ImageView eyeIcon;
	private TextView nameText;
	private TextView welcomeText;
	private TextView balanceText;
	/**
	 * userName and userId come from the user query and are passed to the home page screen; they
	 * stay null until that response arrives.
	 */
	private String userName;
	private String userId;
	private String avatarUrl;
	/**
	 * This is the last balance text received from the server; the eye toggle puts it back when the
	 * balance is unhidden.
	 */
	private String goldValue;
	private MainGroupActivity mainActivity;
	/**
	 * This mirrors the "isEyeGold" preference. Both loaders write the balance text only while it
	 * is true, so a hidden balance keeps its mask across a refresh.
	 */
	private boolean balanceVisible = true;
	private SharedPreferences prefs;
	// 首次调用只做标记，之后才刷新余额
	private boolean hasLoaded;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_fragment_view, null);
		// The preferences belong to the host activity, so the balance-hidden choice survives
		// restarts and is read again on each onCreateView.
		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		initViews(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a MainGroupActivity. It is stored here because onAttach
		// runs before onCreateView, which lets loadUserInfo use it as the request context.
		mainActivity = (MainGroupActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * 
	 * @Title: initViews
	 * @Description: 初始化界面元素
	 * @param view
	 */
	private void initViews(View view) {
		titleBar = (RelativeLayout) view.findViewById(R.id.my_fragment_titlebar);
		settingLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_setting_rl);
		signLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_sign_rl);
		addressBookLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_address_book_rl);
		calendarLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_calendar_rl);
		statisticLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_statistic_analysis_rl);
		cardCaseLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_card_case_rl);
		draftLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_draft_record_rl);
		updatePasswordLayout = (RelativeLayout) view.findViewById(R.id.my_fragment_update_password_rl);
		headImage = (ImageView) view.findViewById(R.id.my_fragment_head_img);
		nameText = (TextView) view.findViewById(R.id.homepage_fragment_name);
		welcomeText = (TextView) view.findViewById(R.id.homepage_fragment_welcome_tv);
		balanceText = (TextView) view.findViewById(R.id.my_fragment_account_balance_tv);
		eyeIcon = (ImageView) view.findViewById(R.id.my_fragment_account_balance_eye_icon);
		scanImage = (ImageView) view.findViewById(R.id.my_fragment_title_scaning_login_iv);

		titleBar.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		addressBookLayout.setOnClickListener(this);
		updatePasswordLayout.setOnClickListener(this);
		calendarLayout.setOnClickListener(this);
		statisticLayout.setOnClickListener(this);
		cardCaseLayout.setOnClickListener(this);
		draftLayout.setOnClickListener(this);
		
		// A missing key counts as visible. When the balance is hidden, the mask is set now and the
		// later user response leaves it in place.
		if (prefs.getBoolean("isEyeGold", true)) {
			eyeIcon.setImageResource(R.drawable.eye_new);
			balanceVisible = true;
		} else {
			balanceText.setText("******");
			eyeIcon.setImageResource(R.drawable.eye_close);
			balanceVisible = false;
		}

		/* 切换余额的显示与隐藏 */
		eyeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (balanceVisible) {
					balanceText.setText("******");
					eyeIcon.setImageResource(R.drawable.close_eye);
					balanceVisible = false;
				} else {
					balanceText.setText(goldValue);
					eyeIcon.setImageResource(R.drawable.eye);
					balanceVisible = true;
				}
				// commit writes the new choice synchronously, so the next initViews restores it.
				prefs.edit().putBoolean("isEyeGold", balanceVisible).commit();
			}
		});
		//全屏扫描
		scanImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ZxingQRcodeScanActivity.class);
				intent.putExtra("scanFromAction", "扫码");
				// Request code 8001 marks the scan result in onActivityResult.
				startActivityForResult(intent, 8001);
			}
		});	
		// Any open dialog is closed before the new one is shown, so only one loading dialog is up
		// while the user query runs; both response branches close it.
		DialogUtils.dismissLoadingDialog();
		DialogUtils.showLoadingWithTimeout(getActivity()).show();
		loadUserInfo();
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
	 * 
	 * @Title: onClick
	 * @Description: 点击事件路由
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.my_fragment_address_book_rl:
			intent = new Intent(getActivity(), FragmentsStorageActivity.class);
			intent.putExtra("flag", "3");
			break;
		// The home page is started for result with code 11112, so a changed name or avatar comes
		// back to onActivityResult. This case returns early because it makes its own start call.
		case R.id.my_fragment_titlebar:
			Intent homePageIntent = new Intent(getActivity(),
					MyHomePageActivity.class);
			homePageIntent.putExtra("userName", userName);
			homePageIntent.putExtra("userId", userId);
			startActivityForResult(homePageIntent, 11112);
			ActivityTransitionUtils.applyEnterAnimation(getActivity());
			return;
		case R.id.my_fragment_sign_rl:
			intent = new Intent(getActivity(), FragmentsStorageActivity.class);
			intent.putExtra("flag", "2");
			break;
		case R.id.my_fragment_statistic_analysis_rl:
			intent = new Intent(getActivity(), StatisticAnalysisActivity.class);
			break;
		case R.id.my_fragment_card_case_rl:
			intent = new Intent(getActivity(), CardcaseListActivity.class);
			break;
		case R.id.my_fragment_draft_record_rl:
			intent = new Intent(getActivity(), DraftRecordListActivity.class);
			break;
		case R.id.my_fragment_calendar_rl:
			intent = new Intent(getActivity(), CalendarEventActivity.class);
			break;
		case R.id.my_fragment_update_password_rl:
			intent = new Intent(getActivity(), UpdatePasswordActivity.class);
			break;
		case R.id.my_fragment_setting_rl:
			intent = new Intent(getActivity(), FragmentsStorageActivity.class);
			intent.putExtra("flag", "1");
			break;
		default:
			break;
		}
		// All other branches share this start call and the enter animation.
		startActivity(intent);
		ActivityTransitionUtils.applyEnterAnimation(getActivity());
	}

	/**
	 * 
	 * @Title: loadUserInfo
	 * @Description: 加载用户头像、姓名和金币余额
	 */
	private void loadUserInfo() {
		// 只取第一条记录
		RequestParams param = new RequestParams();
		// fieldNames joins the requested columns with "@@@". The criteria puts the current user id
		// inside single quotes.
		param.put("firstResult", String.valueOf(0));
		param.put("maxResults", String.valueOf(1));
		param.put("entityName", "User");
		param.put("fieldNames", "userName@@@businessUnitId@@@email@@@workPhone@@@"
				+ "mobilePhone@@@QQ@@@gender@@@jobTitle@@@birthday@@@weibo@@@description@@@myAvatar@@@goldValue");
		param.put("criteria", String.format("userId = '%s' order by userName",
				WiseApplication.getCurrentUserId()));
		HttpUtils.post(mainActivity, "mobileApp/queryListView", param,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logDebug("queryListView", "" + response);
						// On an error reply the dialog is closed and the server's message is shown
						// in a toast; the header keeps its earlier values.
						if (JsonUtil.isErrorResponse(response)) {
							DialogUtils.dismissLoadingDialog();
							ToastUtils.showToast(mainActivity, JsonUtil
									.getErrorMessage(response));
						} else {
							List<Map<String, String>> lists = JsonUtil
									.parseDataCollection(response).getData();
							// With an empty list the header is left unchanged, but the dialog is
							// still dismissed below.
							if (lists.size() > 0) {
								userId = lists.get(0).get("userId");
								userName = lists.get(0).get("userName");
								nameText.setText(userName);
								welcomeText.setText(lists.get(0).get(
										"businessUnitId"));
								goldValue = lists.get(0).get("goldValue");

								// The balance is published application-wide even while it is
								// hidden here; only the on-screen text depends on balanceVisible.
								WiseApplication.setGoldValue(goldValue);
								if (balanceVisible) {
									balanceText.setText(goldValue);
								}
								avatarUrl = lists.get(0).get("myAvatar");
								// The app-wide avatar URL is built at size w90, while loadAvatar
								// builds its own w100h100 URL for the header image.
								WiseApplication.setAvatarUrl(FileDownloader.getImageUrl(
										WiseApplication.getImgBucketDomain(),
										WiseApplication.getOrganizationId(), avatarUrl, "w90"));
								// A null or empty avatar leaves the header image as the layout set
								// it.
								if (avatarUrl != null
										&& !avatarUrl.equals("")) {
									loadAvatar(avatarUrl);
								}

							}
							DialogUtils.dismissLoadingDialog();
						}
					}
				});
	}

	/**
	 * 
	 * @Title: loadAvatar
	 * @Description: 加载头像
	 * @param imgUrl
	 */
	private void loadAvatar(String imgUrl) {
		// Null and empty values are both skipped, so onActivityResult can pass an extra that was
		// never set.
		if (!"".equals(imgUrl) && imgUrl != null) {
			String url = FileDownloader.getImageUrl(WiseApplication.getImgBucketDomain(),
					WiseApplication.getOrganizationId(), imgUrl, "w100h100");
			Log.i("TAG", getActivity() + "------" + url + "---" + headImage);
			// The default avatar drawable is passed both as the placeholder and for the failure
			// case.
			ImageLoader.loadImage(mainActivity, headImage, url,
					R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 11112 is the home page screen. When it returns no data, the header is left as it was.
		if (requestCode == 11112) {
			if (data != null) {
				String imgUrl = data.getStringExtra("imgUrl");
				String name = data.getStringExtra("name");
				nameText.setText(name);
				loadAvatar(imgUrl);
			}
		} else if (requestCode == 8001) {// 扫一扫
			Activity activity = getActivity();
			if (resultCode == activity.RESULT_OK) {
				String qrCode = data.getExtras().getString("result");
				// The scanned text goes to the first rule that matches. The login prefix goes to
				// loginByQrCode and the sign prefix goes to verifySign; text matching the URL
				// pattern opens in the web view, and anything else goes to AuthorizedLoginActivity
				// with isAuthorizedLogin false.
				if (qrCode.startsWith("wisecrm://login/")) {
					NewHomePageFragment.loginByQrCode(getActivity(), qrCode);
				}else if (qrCode.startsWith("wisecrmTBB:")) {
					NewHomePageFragment.verifySign(getActivity(), qrCode);
				} else if(qrCode.toString().matches(
				    "((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?")) {
					// The pattern accepts an optional scheme, then either a host ending in one of
					// the listed suffixes or a dotted four-number address, optional ports and an
					// optional path. For example, "example.com/a" matches and plain "hello" does
					// not.
					Intent i = new Intent(getActivity(),MyMessageWebViewActivity.class);
					i.putExtra("loadUrl",qrCode);
					i.putExtra("titleValue","Example Portal");
					startActivity(i);
				}else {
					Intent newIntent = new Intent(getActivity(),AuthorizedLoginActivity.class);
					newIntent.putExtra("qrCodeValue",qrCode);
					newIntent.putExtra("isAuthorizedLogin", false);
					startActivity(newIntent);
				}
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 
	 * @Title: refresh
	 * @Description: 刷新金币余额（首次调用跳过）
	 */
	public void refresh() {
		// The first call only sets the flag, so the balance is fetched from the second call on;
		// the first balance comes from loadUserInfo.
		if (!hasLoaded) {
			hasLoaded = true;
		} else {
			loadGoldValue();
		}
	}

	/**
	 * 
	 * @Title: loadGoldValue
	 * @Description: 加载用户账户的钱币余额
	 */
	private void loadGoldValue() {
		// The request is sent with no context and no parameters, and the reply is read as a map
		// holding userGoldValue.
		HttpUtils.postWithoutContext("mobileApp/getUserGoldValue", null,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showToast(getActivity(), JsonUtil
									.getErrorMessage(response));
						} else {
							Map<String, String> map = JsonUtil
									.parseToMap(response);
							// A null map, or one without userGoldValue, gives "0" instead of
							// keeping the old value. For example, a reply with no such key makes
							// the screen show 0.
							goldValue = (map != null && map.containsKey("userGoldValue")) ? map.get("userGoldValue") : "0";
							// balanceText stays null until initViews runs, so this guards against
							// a refresh that arrives before the views exist.
							if (balanceText != null && balanceVisible) {
								balanceText.setText(goldValue);
							}
							WiseApplication.setGoldValue(goldValue);
						}
					}
				});
	}
}
