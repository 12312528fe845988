/*
 * Builds a form that creates, relates or updates a schedule record and posts it with entityName
 * "Activity". onCreate binds ReminderService, finds the views, fetches schedule options in the
 * background, applies Intent extras and wires listeners; inside that, applyPageParam and then a
 * selectionDate check set the status and time. Pickers and child screens write into fields such as
 * accountId, principalId, relateRecordId, tags, reminderMinutes and progressValue. submitEvent
 * validates, saveEvent packs those fields into entityData and picks the path by pageTransParam,
 * and submitRequest sets the caller's result and finishes. Position data lives in static fields
 * shared by every instance and cleared in onDestroy.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.tubaobao.activity.crm.WorkBaseActivity;
import com.velnorel.tubaobao.activity.crm.account.ManageQuickWordActivity;
import com.velnorel.tubaobao.activity.crm.account.SelectContactOrAccountActivity;
import com.velnorel.tubaobao.activity.crm.account.SelectTagActivity;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;
import com.velnorel.tubaobao.adapter.ActivityFieldBinder;
import com.velnorel.tubaobao.layout.components.MaskFloatMenuBuilder;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.PickListEntry;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.model.crm.account.RelateRecordEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateTimePickerHelper;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LocationListenerImpl;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.click.DebouncedClickListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.WorkToolbar;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建日程管理
 */
public class EventActivity extends WorkBaseActivity {

	private RelativeLayout principalLayout;
	private LinearLayout attachContainer;
	private LinearLayout voiceContainer;
	private RelativeLayout relateRecordRow;
	private TextView statusText;
	private TextView principalText;
	private TextView customerText;
	private Button currentTimeButton;
	private TextView tagContentText;
	private TextView titleText;
	private TextView relatedCreatedOnText;
	private ImageView backButton;
	private GoogleIconTextView statusIcon;
	private ImageView relatedAvatarImage;
	private GoogleIconTextView tagsCloseIcon;
	private GoogleIconTextView customerCloseIcon;
	private GoogleIconTextView relateRecordCloseIcon;
	private GoogleIconTextView relateRecordNoValueIcon;
	private TextView relateRecordText;
	/**
	 * Date-time string captured once in applyIntentData; it is the default selectedTime and the
	 * fixed "now" that setReminderMinutes measures against, so a screen left open keeps comparing
	 * with the moment it was opened.
	 */
	private String nowTime;
	private LocationClient locationClient;
	private LoginPreferences loginPreferences;
	private String menuLabel;
	private View tagSplitView;
	private TextView quickWordButton;
	private GoogleIconTextView customerNoValueIcon;
	private GoogleIconTextView principalCloseIcon;
	private GoogleIconTextView principalNoValueIcon;
	private GoogleIconTextView reminderIcon;
	private TextView reminderText;
	private RelativeLayout accomplishTimeLayout;
	private LinearLayout scheduleLayout;
	private TextView scheduleText;
	private View scheduleSplitView;
	private WorkToolbar toolbar;
	private LinearLayout photoContainer;
	/**
	 * When this equals "rongMessage", the principal is prefilled and cannot be changed or cleared,
	 * and a successful create returns the new entityId and message text to the caller.
	 */
	private String rongChannel;
	private String eventContent;
	private String selectionDate;
	private String accountId;
	private String accountName;
	private String contactId;
	private String contactName;
	private String phoneNumber;
	private String address;
	private String position;
	/**
	 * endTime and beginTime are only filled at submit time from selectedTime, chosen by the
	 * finished flag, then formatted by DateFormatUtil for the request.
	 */
	private String endTime;
	/**
	 * The time the user picked, or nowTime by default; setStatusFinished resets it to nowTime, and
	 * submitEvent copies it into beginTime or endTime.
	 */
	private String selectedTime;
	private String beginTime;
	private String principalId;
	private String relateRecordContent;
	/**
	 * Sent as "relateId"; applyIntentData leaves it null until loadRelateRecordContent succeeds,
	 * and the related-record close icon clears it together with relateRecordContent.
	 */
	private String relateRecordId;
	private String activityId;
	/**
	 * Mode string from the Intent; it selects the initial status in applyPageParam, the request
	 * path in saveEvent and the exit behaviour in submitRequest. Each of those calls equals on it,
	 * so the extra must be present.
	 */
	private String pageTransParam;
	/**
	 * "1" for finished and "0" for unfinished; it is sent as "finished" and decides which of
	 * beginTime or endTime receives selectedTime.
	 */
	private String finished;
	private EditText contentEditText;
	/**
	 * Mode number read from the Intent with 0 as default: 4 makes the record use "Task" names and
	 * requires a principal, 6 uses "Feed" names and hides the people and relation rows, and values
	 * above 9 start location.
	 */
	private int systemTypeCode;
	private Button saveButton;
	private ProgressBar progressBar;
	String recordMenuShowFields;
	private RelativeLayout relatedPeopleLayout;
	private LinearLayout tagsLayout;
	private FrameLayout maskLayout;
	private RelativeLayout mainEditLayout;
	private RelativeLayout handleLayout;
	private RelativeLayout relativeRecordLayout;

	/**
	 * Fields requested for the related-record preview, joined by "@@@" as queryListView expects in
	 * this class.
	 */
	private String relatedFieldNames = "content@@@createdBy@@@createdOn";

	// url
	private String createUrl = "mobileApp/createActivityAndShare";
	private String createRelatedUrl = "mobileApp/createRelatedActivity";
	private String updateUrl = "mobileApp/update";
	/**
	 * Null means no reminder; otherwise the number of minutes before the start, kept as text
	 * because it goes straight into the request map.
	 */
	private String reminderMinutes = null;

	private DynamicListViewJsonEntity relatedRecordEntity;

	/**
	 * Read by dispatchKeyEvent to decide whether to toggle the input method after the float menu
	 * is hidden.
	 */
	private boolean softInputShown = false;

	/**
	 * Boolean form of the status handed to saveEvent as hasFinished; it starts true and is changed
	 * by toggleStatus and the Task case of applyPageParam.
	 */
	private boolean finishedState = true;
	/**
	 * When true, the next layout pass reports the keyboard as opened whatever the height, then
	 * clears itself.
	 */
	private boolean keyboardOpenPending = false;
	/**
	 * Integer.MIN_VALUE marks "not measured yet"; the first layout pass stores the mask layout's
	 * bottom here as the keyboard-closed baseline.
	 */
	private int initialBottom = Integer.MIN_VALUE;
	LocationListenerImpl locationListener = new LocationListenerImpl("eventActivity");
	/**
	 * Lets onAttachVoice start location only once; the position close button sets it back to true
	 * so a later voice attachment locates again.
	 */
	private boolean canStartLocation = true;

	/**
	 * Filled when the bind in onCreate connects; submitRequest calls refreshReminders on it after
	 * every successful response.
	 */
	private ReminderService reminderService;

	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ReminderService.ServiceBinder, so the bound service must hand
			// back that binder type.
			reminderService = ((ReminderService.ServiceBinder) service).getService();
		}
	};

	/**
	 * Numeric value of the chosen schedule entry; loadScheduleOptions presets it to the first
	 * entry's value and the schedule popup replaces it.
	 */
	private int progressValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_activity);
		// The service is bound here with BIND_AUTO_CREATE, so it is created if not running, and
		// onDestroy unbinds the same connection.
		Intent serviceIntent = new Intent(this, ReminderService.class);
		serviceIntent.setAction("com.velnorel.tubaobao.activity.pushchat.REMINDER");
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// bindViews must run first because applyIntentData, bindListeners and
		// setupKeyboardListener all touch the views it looks up; loadScheduleOptions only starts a
		// request and fills the schedule lists when it answers.
		bindViews();
		loadScheduleOptions();
		applyIntentData();
		bindListeners();
		setupKeyboardListener();
	}

	/**
	 * Watches every layout pass of the mask layout and treats a smaller visible bottom than the
	 * first measured one as the keyboard being open. For example, a baseline bottom of 1920
	 * followed by 1100 calls onKeyboardOpened, and a return to 1920 calls onKeyboardClosed.
	 */
	private void setupKeyboardListener() {
		maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						maskLayout.getGlobalVisibleRect(r);
						// The first pass only records the baseline and reports nothing, since
						// there is nothing yet to compare with.
						if (initialBottom == Integer.MIN_VALUE) {
							initialBottom = r.bottom;
							return;
						}
						if (!keyboardOpenPending) {
							if (r.bottom < initialBottom) {
								onKeyboardOpened();
							} else {
								onKeyboardClosed();
							}
						} else {
							onKeyboardOpened();
							keyboardOpenPending = false;
						}
					}
				});
	}

	/**
	 * keyBoard is opened
	 */
	private void onKeyboardOpened() {

	}

	private void onKeyboardClosed() {
	}

	private void applyIntentData() {

		shareType = "NewEventShare";

		// The same string fills the time button and selectedTime, so both start at the moment the
		// screen was opened.
		nowTime = DateUtil.getCurrentDateTime();
		currentTimeButton.setText(nowTime);

		selectedTime = nowTime;
		setTimeText(nowTime, currentTimeButton);

		Intent intent = getIntent();
		accountId = intent.getStringExtra("accountId");
		accountName = intent.getStringExtra("accountName");
		contactId = intent.getStringExtra("contactId");
		contactName = intent.getStringExtra("contactName");
		phoneNumber = intent.getStringExtra("phoneNumber");
		address = intent.getStringExtra("address");
		activityId = intent.getStringExtra("activityId");
		pageTransParam = intent.getStringExtra("pageTransParam");
		finished = intent.getStringExtra("finished");
		systemTypeCode = intent.getIntExtra("systemTypeCode", 0);
		menuLabel = intent.getStringExtra("menuLabel");

		recordMenuShowFields = intent.getStringExtra("recordMenuShowFields");
		rongChannel = intent.getStringExtra("rongChannel");
		principalId = intent.getStringExtra("principalId");
		String principalName = intent.getStringExtra("principalName");

		// In the "rongMessage" case the close and no-value icons are hidden, which leaves no
		// control for clearing the prefilled principal.
		if (rongChannel != null && rongChannel.equals("rongMessage")) {
			principalLayout.setVisibility(View.VISIBLE);
			principalCloseIcon.setVisibility(View.GONE);
			principalNoValueIcon.setVisibility(View.GONE);
			principalText.setText(principalName);
		}

		loginPreferences.getValue(String.valueOf(systemTypeCode));
		// Picks the customer label: both names give "account - contact", only an account name
		// gives just that name, and only a contact name shows the row without changing its text.
		// For example, accountName "A" with contactName "" falls to the second branch and shows
		// "A".
		if (!"".equals(accountName) && !"".equals(contactName) && accountName != null && contactName != null) {
			relatedPeopleLayout.setVisibility(View.VISIBLE);
			customerText.setText(accountName + " - " + contactName);
			customerCloseIcon.setVisibility(View.VISIBLE);
			customerNoValueIcon.setVisibility(View.GONE);
		} else if (accountName != null && !accountName.equals("")) {
			relatedPeopleLayout.setVisibility(View.VISIBLE);
			customerText.setText(accountName);
			customerCloseIcon.setVisibility(View.VISIBLE);
			customerNoValueIcon.setVisibility(View.GONE);
		} else if (contactName != null && !contactName.equals("")) {
			relatedPeopleLayout.setVisibility(View.VISIBLE);
		} else if ((accountName == null && contactName == null)
				|| !"".equals(accountName) || !"".equals(contactName)) {
		}
		String relateId = intent.getStringExtra("relateId");
		// The boolean chooses the module sent with the lookup: "Task" when true, "Activity"
		// otherwise.
		boolean isTask = intent.getBooleanExtra("isTask", false);

		// relateRecordContent and the label are filled at once from recordMenuShowFields.
		// relateRecordId is set only after loadRelateRecordContent gets a valid response.
		if (relateId != null && !"".equals(relateId)) {
			loadRelateRecordContent(relateId, isTask ? "Task" : "Activity");
			relateRecordContent = recordMenuShowFields;
			relateRecordText.setText(recordMenuShowFields);
			relateRecordCloseIcon.setVisibility(View.VISIBLE);
			relateRecordNoValueIcon.setVisibility(View.GONE);
		}

		// applyPageParam runs before the systemType switch and the selectionDate block below, so a
		// selectionDate can still override the status it sets.
		applyPageParam();

		// When an activityId is given, the most recent record whose activityId matches is loaded
		// into the preview; quotes in the id are doubled so it stays one literal inside the
		// criteria.
		if (activityId != null && !activityId.equals("")) {
			relativeRecordLayout.setVisibility(View.VISIBLE);
			loadRelativeRecord(String
					.format(" (activityId='%s') order by createdOn desc ", escapeCriteriaLiteral(activityId)));
		}

		// 根据systemType判断进入的类型
		switch (systemTypeCode) {
		case 1:
			menuLabel = "电话";
			break;
		case 2:
			positionLayout.setVisibility(View.VISIBLE);
			startLocation();
			canStartLocation = false;
			break;
		case 4:
			principalLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		titleText.setText("新建" + menuLabel);
		// Codes 4 and 6 hide the quick word button and the schedule row; saveEvent also leaves
		// progressValue out for these codes.
		if (systemTypeCode == 4 || systemTypeCode == 6) {
			quickWordButton.setVisibility(View.GONE);
			scheduleLayout.setVisibility(View.GONE);
			scheduleSplitView.setVisibility(View.GONE);
		} else {
			quickWordButton.setVisibility(View.VISIBLE);
		}

		// Codes above 9 start location as code 2 does, but also show the position close icon.
		if (systemTypeCode > 9) {
			positionLayout.setVisibility(View.VISIBLE);
			startLocation();
			positionCloseIcon.setVisibility(View.VISIBLE);
			canStartLocation = false;
		}

		// A selectionDate overrides the status from applyPageParam: if the current time as
		// DateUtil.parseDate reads it is later than the selection, the entry becomes finished with
		// its reminder cleared; otherwise it becomes unfinished with reminder controls shown.
		// Either way selectedTime becomes the selection and the button shows it.
		selectionDate = intent.getStringExtra("selectionDate");
		if (selectionDate != null && !"".equals(selectionDate)) {
			long currentTime = DateUtil.parseDate(DateUtil.getCurrentDateTime()).getTime();
			long showTime = DateUtil.parseDateTime(selectionDate).getTime();
			selectedTime = selectionDate;
			if (currentTime > showTime) {
				statusIcon.setText("\ue834");
				finished = "1";
				currentTimeButton.setVisibility(View.GONE);
				currentTimeButton.setText("");
				reminderMinutes = null;
				reminderText.setText(getString(R.string.event_activity_not_warn));
				reminderIcon.setVisibility(View.GONE);
				reminderText.setVisibility(View.GONE);
				statusText.setText(getString(R.string.event_activity_status_finish));
				setTimeText(selectionDate, currentTimeButton);
			} else {
				statusIcon.setText("\ue835");
				finished = "0";
				reminderText.setVisibility(View.VISIBLE);
				reminderIcon.setVisibility(View.VISIBLE);
				statusText.setText(getString(R.string.event_activity_status_unFinish));
				setTimeText(selectionDate, currentTimeButton);
			}
		}

	}

	/**
	 * Doubles each single quote so the value cannot close the quoted literal it is placed in; for
	 * example "a'b" becomes "a''b".
	 */
	private static String escapeCriteriaLiteral(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Asks the server for the record behind relateId and, on a valid reply, stores relateRecordId
	 * plus the contact and account ids, then shows the customer row using the same three cases as
	 * applyIntentData. The names here are locals, so the contactName and accountName fields are
	 * not updated.
	 */
	private void loadRelateRecordContent(final String relateId, final String module) {
		RequestParams params = new RequestParams();
		params.put("relateId", relateId);
		params.put("module", module);
		HttpUtils.sendRequest("mobileApp/getRelateRecordContentById",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showMessage(EventActivity.this,
									"未获取到关联记录内容");
						} else {
							JSONObject jsonObject = null;
							String contactName = null;
							String accountName = null;
							try {
								jsonObject = new JSONObject(response);
								// relateRecordId is assigned before any getString, so it is kept
								// even if the contact or account keys are missing.
								relateRecordId = relateId;
								contactId = jsonObject.getString("contactId");
								contactName = jsonObject.getString("contactName");
								accountId = jsonObject.getString("accountId");
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("NewApprovalActivity", "无关联联系人");
							} finally {
								// accountName is read in its own try inside finally, so it is
								// still attempted when an earlier key threw JSONException, and the
								// label below is chosen from whatever was read.
								try {
									accountName = jsonObject
											.getString("accountName");
								} catch (JSONException e) {
									e.printStackTrace();
									Log.e("NewApprovalActivity", "无关联客户");
								} finally {
									if (!"".equals(accountName) && !"".equals(contactName)
											&& accountName != null && contactName != null) {
										relatedPeopleLayout.setVisibility(View.VISIBLE);
										customerText.setText(accountName
												+ " - " + contactName);
										customerCloseIcon.setVisibility(View.VISIBLE);
										customerNoValueIcon.setVisibility(View.GONE);
									} else if (accountName != null && !accountName.equals("")) {
										relatedPeopleLayout.setVisibility(View.VISIBLE);
										customerText.setText(accountName);
										customerCloseIcon.setVisibility(View.VISIBLE);
										customerNoValueIcon.setVisibility(View.GONE);
									} else if (contactName != null && !contactName.equals("")) {
										relatedPeopleLayout.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Requests a single row (firstResult 0, maxResults 1) of Activity with relatedFieldNames
	 * matching the criteria, binds it into the preview layout through ActivityFieldBinder with the
	 * "event_relative_record_" prefix, then fills the date and avatar from that first row.
	 */
	private void loadRelativeRecord(String criteria) {
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Activity");
		params.put("fieldNames", relatedFieldNames);
		params.put("criteria", criteria);

		HttpUtils.sendRequest("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(
									EventActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.logDebug("response", response);
							relatedRecordEntity = JsonUtil.parseDataCollection(response);
							ActivityFieldBinder.bindFields(relatedRecordEntity,
									"event_relative_record_", relativeRecordLayout);
							String avatarUrl = (String) relatedRecordEntity.getData().get(0)
									.get("myAvatar");
							String createdOn = (String) relatedRecordEntity.getData().get(0)
									.get("createdOn");
							// A missing or empty createdOn leaves the date text as laid out,
							// because setTimeText would fail on strings shorter than 11
							// characters.
							if (createdOn != null && !createdOn.equals("")) {
								setTimeText(createdOn, relatedCreatedOnText);
							}
							loadAvatar(avatarUrl, relatedAvatarImage);
						}
					}
				});
	}

	/**
	 * Leaves the view unchanged for a null or empty url; otherwise tags the view with the url's
	 * cache key and loads the image with the default avatar as both placeholder and error image.
	 */
	private void loadAvatar(final String url, ImageView imgAvatar) {
		if (url == null || "".equals(url)) {
			return;
		}

		imgAvatar.setTag(FileDownloader.getCacheKey(url));
		ImageLoader.loadImage(EventActivity.this, imgAvatar, url,
				R.drawable.default_avatar, R.drawable.default_avatar);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the related people row stays hidden for code 6 even after a
		// child screen returns.
		hideRelatedPeopleForFeed();
	}

	private void hideRelatedPeopleForFeed() {
		if (systemTypeCode == 6) {
			relatedPeopleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the starting status from the mode: addEventParam starts finished, except code 4 which
	 * starts unfinished and code 6 which also locks the time and hides the people, finish time and
	 * relation rows; viewGraphParam starts unfinished; homePage and phoneDroupPage start finished;
	 * viewGraphEditParam follows the incoming finished value. Any other value leaves the defaults.
	 */
	private void applyPageParam() {
		if (pageTransParam.equals("addEventParam")) {
			statusIcon.setText("\ue834");
			setStatusFinished();
			showCurrentTimeDefault();

			if (systemTypeCode == 4) {
				finishedState = false;
				statusIcon.setText("\ue835");
				setStatusUnfinished();
				showCurrentTime();
			} else if (systemTypeCode == 6) {
				currentTimeButton.setClickable(false);
				relatedPeopleLayout.setVisibility(View.GONE);
				accomplishTimeLayout.setVisibility(View.GONE);
				relateRecordRow.setVisibility(View.GONE);
			}
		} else if (pageTransParam.equals("viewGraphParam")) {
			statusIcon.setText("\ue835");
			setStatusUnfinished();
			showCurrentTime();
		} else if (pageTransParam.equals("homePage") || pageTransParam.equals("phoneDroupPage")) {
			statusIcon.setText("\ue834");
			setStatusFinished();
			showCurrentTimeDefault();
		} else if (pageTransParam.equals("viewGraphEditParam") && finished.equals("0")) {
			showCurrentTime();
			setStatusUnfinished();
		} else if (pageTransParam.equals("viewGraphEditParam") && finished.equals("1")) {
			showCurrentTimeDefault();
			setStatusFinished();
		}
	}

	/**
	 * Finished entries take nowTime as their time, hide the time button and clear its text, and
	 * drop any reminder, so a finished entry never carries a reminder.
	 */
	private void setStatusFinished() {
		finished = "1";
		selectedTime = nowTime;
		currentTimeButton.setVisibility(View.GONE);
		currentTimeButton.setText("");
		reminderMinutes = null;
		reminderText.setText(getString(R.string.event_activity_not_warn));
		reminderIcon.setVisibility(View.GONE);
		reminderText.setVisibility(View.GONE);
		statusText.setText(getString(R.string.event_activity_status_finish));
	}

	/**
	 * Only shows the reminder controls and relabels the status; the time button's visibility and
	 * selectedTime are left as they were.
	 */
	private void setStatusUnfinished() {
		reminderText.setVisibility(View.VISIBLE);
		reminderIcon.setVisibility(View.VISIBLE);
		finished = "0";
		statusText.setText(getString(R.string.event_activity_status_unFinish));
	}

	/**
	 * Both helpers write nowTime to the time button through setTimeText; selectedTime is not
	 * touched.
	 */
	private void showCurrentTime() {
		setTimeText(nowTime, currentTimeButton);
	}

	private void showCurrentTimeDefault() {
		setTimeText(nowTime, currentTimeButton);
	}

	private void bindListeners() {
		// Most views share this activity's onClick, which dispatches by view id.
		mainEditLayout.setOnClickListener(this);
		handleLayout.setOnClickListener(this);

		backButton.setOnClickListener(this);
		relatedPeopleLayout.setOnClickListener(this);
		currentTimeButton.setOnClickListener(this);
		tagsCloseIcon.setOnClickListener(this);
		relateRecordCloseIcon.setOnClickListener(this);
		customerCloseIcon.setOnClickListener(this);
		positionCloseIcon.setOnClickListener(this);
		principalText.setOnClickListener(this);
		quickWordButton.setOnClickListener(this);
		principalLayout.setOnClickListener(this);
		relateRecordRow.setOnClickListener(this);
		principalCloseIcon.setOnClickListener(this);
		reminderIcon.setOnClickListener(this);
		scheduleLayout.setOnClickListener(this);
		// While a finger is on the content box the parent is told not to intercept, so scrolling
		// moves the text inside the box rather than the page; the flag is released on ACTION_UP.
		// Returning false lets the EditText still handle the touch itself.
		contentEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (v.getId()) {
				case R.id.event_activity_content_et:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					break;
				}
				return false;
			}
		});

		// 点击状态按钮修改事件的已完成状态
		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStatus();
			}
		});

		statusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStatus();
			}
		});

		// 提交事件
		saveButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void onDebouncedClick(View v) {
				submitEvent();
			}
		});

	}

	@Override
	protected void onAttachImage() {
		super.onAttachImage();
		// 进入选择标签的页面选择标签
		Intent intent = new Intent(this, SelectTagActivity.class);
		if (systemTypeCode == 4) {
			intent.putExtra("entityName", "Task");
		} else if (systemTypeCode == 6) {
			intent.putExtra("entityName", "Feed");
		} else {
			intent.putExtra("entityName", "Activity");
		}
		intent.putExtra("tags", tagContentText.getText().toString());
		startActivityForResult(intent, 2004);
		ActivityTransitionUtils.applyEnterAnimation(this);
	}

	/**
	 * Loads up to 100 quick phrases for the current entity name that apply to everyone or were
	 * created by the current user, newest first, and shows them in a popup. Picking a phrase puts
	 * its full text in front of what is already typed; picking the last item opens phrase
	 * management.
	 */
	private void showQuickWords(final View anchor) {
		String entityName = "Activity";
		if (systemTypeCode == 4) {
			entityName = "Task";
		} else if (systemTypeCode == 6) {
			entityName = "Feed";
		}

		String criteria = String
				.format(" entityName = '"
						+ entityName
						+ "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ",
						WiseApplication.getCurrentUserId());

		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		params.put("criteria", criteria);
		HttpUtils.sendRequest("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(
									EventActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.logDebug("response", response);
							List<Map<String, String>> maps = JsonUtil.parseDataCollection(
									response).getData();
							// Two parallel lists are built in the same order: quickWords holds
							// menu labels cut to 16 characters, allDatas the full text. For
							// example, a 20-character phrase shows its first 16 characters but
							// inserts all 20. The settings entry is appended last to both lists so
							// positions stay aligned.
							quickWords = new ArrayList<String>();
							// menu数据源
							final List<String> allDatas = new ArrayList<String>();
							if (maps.size() > 0) {
								for (Map<String, String> map : maps) {
									if (map.get("content").length() > 16) {
										quickWords.add(map.get("content").substring(0,
												16));
									} else {
										quickWords.add(map.get("content"));
									}
									allDatas.add(map.get("content"));
								}
								quickWords.add(getString(R.string.event_activity_quick_word_setting));
								allDatas.add(getString(R.string.event_activity_quick_word_setting));
							} else {
								quickWords.add(getString(R.string.event_activity_quick_word_setting));
								allDatas.add(getString(R.string.event_activity_quick_word_setting));
							}

							PopupMenuHelper.show(anchor.getContext(),
									anchor,
									quickWords,
									"请选择快捷短语",
									new OperItemClickListener() {
										@Override
										public void onOperItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											// The tapped label is compared with the settings text
											// to tell a phrase from the settings entry.
											String s = quickWords.get(position);
											String et_content = contentEditText.getText()
													.toString();
											if (!s.equals(getString(R.string.event_activity_quick_word_setting))) {
												// 菜单中显示的可能是截断后的短语，按位置取完整内容
												contentEditText.setText(allDatas.get(position)
														+ et_content);
												return;
											}
											Intent intent = new Intent(
													EventActivity.this,
													ManageQuickWordActivity.class);
											if (systemTypeCode == 4) {
												intent.putExtra("entityName",
														"Task");
											} else if (systemTypeCode == 6) {
												intent.putExtra("entityName",
														"Feed");
											} else {
												intent.putExtra("entityName",
														"Activity");
											}
											startActivity(intent);
											ActivityTransitionUtils.applyEnterAnimation(EventActivity.this);
										}
									});
						}
					}

				});
	}

	/**
	 * Code 6 does nothing here. Otherwise fetches the candidate records for "Task" (code 4) or
	 * "Activity", shows a toast when the list is empty, and else hands the raw JSON to
	 * RelateRecordSearchActivity under request code 4001, whose result 4002 is read in
	 * onActivityResult.
	 */
	private void loadRelateRecordList() {
		if (systemTypeCode != 6) {
			RequestParams params = new RequestParams();
			params.put("entityName", systemTypeCode == 4 ? "Task" : "Activity");
			HttpUtils.sendRequest("mobileApp/getRelateRecordList",
					params, new JsonResponseHandler() {
						@Override
						public void onSuccess(String response) {
							if (JsonUtil.isErrorResponse(response)) {
								Toast.makeText(
										EventActivity.this,
										getString(R.string.request_data_wrong),
										Toast.LENGTH_SHORT).show();
							} else {
								List<RelateRecordEntity> relateRecordEntityList = JsonUtil
										.fromJson(response,
												new TypeToken<List<RelateRecordEntity>>() {
												});

								if (relateRecordEntityList.size() < 1) {
									Toast.makeText(
											EventActivity.this,
											getString(R.string.request_relate_record_null),
											0).show();
									return;
								}

								Intent intent = new Intent(EventActivity.this,
										RelateRecordSearchActivity.class);
								intent.putExtra("relateRecordList", response);
								startActivityForResult(intent, 4001);
								ActivityTransitionUtils
										.applyEnterAnimation(EventActivity.this);
							}
						}
					});
		}
	}

	private ArrayList<String> reminderOptions;
	private ArrayList<String> quickWords;

	/**
	 * 选择提醒时间
	 *
	 * @param anchor
	 */
	private void showReminderPicker(final View anchor) {
		reminderOptions = new ArrayList<String>();
		reminderOptions.add(getString(R.string.event_activity_not_warn));
		reminderOptions.add(getString(R.string.event_activity_not_on_time));
		reminderOptions.add(getString(R.string.event_activity_before_five_mini));
		reminderOptions.add(getString(R.string.event_activity_before_ten_mini));
		reminderOptions.add(getString(R.string.event_activity_before_half_mini));
		reminderOptions.add(getString(R.string.event_activity_before_1hour));
		reminderOptions.add(getString(R.string.event_activity_before_2hour));
		reminderOptions.add(getString(R.string.event_activity_before_6hour));
		reminderOptions.add(getString(R.string.event_activity_before_one_day));
		reminderOptions.add(getString(R.string.event_activity_before_two_day));

		PopupMenuHelper.showWithSelection(anchor.getContext(),
				anchor,
				reminderOptions,
				"请选择提醒时间",
				reminderText.getText().toString(),
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String string = reminderOptions.get(position);
						if (string
								.equals(getString(R.string.event_activity_not_warn))) {
							reminderMinutes = null;
							reminderText.setText(getString(R.string.event_activity_not_warn));
						} else if (string
								.equals(getString(R.string.event_activity_not_on_time))) {
							setReminderMinutes(0,
									R.string.event_activity_not_on_time);
						} else if (string
								.equals(getString(R.string.event_activity_before_five_mini))) {
							setReminderMinutes(5,
									R.string.event_activity_before_five_mini);
						} else if (string
								.equals(getString(R.string.event_activity_before_ten_mini))) {
							setReminderMinutes(10,
									R.string.event_activity_before_ten_mini);
						} else if (string
								.equals(getString(R.string.event_activity_before_half_mini))) {
							setReminderMinutes(30,
									R.string.event_activity_before_half_mini);
						} else if (string
								.equals(getString(R.string.event_activity_before_1hour))) {
							setReminderMinutes(60,
									R.string.event_activity_before_1hour);
						} else if (string
								.equals(getString(R.string.event_activity_before_2hour))) {
							setReminderMinutes(120,
									R.string.event_activity_before_2hour);
						} else if (string
								.equals(getString(R.string.event_activity_before_6hour))) {
							setReminderMinutes(360,
									R.string.event_activity_before_6hour);
						} else if (string
								.equals(getString(R.string.event_activity_before_one_day))) {
							setReminderMinutes(1440,
									R.string.event_activity_before_one_day);
						} else if (string
								.equals(getString(R.string.event_activity_before_two_day))) {
							setReminderMinutes(2880,
									R.string.event_activity_before_two_day);
						}
					}
				});
	}

	/**
	 * 修改状态
	 */
	private void toggleStatus() {
		// Each call flips the current finished status and applies the matching status, glyph and
		// time.
		if ("1".equals(finished)) {
			finishedState = false;
			setStatusUnfinished();
			showCurrentTime();
			statusIcon.setText("\ue835");
		} else {
			// Switching to finished reuses setStatusFinished, which resets the time to nowTime and
			// drops any reminder.
			finishedState = true;
			statusIcon.setText("\ue834");
			setStatusFinished();
			showCurrentTimeDefault();
		}
	}

	@Override
	public void setUploadProgress(int hasWrittenLen, int totalLen) {
		if (hasWrittenLen < totalLen) {
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(hasWrittenLen);
		}
	}

	/**
	 * 设置提醒时间
	 *
	 * @param reminderMinitus
	 * @param warnContent
	 */
	private void setReminderMinutes(int reminderMinitus, int warnContent) {
		long startTime = DateUtil.parseDateTime(selectedTime).getTime();
		long currentTime = DateUtil.parseDateTime(nowTime).getTime();
		if (startTime > currentTime) {
			if ((startTime - (reminderMinitus * 60 * 1000)) > currentTime) {
				reminderMinutes = String.valueOf(reminderMinitus);
				reminderText.setVisibility(View.VISIBLE);
				reminderText.setText(warnContent);
			} else {
				reminderMinutes = null;
				reminderText.setText(getString(R.string.event_activity_not_warn));
				ToastUtils.showToast(EventActivity.this,
						R.string.event_warn_time);
			}
		} else {
			// A start time that is not after nowTime cannot take any reminder, so the reminder is
			// cleared and the finish-time warning is shown.
			reminderMinutes = null;
			reminderText.setText(getString(R.string.event_activity_not_warn));
			ToastUtils.showToast(EventActivity.this,
					R.string.event_activity_finishTime_warn);
		}
	}

	/**
	 * Looks up every view used later, so it must run before applyIntentData and bindListeners.
	 * positionCloseIcon, positionText and positionLayout are static, so this rebinds them to the
	 * newest instance's views.
	 */
	private void bindViews() {
		maskLayout = (FrameLayout) findViewById(R.id.event_activity_mask_lay);
		handleLayout = (RelativeLayout) findViewById(R.id.event_activity_handle_lay);
		mainEditLayout = (RelativeLayout) findViewById(R.id.event_main_edit);
		relativeRecordLayout = (RelativeLayout) findViewById(R.id.event_relative_record_lay);
		tagsLayout = (LinearLayout) findViewById(R.id.event_activity_tags_lay);
		relateRecordRow = (RelativeLayout) findViewById(R.id.event_activity_relate_record_rl);
		relatedPeopleLayout = (RelativeLayout) findViewById(R.id.event_activity_people_content_parent_lay);
		positionLayout = (RelativeLayout) findViewById(R.id.event_activity_position_lay);
		principalLayout = (RelativeLayout) findViewById(R.id.event_activity_principal_lay);
		attachContainer = (LinearLayout) findViewById(R.id.event_activity_attach_container_layout);
		voiceContainer = (LinearLayout) findViewById(R.id.event_activity_voice_container_layout);
		photoContainer = (LinearLayout) findViewById(R.id.event_activity_photo_container_layout);
		positionCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_position_close);
		customerCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_close);
		customerNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_no_value);
		tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_tags_close);
		relateRecordCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close);
		relateRecordNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close_no_value);
		relatedAvatarImage = (ImageView) findViewById(R.id.event_relative_record_head_img);
		statusIcon = (GoogleIconTextView) findViewById(R.id.event_activity_status_img);
		backButton = (ImageView) findViewById(R.id.event_activity_back_btn);
		titleText = (TextView) findViewById(R.id.event_activity_type_title_tv);
		tagContentText = (TextView) findViewById(R.id.event_activity_tag_content);
		relateRecordText = (TextView) findViewById(R.id.event_activity_relate_record_content);
		principalText = (TextView) findViewById(R.id.event_activity_principal_content);
		statusText = (TextView) findViewById(R.id.event_activity_status);
		customerText = (TextView) findViewById(R.id.event_activity_custom_content);
		currentTimeButton = (Button) findViewById(R.id.event_activity_current_time);
		positionText = (TextView) findViewById(R.id.event_activity_select_position);
		relatedCreatedOnText = (TextView) findViewById(R.id.event_relative_record_tvCreatedOn);
		saveButton = (Button) findViewById(R.id.event_activity_save_btn);
		contentEditText = (EditText) findViewById(R.id.event_activity_content_et);
		progressBar = (ProgressBar) findViewById(R.id.event_progressbar);
		tagSplitView = findViewById(R.id.event_activty_tag_split);
		quickWordButton = (TextView) findViewById(R.id.event_activity_quick_word_btn);
		principalCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close);
		principalNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close_no_value);
		reminderIcon = (GoogleIconTextView) findViewById(R.id.event_activity_time_img);
		reminderText = (TextView) findViewById(R.id.event_activity_time_content);
		accomplishTimeLayout = (RelativeLayout) findViewById(R.id.event_activity_accomplish_time_rl);
		scheduleLayout = (LinearLayout) findViewById(R.id.event_activity_event_schedule_lay);
		scheduleSplitView = findViewById(R.id.event_activty_event_schedule_split);
		scheduleText = (TextView) findViewById(R.id.event_activity_event_schedule_content);
		loginPreferences = new LoginPreferences(this);

		toolbar = (WorkToolbar) findViewById(R.id.event_activity_bottom_tool_bar);
		toolbar.setInputEditText(contentEditText);
		// The toolbar is given the content box and this activity as its listener, which is how
		// onAttachImage and onAttachVoice are reached from it.
		toolbar.setOnWorkToolBarListeners(this);

		// Runs last because it needs contentEditText from the lookups above.
		showKeyboard();
	}

	/**
	 * 位置设置
	 */
	public static void setPositionInfo(String title, String longitude, String latitude) {
		if (title != null && !title.equals("") && positionText != null) {
			positionText.setText(title);
			positionLayout.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(positionName)) {
			positionName = title;
		}
		if (TextUtils.isEmpty(locationData)) {
			locationData = longitude + "," + latitude;
		}
	}

	/**
	 * These statics are shared by every instance and outlive it, so onDestroy clears the location
	 * strings and this instance's views.
	 */
	private static GoogleIconTextView positionCloseIcon;
	private static TextView positionText;
	private static RelativeLayout positionLayout;

	/**
	 * 位置信息
	 */
	private static String fullPosition;
	private static String locationData;
	private static String positionName;

	/**
	 * 开始定位
	 */
	public void startLocation() {
		locationClient = new LocationClient(getApplicationContext()); // 实例化LocationClient类
		locationClient.registerLocationListener(locationListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setScanSpan(500); // 设置发起定位请求的间隔时间为500ms
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
	}

	// 让输入框获取焦点并弹出软键盘
	public void showKeyboard() {
		// This focuses the content box and asks the input method to show
		// the keyboard.
		contentEditText.setFocusableInTouchMode(true);
		contentEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) contentEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(contentEditText, 0);
	}

	/**
	 * Opens the address book picker for this screen; the principal rows call it with
	 * "SingleSelection" and code 1015, and onActivityResult reads the chosen contacts under that
	 * code.
	 */
	private void openAddressBookSelect(String selectParam, int requestCode) {
		Intent intent = new Intent(this, SelectAddressBookContactActivity.class);
		intent.putExtra("selectfromActivity", "EventActivity");
		intent.putExtra("selectParam", selectParam);
		startActivityForResult(intent, requestCode);
		ActivityTransitionUtils.applyEnterAnimation(this);
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first; the switch then handles this screen's ids, with
		// unknown ids falling to default.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.event_activity_back_btn:
			DialogUtils.showExitDialog(this, getString(R.string.event_activity_cancel_edit), "createEvent", null).show();
			break;
		case R.id.event_main_edit:
			showKeyboard();
			break;
		case R.id.event_activity_quick_word_btn:
			showQuickWords(v);
			break;
		case R.id.event_activity_position_close:
			// Closing the position clears the shared location strings and allows onAttachVoice to
			// start location again.
			onKeyboardOpened();
			positionCloseIcon.setVisibility(View.GONE);
			positionText.setText(R.string.insert_position);
			locationData = null;
			positionName = null;
			canStartLocation = true;
			break;
		case R.id.event_activity_event_schedule_lay:
			showScheduleSelector(v);
			break;
		case R.id.event_activity_tags_close:
			onKeyboardOpened();
			tagSplitView.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
			tagContentText.setText("");
			// tags is not declared in this class; clearing it here keeps the removed tags out of
			// the next saveEvent.
			tags = null;
			break;
		case R.id.event_activity_current_time:
			DateTimePickerHelper.showDatePicker(
					this,
					true,
					new DateTimePickerHelper.StringCallback() {

						@Override
						public void onResult(String result) {
							// The limit is the current time as DateUtil.parseDate reads it. A
							// finished entry only accepts a chosen time before that limit, and an
							// unfinished one only a time after it; a rejected pick leaves
							// selectedTime unchanged and shows a warning.
							long timeLimit = DateUtil.parseDate(DateUtil.getCurrentDateTime()).getTime();
							long currentTime = DateUtil.parseDateTime(
									result).getTime();
							if (finished.equals("1")) {
								if (currentTime < timeLimit) {
									selectedTime = result;
									setTimeText(
											result, currentTimeButton);
								} else {
									ToastUtils.showToast(
											EventActivity.this,
											R.string.event_activity_unfinishTime_warn);
								}
							} else if (currentTime > timeLimit) {
								selectedTime = result;
								setTimeText(result,
										currentTimeButton);
							} else {
								ToastUtils.showToast(
										EventActivity.this,
										R.string.event_activity_finishTime_warn);
							}
						}
					});

			break;
		case R.id.event_activity_time_img:
			// The keyboard is hidden first so the reminder popup is not covered; this uses the
			// currently focused view's window token.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			showReminderPicker(v);
			break;
		case R.id.event_activity_people_content_parent_lay:
			// Opens the contact/account picker on its second page with request code 1001;
			// applyContactResult takes the answer.
			Intent selectContactIntent = new Intent(this,
					SelectContactOrAccountActivity.class);
			selectContactIntent.putExtra("selectfromActivity",
					"TestActivity");
			selectContactIntent.putExtra("pagerIndex", 1);

			startActivityForResult(selectContactIntent, 1001);
			ActivityTransitionUtils.applyEnterAnimation(this);
			break;
		case R.id.event_activity_custom_relative_close:
			onKeyboardOpened();
			customerText.setVisibility(View.VISIBLE);
			customerText.setText(R.string.related_account_contact);
			customerCloseIcon.setVisibility(View.GONE);
			customerNoValueIcon.setVisibility(View.VISIBLE);
			// Clearing the customer nulls both ids, so saveEvent sends neither account nor
			// contact.
			accountId = null;
			contactId = null;
			break;
		case R.id.event_activity_relate_record_rl:
			loadRelateRecordList();
			break;
		case R.id.event_activity_relate_record_close:
			onKeyboardOpened();
			relateRecordCloseIcon.setVisibility(View.GONE);
			relateRecordNoValueIcon.setVisibility(View.VISIBLE);
			relateRecordContent = null;
			relateRecordId = null;
			relateRecordText.setText(getResources().getString(
					R.string.main_activity_relate_record));
			break;
		case R.id.event_activity_principal_lay:
			// For "rongMessage" the principal is fixed, so both principal rows ignore taps.
			if (rongChannel != null && "rongMessage".equals(rongChannel)) {
				break;
			}
			openAddressBookSelect("SingleSelection", 1015);
			break;
		case R.id.event_activity_principal_content:
			if (rongChannel != null && "rongMessage".equals(rongChannel)) {
				break;
			}
			openAddressBookSelect("SingleSelection", 1015);
			break;
		case R.id.event_activity_principal_close:
			// Restores the placeholder text "责任人", which submitEvent treats as "no principal
			// chosen" for code 4.
			principalId = null;
			principalText.setText("责任人");
			principalCloseIcon.setVisibility(View.GONE);
			principalNoValueIcon.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 提交新建事件
	 */
	private void submitEvent() {
		if (canUpload) {
			eventContent = contentEditText.getText().toString();
			String principal = principalText.getText().toString().trim();
			// An unfinished entry's chosen time is its start, a finished one's is its end; code 6
			// sets both to the same time.
			if (finished.equals("0")) {
				beginTime = selectedTime;
			} else if (finished.equals("1")) {
				endTime = selectedTime;
			}
			if (systemTypeCode == 6) {
				endTime = selectedTime;
				beginTime = selectedTime;
			}
			if ("".equals(eventContent) || eventContent == null) {
				ToastUtils.showToast(this,
						R.string.event_activity_content_not_null);
			} else {
				// containsValidChar returning true is the rejection case here.
				if (StringUtils.containsValidChar(eventContent)) {
					ToastUtils.showMessage(EventActivity.this, "暂不支持第三方emoji表情，请使用系统自带表情");
					return;
				}
				if ((systemTypeCode == 4 && ("责任人".equals(principal) || ((principal == null) && !TextUtils
						.isEmpty(principalId))))) {
					ToastUtils.showToast(
							this,
							R.string.event_activity_principal_not_null);
				} else {
					canUpload = false;
					DialogUtils.showLoadingDialog(this).show();
					saveEvent(nowTime, phoneNumber, eventContent, accountId, contactId, finishedState, position,
							positionName, fullPosition, locationData);
				}
			}
		} else {
			ToastUtils.showToast(this, R.string.please_just_wait);
		}

	}

	/**
	 * scheduleEntries and scheduleLabels are parallel and in the same order, so a popup position
	 * indexes both.
	 */
	private List<PickListEntry> scheduleEntries;

	private String[] scheduleLabels;

	/**
	 * Shows a toast when the options have not loaded or came back empty; otherwise shows the
	 * labels with the current one preselected, and a pick sets both the label and progressValue
	 * from the same index.
	 */
	private void showScheduleSelector(View anchor) {
		if (scheduleLabels == null || scheduleLabels.length == 0) {
			ToastUtils.showToast(this,
					R.string.dit_not_get_evetn_schedule);
			return;
		}

		String currentValue = scheduleText.getText().toString();

		ArrayList<String> scheduleNames = new ArrayList<String>(
				Arrays.asList(scheduleLabels));

		PopupMenuHelper.showWithSelection(anchor.getContext(),
				anchor,
				scheduleNames,
				getString(R.string.select_schedule),
				currentValue,
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent,
												View view, int position, long id) {
						scheduleText.setText(scheduleLabels[position]);
						progressValue = scheduleEntries
								.get(position).getValue();
					}
				});

	}

	/**
	 * Passes the single character at index 10 of sTime as the third argument to
	 * DateUtil.setDateTimeText; a string shorter than 11 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private void setTimeText(String sTime, TextView tvTime) {
		DateUtil.setDateTimeText(tvTime, sTime, sTime.substring(10, 11));
	}

	/**
	 * Packs the form into a map sent as JSON under "entityData", along with sharing parameters,
	 * and posts it to the path for the current mode. progressValue is added only outside codes 4
	 * and 6, and only when the schedule text is not the placeholder "跟进进度".
	 */
	private void saveEvent(String localActionTime, String phoneNumber,
			String detailString, String accountId, String contactId,
			boolean hasFinished, String position, String positionName,
			String fullPostion, String latLong) {
		RequestParams params = new RequestParams();
		params.add("entityName", "Activity");
		if (systemTypeCode != 4 && systemTypeCode != 6) {
			if (!"跟进进度".equals(scheduleText.getText().toString())) {
				params.put("progressValue", progressValue);
			}
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("accountId", accountId);
		paramsMap.put("contactId", contactId);
		paramsMap.put("principalId", principalId);
		paramsMap.put("tags", tags);
		paramsMap.put("relateId", relateRecordId);
		paramsMap.put("relateRecordContent", relateRecordContent);
		paramsMap.put("systemTypeCode", String.valueOf(systemTypeCode));
		paramsMap.put("content", detailString);
		paramsMap.put("finished", finished);
		paramsMap.put("beginTime", DateFormatUtil.formatDateTime(beginTime));
		paramsMap.put("endTime", DateFormatUtil.formatDateTime(endTime));
		paramsMap.put("reminderMinutes", reminderMinutes);
		// voiceBuffer, attachBuffer and photoBuffer are not declared in this class; their text is
		// sent as the file url fields.
		paramsMap.put("voiceFileUrl", voiceBuffer.toString());
		paramsMap.put("attachmentFileUrl", attachBuffer.toString());
		paramsMap.put("photoFileUrl", photoBuffer.toString());
		paramsMap.put("isPrivate", "0");

		paramsMap.put("phoneNumber", phoneNumber);
		paramsMap.put("locationData", latLong);
		paramsMap.put("location", positionName); // 地理位置

		// viewGraphParam creates a record related to activityId, addEventParam creates a new one,
		// viewGraphEditParam updates activityId, and homePage or phoneDroupPage create while also
		// sending activityId. Null user or unit id lists are sent as empty strings. For any other
		// mode no request is sent.
		if (pageTransParam.equals("viewGraphParam")) {
			paramsMap.put("relatedActivityId", activityId);
			params.add("entityData", JsonUtil.toJson(paramsMap));
			params.add("sharedWorkTeamIds", "[]");
			params.add("sharedUserIds", userIds == null ? "" : JsonUtil.toJson(userIds));
			params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtil.toJson(bizUnitIds));
			params.add("shareAll", shareAllUser);
			submitRequest(params, createRelatedUrl);
		} else if (pageTransParam.equals("addEventParam")) {
			params.add("entityData", JsonUtil.toJson(paramsMap));
			params.add("sharedWorkTeamIds", "[]");
			params.add("sharedUserIds", userIds == null ? "" : JsonUtil.toJson(userIds));
			params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtil.toJson(bizUnitIds));
			params.add("shareAll", shareAllUser);
			submitRequest(params, createUrl);
		} else if (pageTransParam.equals("viewGraphEditParam")) {
			paramsMap.put("activityId", activityId);
			params.add("entityData", JsonUtil.toJson(paramsMap));
			params.add("sharedWorkTeamIds", "[]");
			params.add("sharedUserIds", userIds == null ? "" : JsonUtil.toJson(userIds));
			params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtil.toJson(bizUnitIds));
			params.add("shareAll", shareAllUser);
			submitRequest(params, updateUrl);
		} else if (pageTransParam.equals("homePage") || pageTransParam.equals("phoneDroupPage")) {
			paramsMap.put("activityId", activityId);
			params.add("entityData", JsonUtil.toJson(paramsMap));
			params.add("sharedWorkTeamIds", "[]");
			params.add("sharedUserIds", userIds == null ? "" : JsonUtil.toJson(userIds));
			params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtil.toJson(bizUnitIds));
			params.add("shareAll", shareAllUser);
			submitRequest(params, createUrl);
		}
	}

	/**
	 * Returns the systemType code and activityId to the caller under the given result code, then
	 * closes with the exit transition.
	 */
	private void finishWithResult(int resultCode) {
		Intent intent = new Intent();
		intent.putExtra("systemType", systemTypeCode);
		intent.putExtra("activityId", activityId);
		intent.putExtra("eventMsgParam", "eventMsgParam");
		setResult(resultCode, intent);
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}

	/**
	 * Posts the request and on success always dismisses the loading dialog, re-enables saving and
	 * refreshes reminders before looking at the reply. An error reply only shows a toast and keeps
	 * the screen open.
	 */
	private void submitRequest(RequestParams params, final String path) {
		HttpUtils.sendRequest(path,
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						DialogUtils.dismissLoadingDialog();
						canUpload = true;
						reminderService.refreshReminders();
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(
									EventActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							// Exit depends on the mode: viewGraphParam returns 1005,
							// phoneDroupPage just closes, homePage returns 1010 with the code, and
							// addEventParam returns 1106 carrying showTime, the new entityId and
							// message for "rongMessage", or the finished flag. viewGraphEditParam
							// has no branch here, so after an update the screen stays open.
							if (pageTransParam.equals("viewGraphParam")) {
								finishWithResult(1005);
							} else if (pageTransParam.equals("phoneDroupPage")) {
								finish();
								ActivityTransitionUtils.applyExitTransition(EventActivity.this);
							} else if ((pageTransParam.equals("homePage"))) {
								Intent intent = new Intent();
								intent.putExtra("systemTypeCode", systemTypeCode);
								setResult(1010, intent);
								finish();
								ActivityTransitionUtils.applyExitTransition(EventActivity.this);
							} else if (pageTransParam.equals("addEventParam")) {
								if (selectionDate != null && !"".equals(selectionDate)) {
									Intent intent = new Intent();
									intent.putExtra("showTime", selectedTime);
									setResult(1106, intent);
								} else if (rongChannel != null && rongChannel.equals("rongMessage")) {
									try {
										JSONObject obj = new JSONObject(response);
										Intent intent = new Intent();
										intent.putExtra("entityId", obj.getString("entityId"));
										intent.putExtra("systemType", systemTypeCode);
										intent.putExtra("message", eventContent);
										setResult(1106, intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									Intent intent = new Intent();
									intent.putExtra("finishStatus", finished);
									setResult(1106, intent);
								}
								finish();
								ActivityTransitionUtils.applyExitTransition(EventActivity.this);
							}
						}
					}

					// A failed request shows a retry toast and re-enables saving so the user can
					// submit again.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] body, Throwable e) {
						super.onFailure(statusCode, headers, body, e);
						ToastUtils.showToast(EventActivity.this,
								R.string.please_try_again);
						canUpload = true;
						DialogUtils.dismissLoadingDialog();
					}
				});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Principal pick: the "list" extra is a JSON array of ContactBean. The loop leaves the
		// last entry's user id and name in place, and an empty list shows the no-value icon.
		if (requestCode == 1015
				&& resultCode == RESULT_OK) {
			String json = data.getStringExtra("list");
			Gson gson = new Gson();
			List<ContactBean> contactBeans = gson.fromJson(
					json,
					new TypeToken<List<ContactBean>>() {
					}.getType());
			if (contactBeans.size() > 0) {
				principalLayout.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.VISIBLE);
				principalNoValueIcon.setVisibility(View.GONE);
				for (ContactBean contactBean : contactBeans) {
					principalId = contactBean.getUserId();
					principalText.setText(contactBean.getDisplayName());
				}
			} else {
				principalNoValueIcon.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.GONE);
			}
		}
		// The contact picker answer is accepted with either RESULT_OK or result code 200.
		if (requestCode == 1001
				&& resultCode == RESULT_OK) {
			applyContactResult(data);

		} else if (requestCode == 1001
				&& resultCode == 200) {
			applyContactResult(data);
		}

		if (requestCode == 4001
				&& resultCode == 4002) {
			String relateRecordContent = data.getStringExtra("relateRecordContent");
			String relateRecordLabel = data.getStringExtra("relateRecordEntityLabel");
			// Stores the relation as "label:::content" for the request, while the screen shows
			// "label - content".
			this.relateRecordContent = relateRecordLabel + ":::" + relateRecordContent;
			relateRecordId = data.getStringExtra("relateRecordId");
			if (this.relateRecordContent != null && !"".equals(this.relateRecordContent)) {
				relateRecordNoValueIcon.setVisibility(View.GONE);
				relateRecordCloseIcon.setVisibility(View.VISIBLE);
				relateRecordText.setText(relateRecordLabel + " - " + relateRecordContent);
			} else {
				relateRecordCloseIcon.setVisibility(View.GONE);
				relateRecordNoValueIcon.setVisibility(View.VISIBLE);
				relateRecordText.setText(getResources().getString(
						R.string.main_activity_relate_record));
			}
		}
	}

	/**
	 * Overwrites both ids with whatever the picker returned, nulls included, then sets the label.
	 * "onlyAccount" shows the account name; if one name is missing the present one is shown; with
	 * both present the label is "account - contact". For example, accountName "" and contactName
	 * "B" shows "B". The "pageStatus" extra must be present because equals is called on it.
	 */
	private void applyContactResult(Intent data) {
		String openStatus = data.getStringExtra("pageStatus");
		contactId = data.getStringExtra("contactId");
		String contactName = data.getStringExtra("contactName");
		accountId = data.getStringExtra("accountId");
		String accountName = data.getStringExtra("accountName");
		if ((contactId != null && !"".equals(contactId))
				|| (accountId != null && !"".equals(accountId))) {
			customerNoValueIcon.setVisibility(View.GONE);
			customerCloseIcon.setVisibility(View.VISIBLE);
		}
		if (openStatus.equals("onlyAccount")) {
			customerText.setText(accountName);
			customerCloseIcon.setVisibility(View.VISIBLE);
			customerNoValueIcon.setVisibility(View.GONE);
		} else if (accountName == null || "".equals(accountName)
				|| contactName == null || "".equals(contactName)) {
			if (accountName == null || "".equals(accountName)) {
			} else {
				customerText.setText(accountName);
				customerCloseIcon.setVisibility(View.VISIBLE);
				customerNoValueIcon.setVisibility(View.GONE);


			}
			if (contactName == null || "".equals(contactName)) {
			} else {
				customerText.setText(contactName);
				customerCloseIcon.setVisibility(View.VISIBLE);
				customerNoValueIcon.setVisibility(View.GONE);
			}
		} else {
			customerText.setText(accountName + " - " + contactName);
			customerCloseIcon.setVisibility(View.VISIBLE);
			customerNoValueIcon.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// The location strings are static, so they are cleared here to keep the next screen from
		// starting with this one's position.
		fullPosition = null;
		positionName = null;
		locationData = null;
		// The static views are cleared only if they still point at this instance's layout; if a
		// newer instance has rebound them, its views are left alone.
		if (positionLayout == findViewById(R.id.event_activity_position_lay)) {
			positionCloseIcon = null;
			positionText = null;
			positionLayout = null;
		}
		if (locationClient != null) {
			locationClient.stop();
		}
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on every action and acted on only at ACTION_UP: an open float menu is
		// closed (toggling the keyboard if softInputShown is set), otherwise the exit dialog
		// appears. Returning true keeps the default back handling from closing the screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() != KeyEvent.ACTION_UP) {
				return true;
			}
			if (MaskFloatMenuBuilder.menuIsShowing()) {
				MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) findViewById(R.id.event_activity_mask_lay));
				if (softInputShown) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

			} else {
				DialogUtils
						.showExitDialog(this,
								getString(R.string.event_activity_cancel_edit),
								"createEvent", null).show();

			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Fetches the schedule options with no parameters and fills scheduleEntries and scheduleLabels
	 * in the same order. progressValue starts as the first entry's value, but saveEvent still
	 * leaves it out while the schedule text shows the placeholder.
	 */
	private void loadScheduleOptions() {
		HttpUtils.sendRequest("mobileApp/getEventListSchedule",
				null, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(EventActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.logDebug("response", response);
							scheduleEntries = JsonUtil.fromJson(
									response,
									new TypeToken<List<PickListEntry>>() {
									});
							if (scheduleEntries != null && scheduleEntries.size() > 0) {
								List<String> aScheduleNames = new ArrayList<String>();
								for (PickListEntry schedule : scheduleEntries) {
									aScheduleNames.add(schedule
											.getLabel());
								}
								scheduleLabels = aScheduleNames
										.toArray(new String[aScheduleNames
												.size()]);
								progressValue = scheduleEntries.get(0)
										.getValue();
							}
						}

					}
				});
	}

	/**
	 * These overrides return the containers, toolbar, content box and progress bar found in
	 * bindViews, so they return null if called before it.
	 */
	@Override
	protected LinearLayout getVoiceLayout() {
		return voiceContainer;
	}

	@Override
	protected LinearLayout getAttachLayout() {
		return attachContainer;
	}

	@Override
	protected WorkToolbar getToolbar() {
		return toolbar;
	}

	@Override
	protected EditText getContentEdit() {
		return contentEditText;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected LinearLayout getPhotoLayout() {
		return photoContainer;
	}

	@Override
	protected void setTags(String tagsResult) {
		super.setTags(tagsResult);
		if (tagsResult != null && !"".equals(tagsResult)) {
			tagContentText.setText(tagsResult);
			tagsLayout.setVisibility(View.VISIBLE);
			tagSplitView.setVisibility(View.VISIBLE);
		} else {
			tagSplitView.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onAttachVoice() {
		super.onAttachVoice();
		if (canStartLocation) {
			positionLayout.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
			startLocation();
			canStartLocation = false;
		}
	}
}
