/*
 * Loads one existing CRM activity record of a given type (phone, visit, task, memo, feed and
 * others, chosen by systemTypeCode), fills an edit form from it and posts the edited record back.
 * onCreate binds the reminder service, finds the views, requests the follow-up progress options,
 * reads the launching intent and then queries the record; the first row of that query fills the
 * form and is kept as savedEntityValues. Clicks go through onClick to popups, pickers and child
 * screens, whose answers come back in onActivityResult and update shared fields such as accountId,
 * contactId, principalId, relateRecordId, selectedTime, reminderMinutes and progressValue.
 * saveEvent checks the input and calls submitEvent, which refreshes reminders and finishes with
 * result code 1011 on success; confirmExit compares the edits with savedEntityValues before
 * leaving.
 */
package com.velnorel.tubaobao.activity.crm.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.shared.lib.core.api.service.SharedService;
import cn.shared.lib.core.impl.ServiceFactory;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dialog.common.listener.ConfirmCallback;
import com.popup.menu.listener.OperItemClickListener;
import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.tubaobao.activity.crm.WorkBaseActivity;
import com.velnorel.tubaobao.activity.crm.account.ManageQuickWordActivity;
import com.velnorel.tubaobao.activity.crm.account.SelectContactOrAccountActivity;
import com.velnorel.tubaobao.activity.crm.account.SelectTagActivity;
import com.velnorel.tubaobao.activity.pushchat.ReminderService;
import com.velnorel.tubaobao.widget.dialog.ConfirmDialog;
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
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.click.DebouncedClickListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.WorkToolbar;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 编辑CRM活动(事件)界面
 */
public class EventEditActivity extends WorkBaseActivity {
	
	/**
	 * Created once, when the class is first loaded, and shared by every instance of this screen.
	 */
	public static final SharedService SHARED_SERVICE = ServiceFactory.create();
	
	/**
	 * 活动ID
	 */
	private String activityId;
	
	/**
	 * 通过页面传过来的状态
	 */
	private String finishedFlag;
	
	/**
	 * 服务器返回的开始时间
	 */
	private String beginTime;
	
	/**
	 * 服务器返回的结束时间
	 */
	private String endTime;
	
	/**
	 * 账户ID
	 */
	private String accountId;
	/**
	 * 联系人ID
	 */
	private String contactId;
	
	/**
	 * 账户名称
	 */
	private String accountName;
	/**
	 * 联系人名称
	 */
	private String contactName;
	/**
	 * 提醒时间
	 */
	private String reminderMinutes;
	/**
	 * 当前时间
	 */
	private String nowTime;
	/**
	 * 当前activity的类型
	 */
	private int systemType;
	/**
	 * 当前用户选择的活动开始时间
	 */
	private String beginTimeValue;
	/**
	 * 当前用户选择的活动结束时间
	 */
	private String endTimeValue;
	/**
	 * 更新活动并分享的接口地址
	 */
	private String updateUrl = "mobileApp/updateActivityAndShare";
	/**
	 * 上一个界面传递过来的手机号
	 */
	private String phoneNumber;
	
	/**
	 * Raw "finished" value of the loaded row; applyFinishedState reads it to pick the status icon,
	 * the status label and which stored time timeButton shows.
	 */
	private String finished;
	
	/**
	 * 活动内容
	 */
	private String content;
	
	/**
	 * Parsed query result; it stays null until loadEventDetail succeeds, and loadScheduleOptions
	 * checks that null to decide whether it may set a default progressValue.
	 */
	private DynamicListViewJsonEntity eventResponse;
	
	/**
	 * Divider that is shown and hidden together with tagsLay.
	 */
	private View tagSplit;
	
	/**
	 * Section wrapper for voice clips, made visible only when the loaded row has both voice URLs
	 * and voice durations.
	 */
	private LinearLayout voiceLay;
	
	/**
	 * Section wrapper for attachments, made visible only when the loaded row has both attachment
	 * URLs and attachment sizes.
	 */
	private LinearLayout attachLay;
	
	/**
	 * Section wrapper for photos, made visible when the loaded row has photo URLs.
	 */
	private LinearLayout photoLay;
	
	/**
	 * Holds one view per photo added by addPhotoView; getPhotoLayout hands it to the base class.
	 */
	private LinearLayout photoContainer;
	
	/**
	 * Holds one view per attachment added by addAttachView; getAttachLayout hands it to the base
	 * class.
	 */
	private LinearLayout attachContainer;
	
	/**
	 * Holds one view per voice clip added by addVoiceView; getVoiceLayout hands it to the base
	 * class.
	 */
	private LinearLayout voiceContainer;
	/**
	 * 主体内容
	 */
	private RelativeLayout mainEditLay;
	
	/**
	 * Root that ActivityFieldBinder.bindFields fills from the loaded record, using the
	 * "event_phone_" prefix.
	 */
	private RelativeLayout activityLay;
	
	/**
	 * Card for the related activity (relatedActivityId); shown only when the loaded row names one.
	 */
	private RelativeLayout relateRecordLay;
	/**
	 * 标签
	 */
	private LinearLayout tagsLay;
	/**
	 * 关联客户/联系人
	 */
	private RelativeLayout peopleLay;
	/**
	 * 完成状态图标
	 */
	private GoogleIconTextView statusIcon;
	/**
	 * 客户信息
	 */
	private TextView customContent;
	
	/**
	 * Shows the chosen related record as "label - content", while relateRecordText keeps the same
	 * pair joined by ":::" for sending.
	 */
	private TextView relateRecordContent;
	
	/**
	 * 活动时间按钮
	 */
	private Button timeButton;
	/**
	 * 保存按钮
	 */
	private Button saveButton;
	/**
	 * 头部的标题title
	 */
	private TextView typeTitle;
	/**
	 * 返回按钮
	 */
	private ImageView backButton;
	/**
	 * Avatar of the related activity's creator, filled by loadAvatar.
	 */
	private ImageView headImage;
	/**
	 * 内容输入框
	 */
	private EditText contentEdit;
	/**
	 * Content text of the related activity shown on the card.
	 */
	private TextView contentText;
	/**
	 * Creator of the related activity shown on the card.
	 */
	private TextView createdByText;
	/**
	 * Creation time of the related activity, written through setTimeText.
	 */
	private TextView createdOnText;
	/**
	 * Tag text shown in tagsLay; onAttachImage passes its current text to the tag selector.
	 */
	private TextView tagContent;
	/**
	 * 进度框
	 */
	private ProgressBar progressBar;
	/**
	 * 选择签到图标
	 */
	private GoogleIconTextView signInIcon;
	/**
	 * 知会图标
	 */
	private GoogleIconTextView informIcon;
	/**
	 * 工具栏
	 */
	private WorkToolbar toolbar;
	/**
	 * 责任人ID
	 */
	private String principalId;
	/**
	 * 位置显示
	 */
	private static RelativeLayout positionLayout;
	/**
	 * 位置名称
	 */
	private static String location;
	/**
	 * 位置经纬度
	 */
	private static String locationData;
	/**
	 * 关闭位置标签
	 */
	private GoogleIconTextView positionCloseIcon;
	/**
	 * 关闭标签
	 */
	private GoogleIconTextView tagsCloseIcon;
	/**
	 * 关联记录关闭标签
	 */
	private GoogleIconTextView relateCloseIcon;
	/**
	 * Shown instead of relateCloseIcon when no related record is set; every branch that changes
	 * one of the two switches the other the opposite way, except the empty result branch in
	 * onActivityResult.
	 */
	private GoogleIconTextView  relateNoValueIcon;
	/**
	 * 关闭关联客户
	 */
	private GoogleIconTextView customCloseIcon;
	/**
	 * 关联客户无值图标
	 */
	private GoogleIconTextView customNoValueIcon;
	/**
	 * 责任人显示
	 */
	private RelativeLayout principalLay;
	/**
	 * 关闭责任人标签
	 */
	private GoogleIconTextView principalCloseIcon;
	/**
	 * 责任人无值图标
	 */
	private GoogleIconTextView principalNoValueIcon;
	/**
	 * 位置显示
	 */
	private static TextView positionText;
	/**
	 * 责任人显示
	 */
	private static TextView principalText;
	/**
	 * 状态切换记录
	 */
	private boolean finishedToggle = false;
	/**
	 * 事件提醒Service
	 */
	private ReminderService reminderService;
	/**
	 * 定位
	 */
	private LocationClient locationClient;
	/**
	 * 来源页面
	 */
	private String fromPage;
	/**
	 * 是否主页面开始的Boolean
	 */
	private boolean isHomePage;
	
	/**
	 * Finished or unfinished label; a click on it toggles the state just like a click on
	 * statusIcon.
	 */
	private TextView statusText;
	
	/**
	 * Time shown on timeButton, in the same string form as the server's beginTime and endTime.
	 * saveEvent copies it into beginTimeValue or endTimeValue by finishedFlag, confirmExit
	 * compares it with the stored time, and setReminder counts reminders back from it.
	 */
	private String selectedTime;
	
	/**
	 * Numeric value of the chosen follow-up progress entry; sent as progressValue and compared
	 * with trackProgress-value by confirmExit.
	 */
	private int progressValue;
	
	/**
	 * Opens the reminder menu; hidden while the event is marked finished, because a finished event
	 * carries no reminder.
	 */
	private GoogleIconTextView timeIcon;
	
	/**
	 * Shows the chosen reminder label; its text is handed to the reminder popup as the current
	 * selection.
	 */
	private TextView timeText;
	
	/**
	 * Labels of the reminder popup, rebuilt each time it opens; the item listener maps the chosen
	 * label back to a minute count.
	 */
	private ArrayList<String> reminderOptions;
	
	/**
	 * Completion time row, hidden for type 6.
	 */
	private RelativeLayout accomplishTimeLay;
	
	/**
	 * Row that opens the related-record picker; hidden for type 6.
	 */
	private RelativeLayout relateRecordRl;
	
	/**
	 * First row of the loaded record as field name to value; confirmExit uses it as the baseline
	 * for spotting edits.
	 */
	private Map<String, String> savedEntityValues;
	
	/**
	 * Related record as "label:::content", sent to the server as relateRecordContent.
	 */
	private String relateRecordText;
	
	/**
	 * Id of the related record, sent as relateId; the relate close icon sets it to null.
	 */
	private String relateRecordId;
	
	/**
	 * Opens the quick word popup; hidden for types 4 and 6.
	 */
	private TextView quickWordButton;
	
	private ArrayList<String> quickWords;
	
	private String shareTarget;
	
	/**
	 * Sent as the shareAll parameter; submitEvent sends an empty string if it is null.
	 */
	private String shareAll = "";
	
	/**
	 * Follow-up progress row; a click opens showScheduleMenu. It is hidden for types 4 and 6 and
	 * when the loaded row has no trackProgress label.
	 */
	private LinearLayout scheduleLay;
	
	/**
	 * Divider shown and hidden together with scheduleLay.
	 */
	private View scheduleSplit;

	/**
	 * Shows the chosen progress label; submitEvent sends progressValue only when this text differs
	 * from the literal "跟进进度".
	 */
	private TextView scheduleText;
	
	/**
	 * Progress options from getEventListSchedule, in the same order as scheduleLabels, so one
	 * popup position indexes both.
	 */
	private List<PickListEntry> scheduleEntries;
	
	/**
	 * Labels for the progress popup; null until the options request succeeds, and while null or
	 * empty showScheduleMenu only shows a toast.
	 */
	private String[] scheduleLabels;
	
	/**
	 * Entity queried by loadEventDetail; readIntentExtras switches it to "Task" for type 4 and
	 * "Feed" for type 6, which must happen before the query is sent.
	 */
	private String entityName = "Activity";
	
	/**
	 * Setup order matters: views must exist before the intent switch writes to them, and
	 * activityId and entityName must be read before the record query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.event_activity);
		// Binds the reminder service; reminderService is filled later by serviceConnection and is
		// used after a successful save to refresh reminders.
		Intent timedTask = new Intent(this, ReminderService.class);
		timedTask.setAction("com.velnorel.tubaobao.activity.pushchat.REMINDER");
		bindService(timedTask, serviceConnection, Context.BIND_AUTO_CREATE);
		// Finds every view and creates the share lists that the record response fills, so it runs
		// before any request is sent.
		this.bindViews();
		// Sent before the record query; its response may arrive before or after the record, which
		// loadScheduleOptions handles through eventResponse.
		loadScheduleOptions();
		// Sets activityId, finishedFlag, fromPage, systemType and entityName, all of which
		// loadEventDetail and its callback read.
		this.readIntentExtras();
		this.loadEventDetail();
		this.bindClickListeners();
	}

	/**
	 * Queries exactly one row (firstResult 0, maxResults 1) of entityName with the given
	 * activityId and, on success, fills every part of the form from it. Field names are joined
	 * with "@@@" into one parameter.
	 */
	private void loadEventDetail() {
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", entityName);
		params.put("fieldNames", "contactId@@@accountId@@@content@@@createdBy@@@principalId@@@trackProgress@@@reminderMinutes@@@finished@@@location@@@voiceFileUrl@@@tags@@@photoFileUrl@@@attachmentFileUrl@@@endTime@@@beginTime@@@locationData@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@isPrivate@@@relatedActivityId@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@systemTypeCode");
		// The id is put inside a single-quoted literal, so escapeCriteriaValue doubles any quote
		// in it; for example a'b is sent as 'a''b'.
		params.put("criteria", String.format(" (activityId='%s') order by createdOn desc ", escapeCriteriaValue(activityId)));
			
		HttpUtils.request("mobileApp/queryListView",
						params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(String response) {
								// A server error response only shows a toast, leaving the form as
								// readIntentExtras set it and savedEntityValues null.
								if (JsonUtil.isErrorResponse(response)) {
									Toast.makeText(EventEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
								} else {
									// Writes the raw response through LogUtils.logError.
									LogUtils.logError("response", response);
									
									eventResponse = JsonUtil.parseDataCollection(response);
									
									// Every read below takes row 0, so the query must return the
									// record; an empty data list throws here.
									savedEntityValues = eventResponse.getData().get(0);
									
									// Fills the generic fields under activityLay from the parsed
									// result before the specific fields below are handled.
									ActivityFieldBinder.bindFields(eventResponse, "event_phone_", activityLay);
									
									String voiceLinkup = eventResponse.getData().get(0).get("voiceFileUrl");
									
									String photoLinkup = eventResponse.getData().get(0).get("photoFileUrl");
									
									String attachLinkup = eventResponse.getData().get(0).get("attachmentFileUrl");
									
									String reminderValue = eventResponse.getData().get(0).get("reminderMinutes");
									
									// In this row the plain key holds display text and the
									// "-value" key the id or raw value: principalId is the name
									// shown in principalText, principalId-value the id kept in
									// principalId.
									String principalIdValue = eventResponse.getData().get(0).get("principalId");
									
									String actualPrincipal = eventResponse.getData().get(0).get("principalId-value");
									
									String locationValue = eventResponse.getData().get(0).get("location");
									
									String locationValueData = eventResponse.getData().get(0).get("locationData");
									
									String relateRecordId = eventResponse.getData().get(0).get("relatedActivityId");
									
									String relateRecordContentValue = eventResponse.getData().get(0).get("relatedActivityId.content");
									
									String relateRecordCreatedByValue = eventResponse.getData().get(0).get("relatedActivityId.createdBy");
									
									String relateRecordCreatedOnValue = eventResponse.getData().get(0).get("relatedActivityId.createdOn");
									
									String relateRecordCreatedAvatarValue = eventResponse.getData().get(0).get("relatedActivityId.myAvatar");
									
									String tagsValue = eventResponse.getData().get(0).get("tags");
									
									String progressLabel = eventResponse.getData().get(0).get("trackProgress");
									
									String progressInventory = eventResponse.getData().get(0).get("trackProgress-value"); 
									
									String relateRecordPartId = eventResponse.getData().get(0).get("relateId-value");
									
									String relateRecordPartContent = eventResponse.getData().get(0).get("relateRecordContent");
									
									content = eventResponse.getData().get(0).get("content");
								
									endTime = eventResponse.getData().get(0).get("endTime");
									
									beginTime = eventResponse.getData().get(0).get("beginTime");
									
									finished = eventResponse.getData().get(0).get("finished");
									
									// Same key pairing: accountId and contactId give the names
									// shown in customContent, and the "-value" keys give the ids
									// stored in the fields of those names.
									accountName = eventResponse.getData().get(0).get("accountId");
									
									contactName = eventResponse.getData().get(0).get("contactId");
									
									contactId = eventResponse.getData().get(0).get("contactId-value");
									
									accountId = eventResponse.getData().get(0).get("accountId-value");
									
									String attachLinkupSize = eventResponse.getData().get(0).get("attachmentFileSizes");
									
									String voiceLinkupSize = eventResponse.getData().get(0).get("voiceDurations");
									
									String isPrivateValue = eventResponse.getData().get(0).get("isPrivate");
									
									// Replaces the type read from the intent with the stored one;
									// a missing or non-numeric systemTypeCode throws
									// NumberFormatException.
									systemType = Integer.parseInt(eventResponse.getData().get(0).get("systemTypeCode"));
									
									String systemTypeLabel = eventResponse.getData().get(0).get("systemTypeCode-label");
									
									// The title suffix comes from the server's type label,
									// replacing the suffix readIntentExtras chose.
									typeTitle.setText(getString(R.string.event_activity_edit_event) + systemTypeLabel);
									
									String sharingAtName = eventResponse.getData().get(0).get("sharingAt");
									
									String sharingAtId = eventResponse.getData().get(0).get("sharingAtId");
									
									// sharingAtId is parsed as a map of id to name; keys starting
									// with "027-" go to userIds and displayNames, keys starting
									// with "030-" to bizUnitIds and bizUnitNames, and keys with
									// neither prefix are dropped. submitEvent sends userIds and
									// bizUnitIds back.
									Map<String, String> sharedTo = null;
									
									sharedTo = JsonUtil.parseToMap(sharingAtId);
									
									if (sharedTo != null) {
										for (String key : sharedTo.keySet()) {
											if (key.startsWith("027-")) {
												userIds.add(key);
												displayNames.add(sharedTo.get(key));
											}
											if (key.startsWith("030-")) {
												bizUnitIds.add(key);
												bizUnitNames.add(sharedTo.get(key));
											}
										}
									}
									
									// The related activity card is filled only when
									// relatedActivityId is non-empty; otherwise it keeps its
									// layout visibility.
									if(relateRecordId != null && !relateRecordId.equals("")){
										
										relateRecordLay.setVisibility(View.VISIBLE);
										
										contentText.setText(relateRecordContentValue);
										
										createdByText.setText(relateRecordCreatedByValue);
										
										setTimeText(relateRecordCreatedOnValue, createdOnText);
										
										// Loads the creator's avatar into headImage only when a
										// URL is present.
										loadAvatar(relateRecordCreatedAvatarValue, headImage);
									}
									
									// Photo URLs are split on FileDownloader.URL_SEPARATOR_REGEX;
									// photoPaths.contains skips a URL already listed, so a
									// repeated URL shows once. photoBuffer gets the separator
									// after every URL, the last one included, and submitEvent
									// sends it as photoFileUrl.
									if (photoLinkup != null && !"".equals(photoLinkup)) {
										photoLay.setVisibility(View.VISIBLE);
										for (String item : photoLinkup.split(FileDownloader.URL_SEPARATOR_REGEX)) {
											if (!photoPaths.contains(item)) {
												photoBuffer.append(item + FileDownloader.URL_SEPARATOR);
												photoPaths.add(item);
												addPhotoView(photoContainer, item, "fileUri");
											}
										}
									}
									
									// Attachments are shown only when both URLs and sizes exist;
									// the i-th URL is paired with the i-th size, so the size list
									// must be at least as long as the URL list. Unlike photos,
									// repeated URLs are not skipped.
									if (attachLinkup != null && !"".equals(attachLinkup) && attachLinkupSize != null 
											&& !"".equals(attachLinkupSize)) {
										attachLay.setVisibility(View.VISIBLE);
										String[] attachLinkupArray = attachLinkup.split(FileDownloader.URL_SEPARATOR_REGEX);
										String[] attachLinkupSizeArray = attachLinkupSize.split(FileDownloader.URL_SEPARATOR_REGEX);
										for (int i = 0; i < attachLinkupArray.length; i++) {
											attachBuffer.append(attachLinkupArray[i] + FileDownloader.URL_SEPARATOR);
											addAttachView(attachContainer, attachLinkupArray[i], attachLinkupSizeArray[i], "attachPathUrl");
										}
									}
									
									// Voice clips pair the i-th URL with the i-th duration from
									// voiceDurations, under the same length rule as attachments.
									if (voiceLinkup != null && !"".equals(voiceLinkup) && voiceLinkupSize != null
											&& !"".equals(voiceLinkupSize)) {
										voiceLay.setVisibility(View.VISIBLE);
										String[] voiceLinkupArray = voiceLinkup.split(FileDownloader.URL_SEPARATOR_REGEX);
										String[] voiceLinkupSizeArray = voiceLinkupSize.split(FileDownloader.URL_SEPARATOR_REGEX);
										for (int i = 0; i < voiceLinkupArray.length; i++) {
											voiceBuffer.append(voiceLinkupArray[i] + FileDownloader.URL_SEPARATOR);
											addVoiceView(voiceContainer, voiceLinkupArray[i], voiceLinkupSizeArray[i], "voicePathUrl");
										}
									}
									
									// A non-empty tags value is stored in the shared tags field,
									// which submitEvent sends and confirmExit compares.
									if (!"".equals(tagsValue) && tagsValue != null) {
										tags = tagsValue;
										tagContent.setText(tagsValue);
										tagsLay.setVisibility(View.VISIBLE);
										tagSplit.setVisibility(View.VISIBLE);
									} else {
										tagsLay.setVisibility(View.GONE);
										tagSplit.setVisibility(View.GONE);
									}
									
									if (!"".equals(progressLabel) && progressLabel != null) {
										// A label without a numeric trackProgress-value throws
										// NumberFormatException; a parsed value replaces any
										// default set by loadScheduleOptions.
										progressValue = Integer.parseInt(progressInventory);
										scheduleText.setText(progressLabel);
										scheduleLay.setVisibility(View.VISIBLE);
										scheduleSplit.setVisibility(View.VISIBLE);
									} else {
										scheduleLay.setVisibility(View.GONE);
										scheduleSplit.setVisibility(View.GONE);
									}
									
									if (!"".equals(relateRecordPartId) && relateRecordPartId != null) {
										relateRecordText = relateRecordPartContent;
										// The local relateRecordId declared above hides the field,
										// so the field is reached through EventEditActivity.this.
										EventEditActivity.this.relateRecordId = relateRecordPartId;
										// The stored text is "label:::content"; the card shows it
										// as "label - content".
										relateRecordContent.setText(relateRecordPartContent.replace(":::", " - "));
										relateCloseIcon.setVisibility(View.VISIBLE);
										relateNoValueIcon.setVisibility(View.GONE);
									} else {
										relateCloseIcon.setVisibility(View.GONE);
										relateNoValueIcon.setVisibility(View.VISIBLE);
									}
									// No reminder is shown for an empty value or "-1". Otherwise
									// minutes pick the unit by integer division: 30 shows 30
									// minutes, 120 shows 120 / 60 = 2 hours, 90 shows 1 hour, 360
									// stays in hours as 6, and 2880 shows 2880 / 24 / 60 = 2 days.
									// A negative value other than -1 matches no branch and leaves
									// the text unchanged.
									if (!"".equals(reminderValue) && reminderValue != null
											&& !"-1".equals(reminderValue)) {
										timeButton.setVisibility(View.VISIBLE);
										int reminderInt = Integer.parseInt(reminderValue);
										if (reminderInt < 60 && reminderInt > 0) {
											timeButton.setText(getString(R.string.event_activity_time_before) + reminderInt
													+ getString(R.string.event_activity_time_mini_warn));
										} else if (reminderInt >= 60 && reminderInt <= 360) {
											timeButton.setText(getString(R.string.event_activity_time_before)
													+ reminderInt / 60
													+ getString(R.string.event_activity_time_hour_warn));
										} else if (reminderInt > 360) {
											timeButton.setText(getString(R.string.event_activity_time_before)
													+ reminderInt
													/ 24
													/ 60
													+ getString(R.string.event_activity_time_day_warn));
										} else if (reminderInt == 0) {
											timeButton.setText(getString(R.string.event_activity_on_time_warn));
										}
									} else {
										// With no reminder the button stays visible with empty
										// text.
										timeButton.setText("");
										timeButton.setVisibility(View.VISIBLE);
									}
									
									// Same minute-to-unit rules as timeButton, written to
									// timeText; with no reminder timeText gets the no-reminder
									// label and is hidden.
									if (!"".equals(reminderValue) && reminderValue != null
											&& !"-1".equals(reminderValue)) {
										timeText.setVisibility(View.VISIBLE);
										int reminderInt = Integer.parseInt(reminderValue);
										if (reminderInt < 60 && reminderInt > 0) {
											timeText.setText(getString(R.string.event_activity_time_before) + reminderInt
													+ getString(R.string.event_activity_time_mini_warn));
										} else if (reminderInt >= 60 && reminderInt <= 360) {
											timeText.setText(getString(R.string.event_activity_time_before)
													+ reminderInt / 60
													+ getString(R.string.event_activity_time_hour_warn));
										} else if (reminderInt > 360) {
											timeText.setText(getString(R.string.event_activity_time_before)
													+ reminderInt
													/ 24
													/ 60
													+ getString(R.string.event_activity_time_day_warn));
										} else if (reminderInt == 0) {
											timeText.setText(getString(R.string.event_activity_on_time_warn));
										}
									} else {
										timeText.setText(getString(R.string.event_activity_not_warn));
										timeText.setVisibility(View.GONE);
									}
									
									// 根据完成状态选择显示的时间
									if (EventEditActivity.this.finishedFlag.equals("1")) {
										if (!"".equals(EventEditActivity.this.fromPage) && fromPage != null && "EventListView".equals(fromPage)) {
											selectedTime = nowTime;
										} else if (endTime != null && !endTime.equals("")){
											selectedTime = endTime;
										}
									} else if (finishedFlag.equals("0")) {
										if (!"".equals(fromPage) && fromPage != null && "EventListView".equals(fromPage)) {
											selectedTime = nowTime;
										} else if (beginTime != null && !beginTime.equals("")) {
											selectedTime = beginTime;
										}
									}
									
									// Content is passed through EmojiManager so emoji codes
									// display as images in the editor.
									if (!"".equals(content) && content != null) {
										SpannableString ss = EmojiManager.getInstance().toSpannable(EventEditActivity.this, content);
										contentEdit.setText(ss);
									}
									
									// Type 6 shows nowTime on an unclickable timeButton and hides
									// status, customer, completion time, related record and
									// progress rows; every other type gets the state-driven layout
									// of applyFinishedState.
									if (systemType == 6) {
										setTimeText(nowTime, timeButton);
										timeButton.setClickable(false);
										statusText.setVisibility(View.GONE);
										statusIcon.setVisibility(View.GONE);
										peopleLay.setVisibility(View.GONE);
										accomplishTimeLay.setVisibility(View.GONE);
										relateRecordRl.setVisibility(View.GONE);
										scheduleLay.setVisibility(View.GONE);
										scheduleSplit.setVisibility(View.GONE);
									} else {
										 applyFinishedState();
									}
									
									// Either id alone is enough to switch the customer row to its
									// clear icon.
									if (accountId != null && !"".equals(accountId) || contactId != null && !"".equals(contactId)) {
										customCloseIcon.setVisibility(View.VISIBLE);
										customNoValueIcon.setVisibility(View.GONE);
									}
									
									// Both names give "account - contact"; only the account-only
									// branch also forces peopleLay visible. With neither name the
									// placeholder text is shown.
									if (!"".equals(accountName) && !"".equals(contactName) && accountName != null && contactName != null) {
										customContent.setText(accountName + " - " + contactName);
									} else if (accountName != null && !accountName.equals("")) {
										peopleLay.setVisibility(View.VISIBLE);
										customContent.setText(accountName);
									} else if (contactName != null && !contactName.equals("")){
										customContent.setText(contactName);
									} else if (accountName == null && contactName == null || "".equals(accountName) && "".equals(contactName)) {
										customContent.setText(EventEditActivity.this.getResources().getString(R.string.related_account_contact));
									}
									
									// The principal row is shown only when the loaded row has a
									// principal name.
									if (principalIdValue != null && !"".equals(principalIdValue)) {
										principalId = actualPrincipal;
										principalLay.setVisibility(View.VISIBLE);
										principalText.setText(principalIdValue);
									}
									
									// Stores the loaded place name in the static location field
									// that submitEvent and confirmExit read.
									if (!"".equals(locationValue) && locationValue != null) {
										location = locationValue;
										positionLayout.setVisibility(View.VISIBLE);
										positionText.setText(locationValue);
										positionCloseIcon.setVisibility(View.VISIBLE);
									}
									
									if (!"".equals(locationValueData) && locationValueData != null) {
										locationData = locationValueData;
									}
									
									// Opened from the home page, finishedToggle is forced false so
									// toggleFinished flips the event to finished, with nowTime as
									// its time.
									if (isHomePage) {
										finishedToggle = false;
										toggleFinished();
									}
								}
							}
					
				});
	}
	
	/**
	 * Doubles single quotes so the value stays inside a '...' criteria literal, for example O'Neil
	 * becomes O''Neil; null is returned as null, which String.format then writes as "null".
	 */
	private static String escapeCriteriaValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Tags the view with the URL's cache key before loading and uses the default avatar as both
	 * placeholder and error image; a null or empty URL leaves the view unchanged.
	 */
	private void loadAvatar(String myAvatar, ImageView currentImage) {
		if (myAvatar != null && !"".equals(myAvatar)) {
			currentImage.setTag(FileDownloader.cacheKey(myAvatar));
			ImageLoader.loadImage(EventEditActivity.this, currentImage,
					myAvatar, Integer.valueOf(R.drawable.default_avatar), Integer.valueOf(R.drawable.default_avatar)
			);
		}
	}
	
	/**
	 * Sets status icon, label, reminder views and timeButton from the stored finished value, and
	 * sets finishedToggle so toggleFinished starts from the right state. Nothing changes when
	 * finished is null or empty.
	 */
	private void applyFinishedState() {
		if (!"".equals(finished) && finished != null){
			// Opened from "EventListView", the event is shown as finished at nowTime whatever the
			// stored value; the reminder is cleared.
			if (!"".equals(fromPage) && fromPage != null && "EventListView".equals(fromPage)) {
				finishedToggle = true;
				timeIcon.setVisibility(View.GONE);
				timeText.setVisibility(View.GONE);
				reminderMinutes = null;
				timeText.setText(getString(R.string.event_activity_not_warn));
				statusIcon.setText("\ue834");
				setTimeText(nowTime, timeButton);
				statusText.setText(getString(R.string.event_activity_status_finish));
			} else {
				// Stored "0" shows the unfinished state with beginTime and the reminder views;
				// stored "1" shows the finished state with endTime and clears the reminder. Any
				// other value changes nothing.
				if (finished.equals("0")) {
					timeIcon.setVisibility(View.VISIBLE);
					timeText.setVisibility(View.VISIBLE);
					statusIcon.setText("\ue835");
					statusText.setText(getString(R.string.event_activity_status_unFinish));
					setTimeText(beginTime, timeButton);
				} else if (finished.equals("1")) {
					finishedToggle = true;
					timeIcon.setVisibility(View.GONE);
					timeText.setVisibility(View.GONE);
					reminderMinutes = null;
					timeText.setText(getString(R.string.event_activity_not_warn));
					statusIcon.setText("\ue834");
					setTimeText(endTime, timeButton);
					statusText.setText(getString(R.string.event_activity_status_finish));
				}
			}
		}
	}

	/**
	 * Does nothing for a null or empty time.
	 */
	private void setTimeText(String myTime, TextView timeButton) {
		if (myTime != null && !myTime.equals("")) {
			// Passes the single character at index 10 of the time string as the third argument; a
			// string shorter than 11 characters throws StringIndexOutOfBoundsException.
			DateUtil.setDateTimeText(timeButton, myTime, myTime.substring(10, 11));
		}
	}
	
	/**
	 * Reads what the launching screen passed and sets the type-dependent title, entity name and
	 * row visibility before the record arrives.
	 */
	private void readIntentExtras() {
		shareType = "NewEventShare";
		// nowTime is captured once here; toggleFinished, setReminder and the "EventListView" cases
		// use this stored value, while the time picker reads the clock afresh.
		nowTime = DateUtil.getCurrentDateTime();
		// 接收被选中通讯录联系人信息
		Intent intent = getIntent();
		// 客户ID
		accountId = intent.getStringExtra("accountId");
		accountName = intent.getStringExtra("accountName");
		contactId = intent.getStringExtra("contactId");
		contactName = intent.getStringExtra("contactName");
		phoneNumber = intent.getStringExtra("phoneNumber");
		activityId = intent.getStringExtra("activityId");
		finishedFlag = intent.getStringExtra("finished");
		fromPage = intent.getStringExtra("fromPage");
		// The extra key is "isHomePager"; a missing key means false.
		isHomePage = intent.getBooleanExtra("isHomePager", false);
		// Defaults to 0 when absent; loadEventDetail later replaces it with the stored
		// systemTypeCode.
		systemType = intent.getIntExtra("systemTypeCode", 0);
		
		// Type 2 shows the position row, type 4 shows the principal row and queries "Task", type 6
		// queries "Feed"; codes without a case keep the layout's title until the record loads.
		switch (systemType) {
		case 1:
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.phone));
			break;

		case 2:
			positionLayout.setVisibility(View.VISIBLE);
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.visit));
			break;

		case 4:
			principalLay.setVisibility(View.VISIBLE);
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.task));
			entityName = "Task";
			scheduleLay.setVisibility(View.GONE);
			scheduleSplit.setVisibility(View.GONE);
			break;

		case 5:
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.memo));
			break;
			
		case 6:
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.fresh_news));
			entityName = "Feed";
			scheduleLay.setVisibility(View.GONE);
			scheduleSplit.setVisibility(View.GONE);
			break;

		case 7:
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.other));
			break;
			
		case 8:
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.online));
			break;
			
		case 9:
			typeTitle.setText(getString(R.string.event_activity_edit_event) + getString(R.string.email));
			break;

		default:
			break;
		}
		
		// Types 4 and 6 have no quick words and no follow-up progress.
		if (systemType == 4 || systemType == 6) {
			quickWordButton.setVisibility(View.GONE);
			scheduleLay.setVisibility(View.GONE);
			scheduleSplit.setVisibility(View.GONE);
		} else {
			quickWordButton.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * This activity is the click listener for these views, and onClick dispatches by view id.
	 */
	private void bindClickListeners() {
		backButton.setOnClickListener(this);
		statusIcon.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		positionLayout.setOnClickListener(this);
		peopleLay.setOnClickListener(this);
		mainEditLay.setOnClickListener(this);
		tagsCloseIcon.setOnClickListener(this);
		relateCloseIcon.setOnClickListener(this);
		customCloseIcon.setOnClickListener(this);
		positionCloseIcon.setOnClickListener(this);
		statusText.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		principalLay.setOnClickListener(this);
		relateRecordRl.setOnClickListener(this);
		quickWordButton.setOnClickListener(this);
		principalCloseIcon.setOnClickListener(this);
		timeIcon.setOnClickListener(this);
		scheduleLay.setOnClickListener(this);
		// Save bypasses onClick; DebouncedClickListener drops rapid repeat taps and saveEvent's
		// canUpload flag blocks a second submit while one is in flight.
		saveButton.setOnClickListener(new DebouncedClickListener() {
			
			@Override
			protected void onDebouncedClick(View arg0) {
				saveEvent();
			}
		});
	}

	/**
	 * 保存
	 */
	private void saveEvent() {
		// canUpload is false only between a submit and its response; both response callbacks set
		// it back to true.
		if (canUpload) {
			// 获取编辑输入的内容
			String text = contentEdit.getText().toString().trim();
			
			// Read as display text so it can be matched against the "责任人" placeholder that
			// clearing the principal writes.
			String principalNameText = principalText.getText().toString().trim();
			// 根据完成状态把所选时间作为开始时间或结束时间
			if (finishedFlag.equals("0")) {
				// Only the time matching the state is replaced; the other of beginTimeValue and
				// endTimeValue keeps its earlier value.
				beginTimeValue = selectedTime;
			} else if (finishedFlag.equals("1")) {
				endTimeValue = selectedTime;
			}
			
			// Type 6 uses the selected time as both begin and end.
			if (systemType == 6) {
				endTimeValue = selectedTime;
				beginTimeValue = selectedTime;
			}
			
			// Checks run in order: empty content, content for which StringUtils.containsValidChar
			// is true, then a task without a principal; only input passing all three is sent.
			if ("".equals(text) || text == null) {
				// 内容不允许为空
				ToastUtils.showRes(this, R.string.event_activity_content_not_null);
			} else if (StringUtils.containsValidChar(text)){
				ToastUtils.showText(this, "暂不支持第三方emoji表情，请使用系统自带表情");
			} else if (systemType == 4 && ("责任人".equals(principalNameText) || principalNameText == null)){
				ToastUtils.showRes(this, R.string.event_activity_principal_not_null);
			} else {
				// The loading dialog is dismissed by either response callback of submitEvent.
				DialogUtils.showLoadingDialog(this).show();
				canUpload = false;
				// Arguments are positional: accountId goes into the parameter named type and
				// contactId into name, which submitEvent writes as accountId and contactId;
				// location and locationData are the static fields.
				submitEvent(
						nowTime,
						phoneNumber,
						text,
						accountId,
						contactId,
						finishedToggle,
						shareTarget,
						location,
						null,
						locationData
				);
			}
		} else {
			ToastUtils.showRes(this, R.string.please_just_wait);
		}
	}
	
	/**
	 * Finds every view, wires the toolbar to the editor and this listener, creates the four share
	 * lists the record response fills, then opens the keyboard.
	 */
	private void bindViews() {
		relateRecordLay = (RelativeLayout) findViewById(R.id.event_relative_record_lay);
		photoLay = (LinearLayout) findViewById(R.id.event_activity_photo_lay);
		attachLay = (LinearLayout) findViewById(R.id.event_activity_attach_lay);
		voiceLay = (LinearLayout) findViewById(R.id.event_activity_voice_lay);
		photoContainer = (LinearLayout) findViewById(R.id.event_activity_photo_container_layout);
		attachContainer = (LinearLayout) findViewById(R.id.event_activity_attach_container_layout);
		voiceContainer = (LinearLayout) findViewById(R.id.event_activity_voice_container_layout);
		positionLayout = (RelativeLayout) findViewById(R.id.event_activity_position_lay);
		principalLay = (RelativeLayout) findViewById(R.id.event_activity_principal_lay);
		positionCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_position_close);
		customCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_close);
		customNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_no_value);
		tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_tags_close);
		relateCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close);
		relateNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close_no_value);
		mainEditLay = (RelativeLayout) findViewById(R.id.event_main_edit);
		progressBar = (ProgressBar) findViewById(R.id.event_progressbar);
		headImage = (ImageView) findViewById(R.id.event_relative_record_head_img);
		tagContent = (TextView) findViewById(R.id.event_activity_tag_content);
		tagsLay = (LinearLayout) findViewById(R.id.event_activity_tags_lay);
		relateRecordContent = (TextView) findViewById(R.id.event_activity_relate_record_content);
		relateRecordRl = (RelativeLayout) findViewById(R.id.event_activity_relate_record_rl);
		createdOnText = (TextView) findViewById(R.id.event_relative_record_tvCreatedOn);
		principalText = (TextView) findViewById(R.id.event_activity_principal_content);
		positionText = (TextView) findViewById(R.id.event_activity_select_position);
		customContent = (TextView) findViewById(R.id.event_activity_custom_content);
		timeButton = (Button) findViewById(R.id.event_activity_current_time);
		createdByText = (TextView) findViewById(R.id.event_relative_record_tvCreatedBy);
		contentText = (TextView) findViewById(R.id.event_relative_record_tvContent);
		statusText = (TextView) findViewById(R.id.event_activity_status);
		peopleLay = (RelativeLayout) findViewById(R.id.event_activity_people_content_parent_lay);
		activityLay = (RelativeLayout) findViewById(R.id.event_activity_lay);
		backButton = (ImageView) findViewById(R.id.event_activity_back_btn);
		saveButton = (Button) findViewById(R.id.event_activity_save_btn);
		typeTitle = (TextView) findViewById(R.id.event_activity_type_title_tv);
		contentEdit = (EditText) findViewById(R.id.event_activity_content_et);
		statusIcon = (GoogleIconTextView) findViewById(R.id.event_activity_status_img);
		informIcon = (GoogleIconTextView) findViewById(R.id.event_list_infrom_custom_img);
		signInIcon = (GoogleIconTextView) findViewById(R.id.event_activity_sign_in_img);
		tagSplit = findViewById(R.id.event_activty_tag_split);
		quickWordButton = (TextView) findViewById(R.id.event_activity_quick_word_btn);
		principalCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close);
		principalNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close_no_value);
		timeIcon = (GoogleIconTextView) findViewById(R.id.event_activity_time_img);
		timeText = (TextView) findViewById(R.id.event_activity_time_content);
		accomplishTimeLay = (RelativeLayout) findViewById(R.id.event_activity_accomplish_time_rl);
		scheduleLay = (LinearLayout) findViewById(R.id.event_activity_event_schedule_lay);
		scheduleSplit = findViewById(R.id.event_activty_event_schedule_split);
		scheduleText = (TextView) findViewById(R.id.event_activity_event_schedule_content);
		toolbar = (WorkToolbar) findViewById(R.id.event_activity_bottom_tool_bar);
		toolbar.setInputEditText(contentEdit);
		toolbar.setOnWorkToolBarListeners(this);
		userIds = new ArrayList<String>();
		displayNames = new ArrayList<String>();
		bizUnitIds = new ArrayList<String>();
		bizUnitNames = new ArrayList<String>();
		// The editor gets focus and the keyboard as soon as the views exist.
		this.showKeyboard();
	}

	/**
	 * Focus must be requested before showSoftInput, which opens the keyboard for the focused
	 * editor.
	 */
	public void showKeyboard() {
		contentEdit.setFocusableInTouchMode(true);
		contentEdit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) contentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(contentEdit, 0);
	}

	/**
	 * super.onClick runs first for every click; the view id then picks the action here.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.event_activity_back_btn:
			confirmExit();
			break;
		case R.id.event_main_edit:
			this.showKeyboard();
			break;
		case R.id.event_activity_quick_word_btn:
			this.showQuickWords(v);
			break;
		// Shows the position row with its close icon and starts a fresh location request.
		case R.id.event_activity_position_lay:
			positionLayout.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
			startLocation();
			break;
		// Clears both static location fields and sets showLocation so a later voice attachment
		// starts locating again.
		case R.id.event_activity_position_close:
    		positionCloseIcon.setVisibility(View.GONE);
    		positionText.setText(R.string.insert_position);
    		locationData = null;
    		location = null;
    		// onAttachVoice starts location only while this is true.
    		showLocation = true;
			break;
		case R.id.event_activity_event_schedule_lay:
			showScheduleMenu(v);
			break;
		// Tags become null, so submitEvent sends no tags.
		case R.id.event_activity_tags_close:
    		tagSplit.setVisibility(View.GONE);
    		tagsLay.setVisibility(View.GONE);
    		tagContent.setText("");
    		tags = null;
    		break;
		// The icon and the label both call toggleFinished.
		case R.id.event_activity_status_img:
			this.toggleFinished();
			break;
		case R.id.event_activity_status:
			this.toggleFinished();
			break;
		case R.id.event_activity_current_time:
				// The picker answer is checked against the current clock, read again on every
				// pick, not against nowTime.
				DateTimePickerHelper.showDatePicker(this, true, new DateTimePickerHelper.StringCallback() {
					
					@Override
					public void onResult(String text) {
						Date now = DateUtil.parseDate(DateUtil.getCurrentDateTime());
						Date chosen = DateUtil.parseDateTime(text);
						if (finishedFlag.equals("1")) {
							// A finished event must have a time before now, and an unfinished one
							// a time after now. selectedTime changes only when the choice is
							// accepted.
							if (chosen.getTime() < now.getTime()) {
								applyTimeSelection(text);
							} else {
								ToastUtils.showRes(EventEditActivity.this, R.string.event_activity_unfinishTime_warn);
							}
						} else {
							if (chosen.getTime() > now.getTime()) {
								applyTimeSelection(text);
							} else {
								ToastUtils.showRes(EventEditActivity.this, R.string.event_activity_finishTime_warn);
							}
						}
					}
						
				});
			break;

		// Hides the keyboard with flag 2, InputMethodManager.HIDE_NOT_ALWAYS, before the reminder
		// menu opens.
		case R.id.event_activity_time_img:
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					2
			);
			showReminderOptions(v);
			break;
		// Opens the contact or account picker on its second page with request code 1001; a result
		// of RESULT_OK or 200 goes to applyContactResult.
		case R.id.event_activity_people_content_parent_lay:
			Intent addressIntent = new Intent(EventEditActivity.this,
					SelectContactOrAccountActivity.class);
			addressIntent.putExtra("pagerIndex", 1);
			addressIntent.putExtra("selectfromActivity", "TestActivity");
			startActivityForResult(addressIntent, 1001);
	        ActivityTransitionUtils.applyEnterAnimation(this);
			break;
		// Clears both ids and puts back the placeholder, so the save sends no account and no
		// contact.
		case R.id.event_activity_custom_relative_close:
			customContent
            .setText(R.string.related_account_contact);
	    	customCloseIcon.setVisibility(View.GONE);
	    	customNoValueIcon.setVisibility(View.VISIBLE);
	    	accountId = null;
	    	contactId = null;
			break;
		case R.id.event_activity_relate_record_rl:
			openRelateRecordPicker();
			break;
		// Clears the related record text and id and shows the placeholder.
		case R.id.event_activity_relate_record_close:
	    	relateCloseIcon.setVisibility(View.GONE);
	    	relateNoValueIcon.setVisibility(View.VISIBLE);
	    	relateRecordText = null;
	    	relateRecordId = null;
	    	relateRecordContent.setText(getResources().getString(R.string.main_activity_relate_record));
			break;
		// Opens the address book in single selection mode with request code 1015; onActivityResult
		// stores the choice as principal.
		case R.id.event_activity_principal_lay:
				openAddressBook("SingleSelection", 1015);
			break;
		// Writes back the placeholder "责任人" that saveEvent treats as no principal for tasks.
		case R.id.event_activity_principal_close:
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
	 * Offers the progress labels with the current label marked; the chosen position indexes both
	 * scheduleLabels and scheduleEntries.
	 */
	private void showScheduleMenu(View v) {
		if (scheduleLabels == null || scheduleLabels.length == 0) {
			ToastUtils.showRes(this, R.string.dit_not_get_evetn_schedule);
		} else {
			String label = scheduleText.getText().toString();
			ArrayList<String> labelList = new ArrayList<String>(Arrays.asList(scheduleLabels));
			PopupMenuHelper.showWithSelection(
					v.getContext(),
					v,
					labelList,
					getString(R.string.select_schedule),
					label,
					new OperItemClickListener() {

						@Override
						public void onOperItemClick(AdapterView<?> parnet, View view, int position, long id) {
							scheduleText.setText(scheduleLabels[position]);
							progressValue = scheduleEntries.get(position).getValue();
						}
						
					}
				);
		}
	}

	/**
	 * Opens the tag selector with request code 2004, passing the entity name for the type and the
	 * current tag text.
	 */
	@Override
	protected void onAttachImage() {
		super.onAttachImage();
		Intent tagIntent = new Intent(this, SelectTagActivity.class);
		if (systemType == 4) {
			tagIntent.putExtra("entityName", "Task");
		} else if (systemType == 6) {
			tagIntent.putExtra("entityName", "Feed");
		} else {
			tagIntent.putExtra("entityName", "Activity");
		}
		tagIntent.putExtra("tags", tagContent.getText().toString());
		this.startActivityForResult(tagIntent, 2004);
		ActivityTransitionUtils.applyEnterAnimation(this);
	}

	/**
	 * Type 6 does nothing. Other types first fetch the related-record list for "Task" or
	 * "Activity"; an empty list shows a toast, otherwise the raw JSON is handed to
	 * RelateRecordSearchActivity with request code 4001, whose 4002 result is read in
	 * onActivityResult.
	 */
	private void openRelateRecordPicker() {
		if (systemType != 6) {
			RequestParams params = new RequestParams();
			params.put("entityName", systemType == 4 ? "Task" : "Activity");
			
			HttpUtils.request("mobileApp/getRelateRecordList",
					params,
					new JsonResponseHandler() {
	
						@Override
						public void onSuccess(String response) {
							if (JsonUtil.isErrorResponse(response)) {
								Toast.makeText(EventEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT)
										.show();
							} else {
								List<RelateRecordEntity> list = JsonUtil
										.fromJson(
												response,
												new TypeToken<List<RelateRecordEntity>>() {
												});
								if (list.size() < 1) {
									Toast.makeText(
											EventEditActivity.this,
											getString(R.string.request_relate_record_null),
											Toast.LENGTH_SHORT).show();
								} else {
									Intent toRelateRecordListIntent = new Intent(
											EventEditActivity.this,
											RelateRecordSearchActivity.class);
									toRelateRecordListIntent.putExtra("relateRecordList", response);
									startActivityForResult(toRelateRecordListIntent, 4001);
									ActivityTransitionUtils.applyEnterAnimation(EventEditActivity.this);
								}
							}
						}
					});
		}
	}

	/**
	 * Loads up to 100 quick words for the current entity that are shared to all or created by the
	 * current user, newest first, and shows them in a popup that inserts the chosen one.
	 */
	private void showQuickWords(final View anchorView) {
		String entityName;
		if (systemType == 4) {
			entityName =  "Task";
		} else if (systemType == 6) {
			entityName = "Feed";
		} else {
			entityName =  "Activity";
		}
		// The entity name is one of three literals and is joined in directly; only the user id is
		// escaped.
		String criteria = String.format(" entityName = '" + entityName + "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ",escapeCriteriaValue(WiseApplication.getCurrentUserId()));
		
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		params.put("criteria", criteria);
		
		HttpUtils.request("mobileApp/queryListView",
				params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(EventEditActivity.this,
									getString(R.string.request_data_wrong),
									Toast.LENGTH_SHORT).show();
						} else {
							LogUtils.logError("response", response);
							
							DynamicListViewJsonEntity resJe = JsonUtil.parseDataCollection(response);
							
							List<Map<String, String>> data = resJe.getData();
							
							// Both lists are rebuilt on each load, and the settings entry is
							// always added last, so an empty result still offers the quick word
							// manager.
							quickWords = new ArrayList<String>();
							
							final List<String> wordList = new ArrayList<String>();
							
							if (data.size() > 0) {
								for (Map<String, String> item : data) {
									// Menu labels are cut to 16 characters, while wordList keeps
									// the full text at the same position. A choice inserts that
									// full entry in front of the existing content.
									if (item.get("content").length() > 16) {
										quickWords.add(item.get("content").substring(0, 16));
									} else {
										quickWords.add(item.get("content"));
									}
									wordList.add(item.get("content"));
								}
								
								quickWords.add(getString(R.string.event_activity_quick_word_setting));
								wordList.add(getString(R.string.event_activity_quick_word_setting));
							} else {
								quickWords.add(getString(R.string.event_activity_quick_word_setting));
								wordList.add(getString(R.string.event_activity_quick_word_setting));
							}
							
							PopupMenuHelper.show(
									anchorView.getContext(),
									anchorView,
									quickWords,
									"请选择快捷短语",
									new OperItemClickListener() {

										@Override
										public void onOperItemClick(AdapterView<?> parnet, View view, int position, long id) {
											// The chosen position indexes quickWords for the label
											// and wordList for the full text; the loop always
											// stops at the entry at that same position, so the
											// full text is used.
											String selected = quickWords.get(position);
											String currentText = contentEdit.getText().toString();
											// A label equal to the settings text opens
											// ManageQuickWordActivity for the current entity
											// instead of inserting text.
											if (!selected.equals(getString(R.string.event_activity_quick_word_setting))) {
												for (String w : wordList) {
													if (w.equals(wordList.get(position))) {
														contentEdit.setText(w + currentText);
														break;
													}
												}
											} else {
												Intent toWordManager = new Intent(
														EventEditActivity.this,
														ManageQuickWordActivity.class
												);
												if (systemType == 4) {
													toWordManager.putExtra("entityName", "Task");
												} else if (systemType == 6) {
													toWordManager.putExtra("entityName", "Feed");
												} else {
													toWordManager.putExtra("entityName", "Activity");
												}
												
												startActivity(toWordManager);
												ActivityTransitionUtils.applyEnterAnimation(EventEditActivity.this);
											}
										}
										
									}
							);
						}
					}
			
		});
	}

	/**
	 * Stores the accepted pick and redraws timeButton with the same index-10 character as
	 * setTimeText; reminderMinutes is left as it was.
	 */
	private void applyTimeSelection(String text) {
		selectedTime = text;
		String dayTime = text.substring(10, 11);
		DateUtil.setDateTimeText(timeButton, text, dayTime);
	}
	
	/**
	 * Ten fixed options; the chosen label is matched back to minutes 0, 5, 10, 30, 60, 120, 360,
	 * 1440 or 2880, and "no reminder" clears reminderMinutes.
	 */
	private void showReminderOptions(View anchorView) {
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
		String label = timeText.getText().toString();
		PopupMenuHelper.showWithSelection(
				anchorView.getContext(),
				anchorView,
				reminderOptions,
				null,
				label,
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parnet, View view, int position, long id) {
						String selected = reminderOptions.get(position);
						if (selected.equals(getString(R.string.event_activity_not_warn))) {
							reminderMinutes = null;
							timeText.setText(getString(R.string.event_activity_not_warn));
						} else if (selected.equals(getString(R.string.event_activity_not_on_time))) {
							// The event_activity_not_on_time option stands for 0 minutes before.
							setReminder(0, R.string.event_activity_not_on_time);
				        } else if (selected.equals(getString(R.string.event_activity_before_five_mini))) {
				        	setReminder(5, R.string.event_activity_before_five_mini);
				        } else if (selected.equals(getString(R.string.event_activity_before_ten_mini))) {
				        	setReminder(10, R.string.event_activity_before_ten_mini);
				        } else if (selected.equals(getString(R.string.event_activity_before_half_mini))) {
				        	setReminder(30, R.string.event_activity_before_half_mini);
				        } else if (selected.equals(getString(R.string.event_activity_before_1hour))) {
				        	setReminder(60, R.string.event_activity_before_1hour);
				        } else if (selected.equals(getString(R.string.event_activity_before_2hour))) {
				        	setReminder(120, R.string.event_activity_before_2hour);
				        } else if (selected.equals(getString(R.string.event_activity_before_6hour))) {
				        	setReminder(360, R.string.event_activity_before_6hour);
				        } else if (selected.equals(getString(R.string.event_activity_before_one_day))) {
				        	setReminder(1440, R.string.event_activity_before_one_day);
				        } else if (selected.equals(getString(R.string.event_activity_before_two_day))) {
				        	setReminder(2880, R.string.event_activity_before_two_day);
				        }
					}
		});
	}

	/**
	 * Flips between the two states and sets finishedFlag to "0" or "1" to match.
	 */
	private void toggleFinished() {
		// Back to unfinished: timeButton shows nowTime while selectedTime keeps its earlier value,
		// and the reminder views return.
		if (finishedToggle) {
			finishedToggle = false;
			finishedFlag = "0";
			setTimeText(nowTime, timeButton);
			timeIcon.setVisibility(View.VISIBLE);
			timeText.setVisibility(View.VISIBLE);
			statusIcon.setText("\ue835");
			statusText.setText(getString(R.string.event_activity_status_unFinish));
		} else {
			// To finished: selectedTime becomes nowTime and the reminder is cleared and hidden.
			finishedToggle = true;
			finishedFlag = "1";
			selectedTime = nowTime;
			setTimeText(nowTime, timeButton);
			timeIcon.setVisibility(View.GONE);
			reminderMinutes = null;
			timeText.setVisibility(View.GONE);
			timeText.setText(getString(R.string.event_activity_not_warn));
			statusIcon.setText("\ue834");
			statusText.setText(getString(R.string.event_activity_status_finish));
		}
	}

	/**
	 * Sends the whole record as JSON in entityData with the sharing lists, then handles the
	 * answer; the screen closes only on a non-error success response.
	 */
	private void submitEvent(String nowTime,
			String phoneNumber, String text, String type,
			String name, boolean finishedToggle, String reminder,
			String location, String shareTo, String locationData) {

		RequestParams params = new RequestParams();

		// The entityName parameter is "Activity" for every type.
		params.add("entityName", "Activity");
		
		// Progress is sent only for types other than 4 and 6, and only once the label differs from
		// the "跟进进度" placeholder.
		if (systemType != 4 && systemType != 6 && !"跟进进度".equals(scheduleText.getText().toString())) {
			params.put("progressValue", progressValue);
		}
		
		Map<String, String> detailMap = new HashMap<String, String>();
		
		detailMap.put("activityId", activityId);
		
		// These two keys take the parameters named type and name, which saveEvent fills with
		// accountId and contactId.
		detailMap.put("accountId", type);
		
		detailMap.put("contactId", name);
		
		detailMap.put("principalId", principalId);
		
		detailMap.put("tags", tags);

		detailMap.put("relateId", relateRecordId);

		detailMap.put("relateRecordContent", relateRecordText);

		detailMap.put("systemTypeCode", String.valueOf(systemType));

		detailMap.put("content", contentEdit.getText().toString());

		detailMap.put("finished", finishedFlag);

		// Both times pass through DateFormatUtil.formatDateTime, including a time that was never
		// set.
		detailMap.put("beginTime", DateFormatUtil.formatDateTime(beginTimeValue));

		detailMap.put("endTime", DateFormatUtil.formatDateTime(endTimeValue));

		detailMap.put("reminderMinutes", reminderMinutes);

		// The buffers hold every URL followed by the separator, as built when the record loaded
		// and as files were added.
		detailMap.put("photoFileUrl", photoBuffer.toString());

		detailMap.put("voiceFileUrl", voiceBuffer.toString());

		// isPrivate is always sent as "0".
		detailMap.put("isPrivate", "0");

		detailMap.put("phoneNumber", phoneNumber);

		detailMap.put("attachmentFileUrl", attachBuffer.toString());
		
		detailMap.put("locationData", locationData);
		
		// Reads the static field rather than the location parameter. saveEvent passes the same
		// static value; both static location fields are cleared only after a successful save.
		detailMap.put("location", EventEditActivity.location);
		
		// The map is turned into JSON and sent as one string parameter.
		params.add("entityData", JsonUtil.toJson(detailMap));
		
		// Work team sharing is always sent as an empty JSON array.
		params.add("sharedWorkTeamIds","[]");

		// Null lists are sent as empty strings, otherwise as JSON arrays.
		params.add("sharedUserIds", userIds == null ? "" : JsonUtil.toJson(userIds));
		
		params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtil.toJson(bizUnitIds));
		
		params.add("shareAll", shareAll == null ? "" : shareAll);
		
		// Both callbacks dismiss the loading dialog and re-enable saving before anything else.
		HttpUtils.request(updateUrl,
				params,
				new JsonResponseHandler() {
	
					@Override
					public void onSuccess(String response) {
						DialogUtils.dismissLoadingDialog();
						canUpload = true;
						// An error response shows the server's message and keeps the screen open
						// for another try.
						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showToast(EventEditActivity.this, JsonUtil.getErrorMessage(response));
							return;
						}
						// Refreshes scheduled reminders, clears the static location fields so the
						// next screen starts without them, then finishes with code 1011.
						reminderService.refreshReminders();
						EventEditActivity.location = null;
						EventEditActivity.locationData = null;
						finishWithResult(1011);
					}
	
					// A transport failure also re-enables saving and asks the user to try again.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBytes, Throwable error) {
						super.onFailure(statusCode, headers, responseBytes, error);
						DialogUtils.dismissLoadingDialog();
						canUpload = true;
						ToastUtils.showRes(EventEditActivity.this, R.string.please_try_again);
					}
				});
	}

	/**
	 * The parameter is used as the result code; the result carries the type, activityId and a
	 * constant "eventMsgParam" marker.
	 */
	private void finishWithResult(int requestCode) {
		Intent t = new Intent();
		t.putExtra("systemType", systemType);
		t.putExtra("activityId", activityId);
		t.putExtra("eventMsgParam", "eventMsgParam");
		setResult(requestCode, t);
		finish();
		ActivityTransitionUtils.applyExitTransition(this);
	}

	/**
	 * Opens the address book with the given selection mode, reporting back under the given request
	 * code.
	 */
	private void openAddressBook(String selectParam, int code) {
		Intent toSelectContact = new Intent(this,
                SelectAddressBookContactActivity.class);
		toSelectContact.putExtra("selectfromActivity", "EventActivity");
		toSelectContact.putExtra("selectParam", selectParam);
		startActivityForResult(toSelectContact, code);
		ActivityTransitionUtils.applyEnterAnimation(this);
	}

	/**
	 * Accepts a reminder only when selectedTime is after nowTime and the reminder itself also
	 * falls after nowTime; otherwise it clears reminderMinutes and shows a toast naming which
	 * check failed.
	 */
	private void setReminder(int minutes, int minutesRes) {
		Date finishedTime = DateUtil.parseDateTime(selectedTime);
		Date currentSystemTime = DateUtil.parseDateTime(nowTime);
		if (finishedTime.getTime() > currentSystemTime.getTime()) {
			// Worked example: with selectedTime 90 minutes after nowTime, 60 puts the reminder 30
			// minutes after now and is accepted. 120 puts it 30 minutes before now and is refused,
			// clearing reminderMinutes. The largest option, 2880 * 60 * 1000 = 172,800,000 ms,
			// still fits in an int.
			Date reminderDate = new Date(finishedTime.getTime() - (minutes * 60 * 1000));
			if (reminderDate.getTime() > currentSystemTime.getTime()) {
				reminderMinutes = String.valueOf(minutes);
				timeText.setVisibility(View.VISIBLE);
				timeText.setText(minutesRes);
			} else {
				reminderMinutes = null;
				timeText.setText(getString(R.string.event_activity_not_warn));
				ToastUtils.showRes(this, R.string.event_warn_time);
			}
		} else {
			// A selected time that is not after nowTime allows no reminder at all.
			reminderMinutes = null;
			timeText.setText(getString(R.string.event_activity_not_warn));
			ToastUtils.showRes(this, R.string.event_activity_finishTime_warn);
		}
	}

	public void startLocation() {
	    // This starts a location request. A new client is created
	    // on every call, requesting updates every 500 ms; the previous one is stopped first, and
	    // onDestroy stops the last one.
	    if (locationClient != null) {
	        locationClient.stop();
	    }
	    locationClient = new LocationClient(getApplicationContext());
		//声明LocationClient类
	    locationClient.registerLocationListener(locationListener);
	    LocationClientOption option = new LocationClientOption();
	    option.setOpenGps(true);
	    option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
	    option.setAddrType("all");//返回的定位结果包含地址信息
	    option.setScanSpan(500);
	    locationClient.setLocOption(option);
	    locationClient.start();
	    locationClient.requestLocation();
	}
	
	/**
	 * Static, so it can be called without an instance; it writes to the views and fields set by
	 * the latest bindViews. Latitude and longitude are joined with a comma, for example "31.2" and
	 * "121.4" give "31.2,121.4".
	 */
	public static void setLocation(String locationName, String lat, String lon) {
		positionLayout.setVisibility(View.VISIBLE);
		positionText.setText(locationName);
		location = locationName;
		locationData = lat + "," + lon;
	}
	
	/**
	 * Registered on every new LocationClient that startLocation creates.
	 */
	LocationListenerImpl locationListener = new LocationListenerImpl("eventEditActivity");
	
	/**
	 * True at start and again after the position row is cleared.
	 */
	private boolean showLocation = true;
	
	/**
	 * Stops the last location client and unbinds the service bound in onCreate before the base
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		if (locationClient != null) {
			locationClient.stop();
		}
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * Connection for the reminder service bound in onCreate.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		// Nothing is reset on disconnect, so reminderService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	
		// Casts the binder to ReminderService.ServiceBinder and keeps the service it returns.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ReminderService.ServiceBinder sb = (ReminderService.ServiceBinder) service;
			reminderService = sb.getService();
		}
	
	};
	
	/**
	 * Handles three pickers: related record (4001 with result 4002), principal (1015) and contact
	 * or account (1001).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4001 && resultCode == 4002) {
			String content = data.getStringExtra("relateRecordContent");
			String entityLabel = data.getStringExtra("relateRecordEntityLabel");
			// Stored as "label:::content"; when both extras are empty the text is exactly ":::"
			// and the placeholder is shown instead.
			relateRecordText = entityLabel + ":::" + content;
			relateRecordId = data.getStringExtra("relateRecordId");
			if (relateRecordText == null || ":::".equals(relateRecordText)){
				relateNoValueIcon.setVisibility(View.VISIBLE);
				relateRecordContent.setText(
						getResources()
						.getString(R.string.main_activity_relate_record)
				);
			} else {
				relateNoValueIcon.setVisibility(View.GONE);
				relateCloseIcon.setVisibility(View.VISIBLE);
				relateRecordContent.setText(entityLabel + " - " + content);
			}
		}
		
		if (requestCode == 1015 && resultCode == RESULT_OK) {
			String selectContactsJson = data.getStringExtra("list");
			Gson gson = new Gson();
			// The address book returns the chosen contacts as a JSON list of ContactBean.
			List<ContactBean> infos = gson.fromJson(
					selectContactsJson,
					new TypeToken<List<ContactBean>>() {}.getType()
			);
			// An empty list hides the principal row but leaves principalId and principalText as
			// they were.
			if (infos.size() > 0) {
				principalLay.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.VISIBLE);
				principalNoValueIcon.setVisibility(View.GONE);
			} else {
				principalLay.setVisibility(View.GONE);
				principalNoValueIcon.setVisibility(View.VISIBLE);
				principalCloseIcon.setVisibility(View.GONE);
			}
			// With several contacts the last one wins; in single selection mode there is one.
			for (ContactBean bean : infos) {
				principalId = bean.getUserId();
				principalText.setText(bean.getDisplayName());
			}
		}
		
		// The contact picker may answer with RESULT_OK or with 200; both are handled the same way.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			applyContactResult(data);
		} else if (requestCode == 1001 && resultCode == 200) {
			applyContactResult(data);
		}
	}

	/**
	 * Replaces accountId and contactId with the picker's answer, even with null, and rewrites the
	 * customer text; pageStatus must be present.
	 */
	private void applyContactResult(Intent data) {
		String pageStatus = data.getStringExtra("pageStatus");
		// The names are read into locals that hide the fields, so the accountName and contactName
		// fields keep their loaded values.
		contactId = data.getStringExtra("contactId");
		String contactName = data.getStringExtra("contactName");
		accountId = data.getStringExtra("accountId");
		String accountName = data.getStringExtra("accountName");
		
		peopleLay.setVisibility(View.VISIBLE);
		if (contactId != null && !"".equals(contactId) || accountId != null && !"".equals(accountId)) {
			customNoValueIcon.setVisibility(View.GONE);
			customCloseIcon.setVisibility(View.VISIBLE);
		}
		// In "onlyAccount" mode only the account name is shown; otherwise both names give "account
		// - contact", else whichever one exists.
		if (pageStatus.equals("onlyAccount")) {
			customContent.setVisibility(View.VISIBLE);
			customContent.setText(accountName);
			customNoValueIcon.setVisibility(View.GONE);
			customCloseIcon.setVisibility(View.VISIBLE);
		} else if (accountName != null && !"".equals(accountName)
				&& contactName != null && !"".equals(contactName)) {
			customContent.setText(accountName + " - " + contactName);
		} else if (accountName != null && !"".equals(accountName)) {
			customContent.setText(accountName);
		} else if (contactName != null && !"".equals(contactName)) {
			customContent.setText(contactName);
		}
	}

	/**
	 * With the mask float menu open, back closes the menu and goes no further.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && MaskFloatMenuBuilder.menuIsShowing()) {
			MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) findViewById(R.id.event_activity_mask_lay));
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	/**
	 * Fetches the follow-up progress options without parameters and builds the popup labels from
	 * them.
	 */
	private void loadScheduleOptions() {
		HttpUtils.request("mobileApp/getEventListSchedule",
				null,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(EventEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT)
									.show();
						} else {
							LogUtils.logError("response", response);
							// A null or empty list leaves scheduleLabels unset, so
							// showScheduleMenu only shows a toast.
							scheduleEntries = JsonUtil.fromJson(response, new TypeToken<List<PickListEntry>>() {});
							if (scheduleEntries != null && scheduleEntries.size() > 0) {
								List<String> labels = new ArrayList<String>();
								for (PickListEntry e : scheduleEntries) {
									labels.add(e.getLabel());
								}
								scheduleLabels = labels.toArray(new String[labels.size()]);
								// Defaults progressValue to the first entry only while the record
								// has not loaded yet, so a loaded record's progress is kept.
								if (eventResponse == null) {
									progressValue = scheduleEntries.get(0).getValue();
								}
							}
						}
					}
		});
	}
	
	/**
	 * These overrides hand the base class the views it works on.
	 */
	@Override
	protected LinearLayout getVoiceLayout() {
		return voiceContainer;
	}

	@Override
	protected WorkToolbar getToolbar() {
		return toolbar;
	}

	@Override
	protected LinearLayout getAttachLayout() {
		return attachContainer;
	}

	@Override
	protected LinearLayout getPhotoLayout() {
		return photoContainer;
	}

	@Override
	protected EditText getContentEdit() {
		return contentEdit;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * The base class stores the tags first; this override then shows or hides the tag row to
	 * match.
	 */
	@Override
	protected void setTags(String tag) {
		super.setTags(tag);
		if (tag != null && !"".equals(tag)) {
			tagContent.setText(tag);
			tagsLay.setVisibility(View.VISIBLE);
			tagSplit.setVisibility(View.VISIBLE);
		} else {
			tagSplit.setVisibility(View.GONE);
			tagsLay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Compares the current edits with the loaded row and asks before leaving if anything differs.
	 * Until loadEventDetail succeeds and sets savedEntityValues, it exits without asking.
	 */
	private void confirmExit() {
		// Before the record has loaded there is nothing to compare, so the screen closes without
		// asking.
		if (savedEntityValues == null) {
			finish();
			return;
		}
		boolean exit = true;
		
		// This local hides the field; the field is reached as this.tags in the comparison below.
		String tags = savedEntityValues.get("tags");
		
		String voiceLinkUp = savedEntityValues.get("voiceFileUrl");
		
		String photoLinkUp = savedEntityValues.get("photoFileUrl");
		
		String attachLinkUp = savedEntityValues.get("attachmentFileUrl");
		
		String isPrivate = savedEntityValues.get("isPrivate");
		
		String locationOriginData = savedEntityValues.get("locationData");
		
		String locationOrigin = savedEntityValues.get("location"); 
		
		// Drops the last three characters when a stored list ends with
		// FileDownloader.ITEM_SEPARATOR, so stored and current lists compare without a trailing
		// separator.
		if (voiceLinkUp.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			voiceLinkUp = voiceLinkUp.substring(0, voiceLinkUp.length() - 3);
		}
		
		if (photoLinkUp.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			photoLinkUp = photoLinkUp.substring(0, photoLinkUp.length() - 3);
		}
		
		if (attachLinkUp.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			attachLinkUp = attachLinkUp.substring(0, attachLinkUp.length() - 3);
		}
		
		// Current file lists come from the buffers, with the same trailing separator removed.
		String voiceLinkupText = voiceBuffer != null ? voiceBuffer.toString() : "";
		
		String photoLinkUpText = photoBuffer != null ? photoBuffer.toString() : "";
		
		String attachLinkupText = attachBuffer != null ? attachBuffer.toString() : "";
		
		if (voiceLinkupText.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			voiceLinkupText = voiceLinkupText.substring(0, voiceLinkupText.length() - 3);
		}
		
		if (photoLinkUpText.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			photoLinkUpText = photoLinkUpText.substring(0, photoLinkUpText.length() - 3);
		}
		
		if (attachLinkupText.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			attachLinkupText = attachLinkupText.substring(0, attachLinkupText.length() - 3);
		}
		
		String accountNameValue = savedEntityValues.get("accountId-value");
		
		String contactNameValue = savedEntityValues.get("contactId-value");
		
		String relateId = savedEntityValues.get("relateId-value");
		
		String finishedOriginValue = savedEntityValues.get("finished");
		
		String originBeginTime = savedEntityValues.get("beginTime");
		
		String originEndTime = savedEntityValues.get("endTime");
		
		String reminderTime = savedEntityValues.get("reminderMinutes");
		
		// Exit is allowed without asking only when ids, finished state, reminder, tags, files,
		// privacy and location all match, with null fields compared as empty strings, and
		// selectedTime matches beginTime for an unfinished event or endTime for a finished one.
		if (accountNameValue.equals(accountId != null ? accountId : "")
				&& contactNameValue.equals(contactId != null ? contactId : "")
				&& relateId.equals(relateRecordId != null ? relateRecordId : "")
				&& finishedOriginValue.equals(finishedFlag != null ? finishedFlag : "")
				&& reminderTime.equals(reminderMinutes != null ? reminderMinutes : "")
				&& tags.equals(this.tags != null ? this.tags : "")
				&& voiceLinkUp.equals(voiceLinkupText)
				&& photoLinkUp.equals(photoLinkUpText)
				&& attachLinkUp.equals(attachLinkupText)
				&& isPrivate.equals(String.valueOf(toolbar.getPrivacyValue()))
				&& locationOriginData.equals(locationData != null ? locationData : "")
				&& locationOrigin.equals(location != null ? location : "")
				&& (finishedFlag.equals("0") && originBeginTime.equals(selectedTime != null ? selectedTime : "")
				|| finishedFlag.equals("1") && originEndTime.equals(selectedTime != null ? selectedTime : ""))) {
			exit = true;
		} else {
			exit = false;
		}
		
		String contentOrigin = savedEntityValues.get("content"); 
		String contentNow = contentEdit.getText().toString();
		// Ordinary types also compare content and progress, with an empty stored progress counted
		// as "0"; tasks compare content and principal id.
		if (systemType != 4 && systemType != 6) {
			String progressLabelOrigin = savedEntityValues.get("trackProgress-value");
			if ("".equals(progressLabelOrigin)) {
				progressLabelOrigin = "0";
			}
			String progressLabelNow = String.valueOf(progressValue);
			if (exit && contentOrigin.equals(contentNow) && progressLabelOrigin.equals(progressLabelNow)) {
				exit = true;
			} else {
				exit = false;
			}
		} else if (systemType == 4){
			String principleOrigin = savedEntityValues.get("principalId-value");
			if (exit && contentOrigin.equals(contentNow) && principleOrigin.equals(principalId != null ? principalId : "")) {
				exit = true;
			} else {
				exit = false;
			}
		} else {
			// Type 6 falls here, so leaving a feed edit always shows the dialog.
			exit = false;
		}
		
		// The save button runs saveEvent and the exit button closes without saving.
		if (!exit) {
			ConfirmDialog.show(
					this,
					"退出此次编辑？退出后将不保存此次编辑内容.",
					20,
					"保存",
					"退出", 
					new ConfirmCallback() {
						
						@Override
						public void onConfirm() {
							saveEvent();
						}
					}, new ConfirmCallback() {

						@Override
						public void onConfirm() {
							finish();
						}
				
			});
		} else {
			finish();
		}
	}
	
	/**
	 * Back goes through the same unsaved-changes check as the back button.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * Besides the base behaviour, this starts locating and shows the position row while
	 * showLocation is true.
	 */
	@Override
	protected void onAttachVoice() {
		super.onAttachVoice();
		if (showLocation) {
			positionLayout.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
			startLocation();
		}
	}
	
}
