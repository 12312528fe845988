/*
 * Loads one existing feed post by the activityId intent extra, fills the edit form according to
 * its numeric freshType, and saves the changes back to the server. The types are 0 for a plain
 * share, 1 for a reward question, 2 for a vote and 3 for a notice, and 4, 5 and 6 are week, month
 * and day reports. onCreate binds the views and wires the listeners, then starts loadFreshData and
 * the two gold-coin loads, whose callbacks can arrive in any order. Picker screens started with
 * startActivityForResult, and the list dialogs, write into shared fields such as userIds2,
 * reportTime and shareAllUsers, which submitFresh reads when it builds entityData for
 * mobileFresh/update. Leaving the screen goes through checkUnsavedChanges, which compares the form
 * with the loaded record before it closes or asks what to do.
 */
package com.velnorel.tubaobao.activity.crm.dynamic;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.common.listener.ConfirmCallback;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.GoldRewardActivity;
import com.velnorel.tubaobao.activity.crm.WorkBaseActivity;
import com.velnorel.tubaobao.activity.crm.account.SelectTagActivity;
import com.velnorel.tubaobao.activity.crm.approval.SelectApproverActivity;
import com.velnorel.tubaobao.activity.crm.event.EventShareActivity;
import com.velnorel.tubaobao.activity.pushchat.widget.dialog.MessageDialogHelper;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.model.crm.fresh.FreshReportContent;
import com.velnorel.tubaobao.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateTimePickerHelper;
import com.velnorel.tubaobao.utils.DateTimePickerHelper.StringCallback;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ListDialogUtils;
import com.velnorel.tubaobao.utils.ListDialogUtils.ListDialogItemListener;
import com.velnorel.tubaobao.utils.LocationListenerImpl;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.click.DebouncedClickListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.WorkToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds on WorkBaseActivity, which supplies the fields used here without a declaration
 * (shareType, tags, canUpload, the voice, photo and attachment buffers, photoPaths, userIds,
 * displayNames, bizUnitIds, bizUnitNames, shareAllUser) and the onClick target used by
 * setOnClickListener(this). The get...Layout overrides hand the base class this screen's views.
 * The class is also the focus listener of both text boxes, so the toolbar always writes into the
 * box the user is in.
 */
public class FreshEditActivity extends WorkBaseActivity implements
		View.OnFocusChangeListener {

	/**
	 * Set only from the loaded record's freshType, so it stays 0 until loadFreshData succeeds; a
	 * save tapped before then is sent as type 0.
	 */
	private int freshType;
	/**
	 * The loaded record's field map. It is null until the query succeeds, and checkUnsavedChanges
	 * relies on that to close without comparing.
	 */
	private Map<String, String> freshData;

	private String activityId;
	private TextView titleText;
	private ImageView backButton;
	private Button saveButton;

	private EditText firstContent;
	private EditText secondContent;
	/**
	 * Whichever of the two text boxes last gained focus. It starts as firstContent, and
	 * getContentEdit and the bottom toolbar both use it.
	 */
	private EditText inputEdit;
	private View contentLine;

	/**
	 * These location views are static so that the static restoreLocation can reach them; they
	 * point at the views of the most recently created instance.
	 */
	private static RelativeLayout positionLayout;
	private static TextView positionText;
	private static GoogleIconTextView positionClose;

	private View tagSplit;
	private TextView tagContent;
	private LinearLayout tagsLayout;
	private GoogleIconTextView tagsClose;

	

	private RelativeLayout centerLayout;
	private RelativeLayout questionAnswerLayout;
	private RelativeLayout answerUserLayout;
	private GoogleIconTextView answerUserNoValue;
	private GoogleIconTextView answerUserClose;
	private String answerUserName;

	private RelativeLayout rewardLayout;
	private TextView rewardIntegrate;
	/** 悬赏值 */
	private String rewardValue;
	/** 设置的赏金 */
	private int rewardPool = -1;
	/** 账户余额 **/
	private int accountBalance = -1;
	/** goldPool 是否可超出账户余额 */
	private boolean uncapped;
	/** 资金池状态 */
	private boolean poolAvailable;

	/**
	 * Shared label for the person or range tied to the post: the users asked for type 1, the
	 * approver for types 4 to 6, and any range picked through request 5010.
	 */
	private TextView answerUserContent;
	private RelativeLayout reportTimeLayout;
	private TextView reportTimeText;
	/**
	 * Holds three different things by type: the report period value for week and month reports,
	 * the picked date for day reports, and the vote end-time text for votes. submitFresh reads it
	 * according to freshType.
	 */
	private String reportTime;
	/**
	 * Server list of maps, each with a "label" and a "value" key. An index chosen in the dialog
	 * selects the map, and its value is what gets saved.
	 */
	private List<Map<String, String>> reportTimeOptions;
	/**
	 * Labels in the same order as reportTimeOptions, so a dialog index is valid for both.
	 */
	private String[] reportTimeLabels;

	private RelativeLayout noticeLayout;
	private RelativeLayout noticeRangeLayout;
	private TextView noticeRangeText;
	private GoogleIconTextView noticeReturnIcon;
	/**
	 * "1" when a read receipt is requested and "0" when it is not. The toggle treats anything
	 * other than "0", including null before loading, as on and switches it to "0".
	 */
	private String noticeReceipt;
	/**
	 * Comma-joined ids of the receipt range, built by joinUserIds from the request 5020 result or
	 * taken from the loaded "-value" key.
	 */
	private String noticeReceiptUsers;

	private RelativeLayout noticeReturnRangeLayout;
	private TextView noticeReturnRangeText;

	private RelativeLayout noticeDateLayout;
	private TextView noticeDateText;
	/**
	 * Either a day count ("1", "3", "7" or "21") or, when noticeDateIndex is 4, a picked date
	 * string that submitFresh parses.
	 */
	private String noticeDeadlineSel;
	/**
	 * -1 means no deadline has been chosen and blocks saving a notice; 0 to 3 are the fixed
	 * periods and 4 is a custom date.
	 */
	private int noticeDateIndex = -1;

	private RelativeLayout voteLayout;
	private LinearLayout voteOptionsLayout;
	private RelativeLayout addOptionLayout;
	/**
	 * Rebuilt from the option rows by collectVoteOptions on every save attempt.
	 */
	private List<FreshVoteOptionEntity> voteOptions;

	private RelativeLayout voteTypeLayout;
	private TextView voteTypeText;
	/** 投票类型：0-单选，1-多选 */
	private int voteType;
	/**
	 * Upper bound on the number of choices in a multi-select vote. The click handlers keep it no
	 * larger than the number of option rows.
	 */
	private int voteMultiLimit;

	private RelativeLayout votePrivacyLayout;
	private TextView votePrivacyText;
	/** 是否为匿名投票，0-公开，1-匿名 */
	private int votePrivate;

	private RelativeLayout voteEndTimeLayout;
	private TextView voteEndTimeText;
	private RelativeLayout voteRangeLayout;
	private TextView voteRangeText;

	private ProgressBar progressBar;

	private LinearLayout voiceContainer;
	private LinearLayout attachContainer;
	private LinearLayout photoContainer;
	private LinearLayout photoLayout;
	private LinearLayout attachLayout;
	private LinearLayout voiceLayout;

	private WorkToolbar bottomToolbar;
	private Resources resources;

	/**
	 * Non-empty when the range picker returned an all-users marker. submitFresh then adds the
	 * matching askForAll, voteForAll or noticeForAll flag, and the text is put in front of the
	 * displayed names.
	 */
	private String shareAllUsers;
	/**
	 * Same as shareAllUsers but for the notice receipt range; when non-empty it adds
	 * noticeReceiptForAll on save.
	 */
	private String shareAllReturnUsers;

	// 删除投票选项，多选上限不超过剩余选项数
	private View.OnClickListener deleteOptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The delete icon sits directly inside its option row, so the icon's parent is the row
			// to remove.
			int index = voteOptionsLayout.indexOfChild((View) view.getParent());
			voteOptionsLayout.removeViewAt(index);
			// The last child of voteOptionsLayout is the add-option row, so getChildCount() - 1 is
			// the option count. Example: 3 options with a limit of 3 leaves 3 children after one
			// deletion; 3 >= 3 holds, so the limit drops to 2 and the label is updated.
			if (voteType == 1 && voteMultiLimit >= voteOptionsLayout.getChildCount()) {
				voteMultiLimit = voteOptionsLayout.getChildCount() - 1;
				voteTypeText.setText(String.format(resources
						.getString(R.string.fresh_vote_multiselect),
						voteMultiLimit));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_activity_layout);
		resources = getResources();
		// Identifies this screen to the inherited code through the shareType field.
		shareType = "FreshEditActivity";
		activityId = getIntent().getStringExtra("activityId");
		// Clears the static location fields so a value left by an earlier instance is not saved
		// with this post. restoreLocation fills them only when they are empty, so without this
		// reset a stale value would also block new ones.
		location = null;
		locationData = null;
		// Views must be bound before listeners are attached and before loadFreshData writes into
		// them.
		bindViews();
		setListeners();
		loadFreshData();
		// 用户黄金币余额
		loadUserGoldValue();
		// 用户个人黄金币包
		loadUserGoldPool();
	}

	/**
	 * Looks up every view once and points the toolbar at the first text box, because no focus
	 * change has happened yet.
	 */
	private void bindViews() {
		titleText = (TextView) findViewById(R.id.dynamic_activity_type_title_tv);

		backButton = (ImageView) findViewById(R.id.dynamic_activity_back_btn);
		saveButton = (Button) findViewById(R.id.dynamic_activity_save_btn);

		firstContent = (EditText) findViewById(R.id.dynamic_activity_first_content_et);
		secondContent = (EditText) findViewById(R.id.dynamic_activity_second_content_et);
		contentLine = findViewById(R.id.dynamic_activity_content_et_line_between);
		inputEdit = firstContent;

		positionLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_position_lay);
		positionText = (TextView) findViewById(R.id.dynamic_activity_select_position);
		positionClose = (GoogleIconTextView) findViewById(R.id.dynamic_activity_position_close);

		tagSplit = findViewById(R.id.dynamic_activty_tag_split);
		tagContent = (TextView) findViewById(R.id.dynamic_activity_tag_content);
		tagsLayout = (LinearLayout) findViewById(R.id.dynamic_activity_tags_lay);
		tagsClose = (GoogleIconTextView) findViewById(R.id.dynamic_activity_tags_close);

		centerLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_center_lay);
		questionAnswerLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_and_report_layout);
		answerUserLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_answer_user_layout);
		answerUserClose = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_close);
		answerUserNoValue = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_no_value);

		rewardLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_reward_layout);
		rewardIntegrate = (TextView) findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate);

		answerUserContent = (TextView) findViewById(R.id.dynamic_activity_answer_user_content_tv);
		reportTimeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_report_time_laytout);
		reportTimeText = (TextView) findViewById(R.id.dynamic_activity_report_time_tv);

		noticeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_notice_layout);
		noticeRangeLayout = (RelativeLayout) findViewById(R.id.notice_range_layout);
		noticeRangeText = (TextView) findViewById(R.id.notice_range_tv);

		noticeReturnIcon = (GoogleIconTextView) findViewById(R.id.notice_return_img);

		noticeReturnRangeLayout = (RelativeLayout) findViewById(R.id.notice_return_range_layout);
		noticeReturnRangeText = (TextView) findViewById(R.id.notice_return_range_tv);

		noticeDateLayout = (RelativeLayout) findViewById(R.id.notice_date_layout);
		noticeDateText = (TextView) findViewById(R.id.notice_date_tv);

		voteLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_vote_layout);
		voteOptionsLayout = (LinearLayout) findViewById(R.id.vote_options_layout);
		// The add row reuses the option item layout. Its icon slot is given its own glyph and the
		// home_blue color in place of the delete icon.
		addOptionLayout = (RelativeLayout) findViewById(R.id.vote_option_add_item_layout);// 添加选项的布局
		GoogleIconTextView iconDelete = (GoogleIconTextView) addOptionLayout
				.findViewById(R.id.vote_option_item_delete_icon);// 删除内容
		iconDelete.setText("\ue147");
		iconDelete.setTextColor(getResources().getColor(R.color.home_blue));
		voteTypeLayout = (RelativeLayout) findViewById(R.id.vote_type_layout);
		voteTypeText = (TextView) findViewById(R.id.vote_type_result_tv);

		votePrivacyLayout = (RelativeLayout) findViewById(R.id.vote_privacy_layout);
		votePrivacyText = (TextView) findViewById(R.id.vote_privacy_result_tv);
		voteEndTimeLayout = (RelativeLayout) findViewById(R.id.vote_end_time_layout);
		voteEndTimeText = (TextView) findViewById(R.id.vote_end_time_tv);
		voteRangeLayout = (RelativeLayout) findViewById(R.id.vote_range_layout);
		voteRangeText = (TextView) findViewById(R.id.vote_range_tv);

		voiceContainer = (LinearLayout) findViewById(R.id.dynamic_activity_voice_container_layout);
		attachContainer = (LinearLayout) findViewById(R.id.dynamic_activity_attach_container_layout);
		photoContainer = (LinearLayout) findViewById(R.id.dynamic_activity_photo_container_layout);
		photoLayout = (LinearLayout) findViewById(R.id.dynamic_activity_photo_lay);
		attachLayout = (LinearLayout) findViewById(R.id.dynamic_activity_attach_lay);
		voiceLayout = (LinearLayout) findViewById(R.id.dynamic_activity_voice_lay);

		progressBar = (ProgressBar) findViewById(R.id.dynamic_progressbar);
		bottomToolbar = (WorkToolbar) findViewById(R.id.dynamic_activity_bottom_tool_bar);
		bottomToolbar.setInputEditText(inputEdit);
		// The toolbar's callbacks come back to this activity, which overrides onAttachImage and
		// onAttachVoice.
		bottomToolbar.setOnWorkToolBarListeners(this);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		firstContent.setOnFocusChangeListener(this);
		secondContent.setOnFocusChangeListener(this);
		tagsClose.setOnClickListener(this);
		addOptionLayout.setOnClickListener(this);
		voteTypeLayout.setOnClickListener(this);
		votePrivacyLayout.setOnClickListener(this);
		reportTimeLayout.setOnClickListener(this);
		noticeReturnIcon.setOnClickListener(this);
		noticeDateLayout.setOnClickListener(this);
		positionClose.setOnClickListener(this);
		answerUserLayout.setOnClickListener(this);
		rewardLayout.setOnClickListener(this);
		noticeRangeLayout.setOnClickListener(this);
		noticeReturnRangeLayout.setOnClickListener(this);
		voteEndTimeLayout.setOnClickListener(this);
		voteRangeLayout.setOnClickListener(this);
		// Save bypasses this activity's onClick and uses DebouncedClickListener. It passes the
		// freshType field as it stands when the tap is handled.
		saveButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void onDebouncedClick(View view) {
				submitFresh(freshType);
			}
		});
	}

	/**
	 * Shared set-up for types 4, 5 and 6: it shows the second text box, its separator line and the
	 * time row, hides the reward row, and changes the hint on the person label.
	 */
	private void showReportFields() {
		secondContent.setVisibility(View.VISIBLE);
		contentLine.setVisibility(View.VISIBLE);
		reportTimeLayout.setVisibility(View.VISIBLE);
		rewardLayout.setVisibility(View.GONE);
		answerUserContent.setHint(R.string.mark_people);// 绑定一个汇报人或者审批人
	}

	/**
	 * Highest numeric option id seen in this edit. Loaded options raise it and each new row takes
	 * the next value, so ids do not repeat; deleting a row never lowers it. Example: loaded ids 1,
	 * 2 and 5 give 5, and the next new option gets id 6.
	 */
	private int maxOptionId;

	/**
	 * Inflates one 41dp option row and inserts it before the add row. A loaded option is stored as
	 * the row's tag with its text filled in; a new row gets a fresh entity with the next id and
	 * empty content. collectVoteOptions reads these tags back on save.
	 */
	private void addVoteOption(boolean existItem, FreshVoteOptionEntity option) {
		int pos = voteOptionsLayout.getChildCount();

		View addView = LayoutInflater.from(this).inflate(
				R.layout.vote_option_item_layout, null);
		addView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(
						this, 41.0F)));

		EditText contentEditText = (EditText) addView
				.findViewById(R.id.vote_option_item_content_et);
		contentEditText.setHint(R.string.input_option_content);
		GoogleIconTextView deleteIcon = (GoogleIconTextView) addView
				.findViewById(R.id.vote_option_item_delete_icon);
		deleteIcon.setVisibility(View.VISIBLE);
		deleteIcon.setOnClickListener(deleteOptionListener);// 删除 选项的

		if (existItem) {
			addView.setTag(option);
			// The loaded id must be numeric; otherwise parseInt throws.
			int id = Integer.parseInt(option.getId());// id值
			maxOptionId = id > maxOptionId ? id : maxOptionId;// 大于最大值则 等于最大值
			contentEditText.setText(option.getContent());
		} else {
			addView.setTag(new FreshVoteOptionEntity(String.valueOf(++maxOptionId),
					"", 0, ""));
		}

		// pos - 1 is the slot just before the current last child, which is the add row. Example:
		// two options plus the add row give pos 3, the new row goes in at index 2, and the add row
		// moves to index 3.
		voteOptionsLayout.addView(addView, pos - 1);

	}

	@Override
	public void onClick(View view) {
		// Handles every view registered with setOnClickListener(this) in setListeners, dispatching
		// on the view id.
		switch (view.getId()) {
		case R.id.dynamic_activity_back_btn:
			checkUnsavedChanges(freshType);// 返回按钮
			break;
		// Clearing both location fields and setting locationEnabled back to true lets the next
		// onAttachVoice start a fresh fix.
		case R.id.dynamic_activity_position_close: // 关闭
			positionClose.setVisibility(View.GONE);
			positionText.setText(R.string.insert_position);
			locationData = null;
			location = null;
			locationEnabled = true;
			break;
		// Removing the tag row also sets the inherited tags to null, which checkUnsavedChanges
		// then compares as "".
		case R.id.dynamic_activity_tags_close: // 关闭
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
			tagContent.setText("");
			tags = null;
			break;
		// Type 1 picks a range through EventShareActivity (request 5010). Every other type picks a
		// single approver through SelectApproverActivity (request 1018).
		case R.id.dynamic_activity_answer_user_layout://@某人或者 单位
			if (freshType == 1) {
				selectShareRange(R.string.user_to_answer);
			} else {
				Intent intent = new Intent(FreshEditActivity.this,
						SelectApproverActivity.class);
				intent.putExtra("selectfromActivity", "FreshActivity");
				intent.putExtra("selectParam", "FreshSelect");
				startActivityForResult(intent, 1018);
			}
			break;
		case R.id.dynamic_activity_question_and_answer_reward_layout:
			// The reward screen needs both the pool and the balance. -1 means a load has not
			// answered yet, so the screen is not opened and a toast is shown instead.
			if(rewardPool!=-1&&accountBalance!=-1){
				Intent intentGold = new Intent(FreshEditActivity.this,
						GoldRewardActivity.class);
				intentGold.putExtra("fromPager", "FreshActivity");
				intentGold.putExtra("uncapped", uncapped);
				intentGold.putExtra("goldPool", rewardPool);
				intentGold.putExtra("accountBalance", accountBalance);
				intentGold.putExtra("poolIsAvailable", poolAvailable);
				startActivityForResult(intentGold, 5001);
			}else{
				ToastUtils.showToast(FreshEditActivity.this, R.string.not_get_number_of_gold_COINS);
			}
			
			break;
		case R.id.dynamic_activity_report_time_laytout://汇报开始时间或者结束时间
			// Day reports (6) pick a date. Week and month reports choose from the server labels
			// that loadReportDates put in reportTimeLabels.
			if (freshType == 6) {
				DateTimePickerHelper.showDatePicker(this, false,
						new StringCallback() {

							@Override
							public void onResult(String time) {
								reportTimeText.setText(time);
								reportTime = time;
							}

						});
			} else {
				ListDialogUtils.showListDialog(this, R.string.report_time, reportTimeLabels,
						new ListDialogItemListener() {

							@Override
							public void onItemSelected(DialogInterface dialog,
									int which, CharSequence text) {
								reportTimeText.setText(text);
								// The dialog index selects the matching map in reportTimeOptions,
								// so the label is what is shown and the value is what is saved.
								reportTime = reportTimeOptions.get(which).get(
										"value");
							}

						});
			}
			break;
		case R.id.notice_date_layout:
			ListDialogUtils.showListDialog(this, R.string.notice_date,
					R.array.notice_date_option_array,
					new ListDialogItemListener() {

						@Override
						public void onItemSelected(DialogInterface dialog,
								int which, CharSequence text) {
							// The index is stored before the branch, so submitFresh can tell a
							// custom date (4) from a fixed period.
							noticeDateIndex = which;
							if (which == 4) {
								DateTimePickerHelper.showDatePicker(
										FreshEditActivity.this, true,
										new StringCallback() {

											@Override
											public void onResult(String time) {
												noticeDeadlineSel = time;
												noticeDateText.setText(time);
											}
										});
							} else {
								// Indexes 0 to 3 become day counts 1, 3, 7 and 21. submitFresh
								// multiplies the count by one day and adds it to the current time.
								switch (which) {
								case 0:
									noticeDeadlineSel = "1";
									break;
								case 1:
									noticeDeadlineSel = "3";
									break;
								case 2:
									noticeDeadlineSel = "7";
									break;
								case 3:
									noticeDeadlineSel = "21";
									break;
								default:
									break;
								}
								noticeDateText.setText(text);
							}
						}

					});
			break;
		case R.id.notice_range_layout:
			selectShareRange(R.string.notice_range);
			break;
		case R.id.notice_return_img:
			// Switches the receipt flag and shows or hides the receipt range row. The receipt user
			// ids are kept when the row is hidden.
			if ("0".equals(noticeReceipt)) {
				noticeReturnIcon.setText("\ue834");
				noticeReceipt = "1";
				noticeReturnRangeLayout.setVisibility(View.VISIBLE);
			} else {
				noticeReturnIcon.setText("\ue835");
				noticeReceipt = "0";
				noticeReturnRangeLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.notice_return_range_layout:
			selectReturnRange();
			break;
		case R.id.vote_option_add_item_layout:
			// For a multi-select vote with at most two children, that is one option plus the add
			// row, the limit is raised to the child count, which becomes the option count once the
			// new row is added. Example: 2 children give a limit of 2, and then the second option
			// is appended. voteType 3 takes the same count but its label is not updated.
			if (voteType == 1 && voteOptionsLayout.getChildCount() <= 2) {
				voteMultiLimit = voteOptionsLayout.getChildCount();
				voteTypeText.setText(String.format(resources
						.getString(R.string.fresh_vote_multiselect),
						voteMultiLimit));
			}else if(voteType==3){
				voteMultiLimit = voteOptionsLayout.getChildCount();
			}
			addVoteOption(false, null);
			break;
		case R.id.vote_type_layout:
			ListDialogUtils.showListDialog(this, R.string.vote_type,
					R.array.vote_option_type_array,
					new ListDialogItemListener() {

						@Override
						public void onItemSelected(DialogInterface dialog,
								final int which, CharSequence text) {
							// Index 1 is multi-select and asks for a ceiling first. Any other
							// index is stored straight into voteType, and the dialog text is
							// shown.
							if (which == 1) {
								DialogUtils
										.showInputDialog(
												FreshEditActivity.this,
												resources
														.getString(R.string.vote),
												resources
														.getString(R.string.please_input_the_vote_ceiling),
												null, new View.OnClickListener() {

													@Override
													public void onClick(
															View view) {
														// The input dialog hands the typed text over through
														// the clicked view's tag; text that is not numeric
														// makes parseInt throw.
														int value = Integer
																.parseInt((String) view
																		.getTag());
														if (value < 2) {
															ToastUtils
																	.showToast(
																			FreshEditActivity.this,
																			"多选上限不能少于2项");
														} else {
															// voteType changes only once a valid ceiling is
															// entered, so a rejected value keeps the previous
															// type. A value above the option count is clamped.
															// Example: 3 options (4 children) and an input of 5
															// give a limit of 3.
															voteType = which;
															if (value > voteOptionsLayout
																	.getChildCount() - 1) {
																value = voteOptionsLayout
																		.getChildCount() - 1;
															}
															voteMultiLimit = value;
															voteTypeText
																	.setText(String
																			.format(resources
																					.getString(R.string.fresh_vote_multiselect),
																					value));
														}
													}
												}).show();
							} else {
								voteType = which;
								voteTypeText.setText(text);
							}
						}

					});
			break;
		case R.id.vote_privacy_layout:
			ListDialogUtils.showListDialog(this, R.string.vote_privacy,
					R.array.vote_option_privacy_array,
					new ListDialogItemListener() {

						@Override
						public void onItemSelected(DialogInterface dialog,
								int which, CharSequence text) {
							// The dialog index doubles as the stored flag: 0 for public, 1 for
							// anonymous.
							votePrivate = which;
							votePrivacyText.setText(text);
						}

					});
			break;
		case R.id.vote_end_time_layout:
			DateTimePickerHelper.showDatePicker(this, true,
					new StringCallback() {

						@Override
						public void onResult(String time) {
							voteEndTimeText.setText(time);
							// The vote end time goes into reportTime, the same field submitFresh
							// parses into voteDeadline.
							reportTime = time;// 投票菜单结束时间
						}

					});
			break;
		case R.id.vote_range_layout:
			selectShareRange(R.string.vote_range);
			break;
		}
	}

	/**
	 * Used for the question, notice and vote ranges, which all share request 5010.
	 * onActivityResult therefore writes a returned range into all three labels and into userIds2.
	 */
	private void selectShareRange(int resId) {
		Intent shareIntent = new Intent(this, EventShareActivity.class);
		shareIntent.putExtra("shareType", "select_range");
		shareIntent.putExtra("fromPageTitle", resources.getString(resId));
		startActivityForResult(shareIntent, 5010);
		ActivityTransitionUtils.applyEnterTransition(this);
	}

	/**
	 * The receipt range uses its own request code, 5020, so it fills noticeReceiptUsers and leaves
	 * userIds2 alone.
	 */
	private void selectReturnRange() {
		Intent shareIntent = new Intent(this, EventShareActivity.class);
		shareIntent.putExtra("shareType", "select_return_range");
		shareIntent.putExtra("fromPageTitle",
				resources.getString(R.string.notice_receipt_range));
		startActivityForResult(shareIntent,
				5020);
		ActivityTransitionUtils.applyEnterTransition(this);
	}

	/**
	 * Copies the text of every option row except the trailing add row into that row's tagged
	 * entity and collects the entities into voteOptions. Fewer than three children means fewer
	 * than two options and fails, and any empty option fails. Every failure shows a toast and
	 * returns false, and submitFresh then stops.
	 */
	private boolean collectVoteOptions() {
		if (voteOptions == null) {
			voteOptions = new ArrayList<FreshVoteOptionEntity>();
		} else {
			voteOptions.clear();
		}
		if (voteOptionsLayout.getChildCount() < 3) {
			ToastUtils.showToast(FreshEditActivity.this,R.string.option_may_not_be_less_than_two);
			return false;
		} else {
			for (int i = 0; i < voteOptionsLayout.getChildCount() - 1; i++) {
				View addView = voteOptionsLayout.getChildAt(i);
				EditText contentEditText = (EditText) addView
						.findViewById(R.id.vote_option_item_content_et);
				String content = contentEditText.getText().toString();
				if (TextUtils.isEmpty(content)) {
					ToastUtils.showToast(FreshEditActivity.this,R.string.option_content_not_empty);
					return false;
				}
				// The tagged entity is updated in place, so the row and voteOptions share the same
				// object.
				FreshVoteOptionEntity entity = (FreshVoteOptionEntity) addView.getTag();
				entity.setContent(content);
				voteOptions.add(entity);
			}
		}
		return true;
	}

	/**
	 * Comma-joined ids of whoever is tied to the post type: the users asked, the vote or notice
	 * range, or the report approver. It is set by the load and by picker results, and read by
	 * submitFresh and checkUnsavedChanges.
	 */
	private String userIds2 = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Routes picker results by request code: 1018 for a single approver, 5010 for a share
		// range (only with result code 1100), 5001 for the reward value and 5020 for the receipt
		// range. Any other combination only reaches the base class.
		if (requestCode == 1018
				&& resultCode == FreshEditActivity.RESULT_OK) {//选择@某人返回
			String listStr = data.getStringExtra("list");
			Gson gson = new Gson();
			List<ContactBean> list = gson.fromJson(listStr,new TypeToken<List<ContactBean>>() {
					}.getType());
			answerUserName = new String();

			// Each pass overwrites both values, so the last contact in the returned list wins. An
			// empty list leaves an empty label and userIds2 unchanged.
			for (ContactBean bean : list) {
				userIds2 = bean.getUserId();
				answerUserName = bean.getDisplayName();
			}

			answerUserContent.setText(answerUserName);
			answerUserClose.setVisibility(View.VISIBLE);
			answerUserNoValue.setVisibility(View.GONE);
		} else if (requestCode == 5010
				&& resultCode == 1100) {
			ArrayList<String> userIdsList = data.getStringArrayListExtra("userIdsList");
			ArrayList<String> displayNameList = data.getStringArrayListExtra("displayNameList");
			ArrayList<String> bizUnitIdsList = data.getStringArrayListExtra("bizUnitIdsList");
			ArrayList<String> bizUnitNameList = data.getStringArrayListExtra("bizUnitNameList");
			shareAllUsers = data.getStringExtra("shareAllUser");
			// The label shows the all-users marker followed by the picked names. The ids are saved
			// separately without the marker, which is kept in shareAllUsers.
			String shareNames = joinShareNames(shareAllUsers, displayNameList,
					bizUnitNameList);
			noticeRangeText.setText(shareNames);
			answerUserContent.setText(shareNames);
			voteRangeText.setText(shareNames);
			// Example: users [a, b] and units [u] give "a,b,u".
			userIds2 = joinUserIds(userIdsList, bizUnitIdsList);
		} else if (requestCode == 5001
				&& resultCode == GoldRewardActivity.RESULT_REWARD) {// 悬赏信息
			// A missing extra falls back to 0, so rewardValue becomes "0".
			rewardValue = String.valueOf(data.getIntExtra("goldValue", 0));
			rewardIntegrate.setText(rewardValue);
		} else if (requestCode == 5020
				&& resultCode == 1100) {
			ArrayList<String> userIdsList = data.getStringArrayListExtra("userIdsList");
			ArrayList<String> displayNameList = data.getStringArrayListExtra("displayNameList");
			ArrayList<String> bizUnitIdsList = data.getStringArrayListExtra("bizUnitIdsList");
			ArrayList<String> bizUnitNameList = data.getStringArrayListExtra("bizUnitNameList");
			shareAllReturnUsers = data.getStringExtra("shareAllUser");
			String shareNames = joinShareNames(shareAllReturnUsers,
					displayNameList, bizUnitNameList);
			noticeReturnRangeText.setText(shareNames);
			noticeReceiptUsers = joinUserIds(userIdsList, bizUnitIdsList);
		}
	}

	/**
	 * Comma-joins the names through joinUserIds, then puts shareAll in front. Example: shareAll
	 * "X", names [p] and units [q] give "X,p,q". An empty shareAll returns just "p,q", and when
	 * both are empty the result is the empty join.
	 */
	private String joinShareNames(String shareAll, ArrayList<String> names,
			ArrayList<String> bizUnitName) {
		String share = joinUserIds(names, bizUnitName);
		if (TextUtils.isEmpty(shareAll)) {
			shareAll = share;
		} else if (!TextUtils.isEmpty(share)) {
			shareAll = shareAll + "," + share;
		}
		return shareAll;
	}

	/**
	 * Appends every id followed by a comma, then drops the final comma. Null lists are skipped,
	 * and two null or empty lists give "".
	 */
	private String joinUserIds(ArrayList<String> userIdsList,
			ArrayList<String> bizUnitIdsList) {
		StringBuffer sb = new StringBuffer();
		if (userIdsList != null) {
			for (String deskMateId : userIdsList) {
				sb.append(deskMateId).append(",");
			}
		}
		if (bizUnitIdsList != null) {
			for (String deskMateId : bizUnitIdsList) {
				sb.append(deskMateId).append(",");
			}
		}
		String idsStr = sb.length() > 0 ? sb.substring(0, sb.length() - 1)
				: sb.toString();
		return idsStr;
	}

	// 加载汇报的日期列表
	private void loadReportDates(String url) {
		// Loads the period choices for week or month reports into reportTimeOptions and builds the
		// parallel label array. An error response only shows a toast, and an empty or null list
		// leaves both the labels and the current selection untouched.
		HttpUtils.request(url, null, new JsonResponseHandler() {
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(FreshEditActivity.this,JsonUtil.getErrorMessage(response));
				} else {
					reportTimeOptions = JsonUtil.fromJson(response,new TypeToken<List<Map<String, String>>>() {
					});

					if (reportTimeOptions != null&& reportTimeOptions.size() > 0) {
						reportTimeLabels = new String[reportTimeOptions.size()];
						for (int i = 0; i < reportTimeOptions.size(); i++) {
							reportTimeLabels[i] = reportTimeOptions.get(i).get("label");
						}
						if (TextUtils.isEmpty(reportTime)) {
							reportTime = reportTimeOptions.get(0).get("value");
							reportTimeText.setText(reportTimeLabels[0]);
						}
					}
				}
			}
		});
	}

	/**
	 * Sets accountBalance from the userGoldValue key. On an error response it stays -1, which
	 * keeps the reward screen closed; a missing key gives null, which parseInt rejects.
	 */
	private void loadUserGoldValue() {
		HttpUtils.post("mobileApp/getUserGoldValue", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				if (JsonUtil.hasError(result)) {
					ToastUtils.showText(FreshEditActivity.this, JsonUtil.getErrorMessage(result));
				} else {
					accountBalance = Integer.parseInt(JsonUtil.parseToMap(result).get("userGoldValue"));
				}
			}
		});
	}

	/**
	 * An empty userGoldPool marks the pool unavailable and sets rewardPool to 0. A pool equal to
	 * Integer.MAX_VALUE is read as uncapped, and all three values are passed to
	 * GoldRewardActivity.
	 */
	private void loadUserGoldPool() {
		HttpUtils.post("mobileApp/getUserGoldPool", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				String pool = JsonUtil.parseToMap(result).get("userGoldPool");
				poolAvailable = !TextUtils.isEmpty(pool);
				rewardPool = poolAvailable ? Integer.parseInt(pool) : 0;
				uncapped = rewardPool == Integer.MAX_VALUE;
			}
		});
	}

	/**
	 * These hooks give the inherited code this screen's views. The content box is whichever one
	 * last had focus, so attachments and text go to the box the user is working in.
	 */
	@Override
	protected EditText getContentEdit() {
		return inputEdit;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected LinearLayout getAttachLayout() {
		return attachContainer;
	}

	@Override
	protected LinearLayout getVoiceLayout() {
		return voiceContainer;
	}

	@Override
	protected LinearLayout getPhotoLayout() {
		return photoContainer;
	}

	@Override
	protected WorkToolbar getToolbar() {
		return bottomToolbar;
	}

	/**
	 * After the base behavior, opens the tag picker with the current tag text. Request 2004 is not
	 * matched in this class's onActivityResult and only reaches super.
	 */
	@Override
	protected void onAttachImage() {
		super.onAttachImage();
		Intent intentTags = new Intent(FreshEditActivity.this,
				SelectTagActivity.class);// 选择标签
		intentTags.putExtra("entityName", "Feed");
		intentTags.putExtra("tags", tagContent.getText().toString());
		startActivityForResult(intentTags, 2004);
		ActivityTransitionUtils.applyEnterTransition(FreshEditActivity.this);
	}

	@Override
	protected void setTags(String tag) {
		super.setTags(tag);
		if (tag != null && !"".equals(tag)) {
			this.tagContent.setText(tag);
			this.tagsLayout.setVisibility(View.VISIBLE);
			this.tagSplit.setVisibility(View.VISIBLE);
		} else {
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Only gaining focus changes inputEdit, but the toolbar is pointed at inputEdit on every focus
	 * change, including loss of focus.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			inputEdit = (EditText) view;
		}
		bottomToolbar.setInputEditText(inputEdit);
	}

	/**
	 * Starts a location fix and shows the position row only while locationEnabled is true. The
	 * close button sets it back to true.
	 */
	@Override
	protected void onAttachVoice() {
		super.onAttachVoice();
		if (locationEnabled) {
			positionLayout.setVisibility(View.VISIBLE);
			positionClose.setVisibility(View.VISIBLE);
			startLocation();
		}

	}

	/**
	 * Shows a non-empty address in the static views. It fills location and locationData only where
	 * they are still empty, so values loaded from the post or set earlier are kept. Example:
	 * longitude "1" and latitude "2" give "1,2".
	 */
	public static void restoreLocation(String address, String longitude,
			String latitude) {
		if (address != null && !address.equals("")) {//地址不为空,显示定位的布局

			positionText.setText(address);
			positionLayout.setVisibility(View.VISIBLE);
			positionClose.setVisibility(View.VISIBLE);
		}
		
		if(TextUtils.isEmpty(location)){
			location = address;
		}
		
		if(TextUtils.isEmpty(locationData)){
			locationData = longitude + "," + latitude;
		}
	}

	private LocationClient locationClient;
	LocationListenerImpl locationListener = new LocationListenerImpl(
			"freshEditActivity");
	private boolean locationEnabled = true;
	/**
	 * Stored as "longitude,latitude" text. It is static so restoreLocation can set it, and
	 * onCreate clears it.
	 */
	private static String locationData;
	private static String location;

	/**
	 * Stops any earlier client first, so only one client is registered with the listener. It turns
	 * GPS on, asks for the full address with a 500 scan span, then starts the client and requests
	 * a fix.
	 */
	public void startLocation() {
		stopLocationClient();
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// whether use gps
		option.setCoorType("bd09ll");// accept coordinates : bd09ll(baidu)
		option.setAddrType("all");
		option.setScanSpan(500);
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();

	}

	/**
	 * Does nothing when there is no client; otherwise it unregisters the listener, stops the
	 * client and drops the reference so the next start builds a new one.
	 */
	private void stopLocationClient() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
			locationClient = null;
		}
	}

	/**
	 * Fills entityData with the fields every type shares, adds type-specific fields and checks,
	 * and posts everything to mobileFresh/update. Each failed check shows a toast and returns
	 * without sending. When the inherited canUpload is false, only a wait message is shown.
	 */
	private void submitFresh(int freshType) {
		boolean isEmpty = true;
		if (canUpload) {// 上传添加动态
			RequestParams params = new RequestParams();
			Map<String, String> entityData = new HashMap<String, String>();
			entityData.put("activityId", activityId);
			entityData.put("systemTypeCode", "6");
			entityData.put("finished", "1");
			entityData.put("content", firstContent.getText().toString());
			entityData.put("freshType", String.valueOf(freshType));
			entityData.put("tags", tags);
			// The buffers hold URL lists joined with FileDownloader.ITEM_SEPARATOR, seeded by
			// loadFreshData and changed by the inherited attachment code.
			entityData.put("voiceFileUrl", voiceBuffer.toString());
			entityData.put("attachmentFileUrl", attachBuffer.toString());
			entityData.put("photoFileUrl", photoBuffer.toString());
			entityData.put("isPrivate", String.valueOf(bottomToolbar.getPrivacyValue()));
			entityData.put("locationData", locationData);
			entityData.put("location", location);

			String content;
			// Report content is a FreshReportContent JSON of both boxes. It is built for every
			// type but used only by types 4 to 6, which replace "content" with it.
			FreshReportContent model = new FreshReportContent();
			model.setSumUp(firstContent.getText().toString());
			model.setPlan(secondContent.getText().toString());
			content = JsonUtil.toJson(model);

			// If StringUtils.containsValidChar is true for either box, the save stops with the
			// emoji toast before any type-specific checks.
			if (StringUtils.containsValidChar(firstContent.getText().toString())
					|| StringUtils.containsValidChar(secondContent.getText().toString())) {
				ToastUtils.showToast(FreshEditActivity.this, "暂不支持第三方emoji表情，请使用系统自带表情");
				return;
			} else {
				// Starts from the first box alone; only the report types also look at the second
				// box.
				isEmpty = TextUtils.isEmpty(firstContent.getText().toString());

				switch (freshType) {
					case 0:// 普通分享
						break;
					case 1:// 赏金悬赏
						// For a question post the asked ids and the reward are stored in
						// entityData, and the reward is also sent as the separate goldValue
						// parameter.
						entityData.put("askUserAndUnit", userIds2);
						entityData.put("askRewardValue", String.valueOf(rewardValue));
						params.put("goldValue", rewardValue);
						if (!TextUtils.isEmpty(shareAllUsers)) {// 不为空
							params.put("askForAll", "true");
						}
						break;
					case 2:// 投票动态初始化参数
						// The vote options must pass collectVoteOptions first. Any voteType above
						// 0 is sent as 1. For voteType 2 the limit becomes the option count.
						// Example: 4 options (5 children) with voteType 2 send voteMultLimit 4.
						if (collectVoteOptions()) {
							entityData.put("voteOptions", JsonUtil.toJson(voteOptions));
							entityData.put("voteType", String.valueOf((voteType > 0) ? 1 : 0));
							entityData.put("voteMultLimit", String.valueOf(this.voteType == 2 ? (this.voteOptionsLayout.getChildCount() - 1) : voteMultiLimit));
							entityData.put("votePrivate", String.valueOf(votePrivate));
							entityData.put("voteUserAndUnit", userIds2);
							if (TextUtils.isEmpty(reportTime)) {
								ToastUtils.showToast(FreshEditActivity.this, R.string.vote_time_not_empty);
								return;
							}
							// reportTime holds the vote end text here; DateUtil.parseDate turns it
							// into a Date and getTime gives epoch milliseconds.
							entityData.put("voteDeadline", String.valueOf(DateUtil.parseDate(reportTime).getTime()));
							if (!TextUtils.isEmpty(shareAllUsers)) {// 不为空
								params.put("voteForAll", "true");
							}
							// A vote needs a range: either picked ids or the all-users marker.
							if (TextUtils.isEmpty(userIds2) && TextUtils.isEmpty(shareAllUsers)) {
								ToastUtils.showToast(FreshEditActivity.this, R.string.vote_range_not_empty);
								return;
							}
						} else {
							return;
						}
						break;
					case 3:// 公告
						entityData.put("noticeUserAndUnit", userIds2);
						entityData.put("noticeIsReceipt", noticeReceipt);
						entityData.put("noticeReceiptUserAndUnit", noticeReceiptUsers);
						if (!TextUtils.isEmpty(shareAllUsers)) {// 不为空
							params.put("noticeForAll", "true");
						}
						if (!TextUtils.isEmpty(shareAllReturnUsers)) {// 不为空
							params.put("noticeReceiptForAll", "true");
						}
						// -1 means no deadline was chosen, whether loaded or picked.
						if (noticeDateIndex == -1) {
							ToastUtils.showToast(FreshEditActivity.this, R.string.end_time_not_empty);
							return;
						}
						if (noticeDateIndex == 4) {
							entityData.put("noticeDeadline", String.valueOf(DateUtil.parseDate(noticeDeadlineSel).getTime()));
						} else {
							// A fixed period adds whole days to the current time, with 86400000 ms
							// per day. Example: "7" gives now + 604800000.
							entityData.put("noticeDeadline", String.valueOf(System.currentTimeMillis() + 86400000 * Integer.parseInt(noticeDeadlineSel)));
						}
						entityData.put("noticeDeadlineSel", noticeDeadlineSel);
						break;
					// All three report types save the same way. The approver and time are
					// required, and content becomes the JSON of both boxes.
					case 6:
					case 4:
					case 5:
						// A report counts as empty only when both boxes are empty. Example: an
						// empty summary with a filled plan is accepted.
						isEmpty = isEmpty ? TextUtils.isEmpty(secondContent.getText().toString())
								: isEmpty;
						entityData.put("reportApprover", userIds2);
						entityData.put("content", content);
						params.put("reportTime", reportTime);
						if (TextUtils.isEmpty(userIds2)) {
							ToastUtils.showToast(FreshEditActivity.this, R.string.mark_people_not_empty);
							return;
						}
						if (TextUtils.isEmpty(reportTime)) {
							ToastUtils.showToast(FreshEditActivity.this, R.string.report_time_not_empty);
							return;
						}
						break;
				}
			}

			// Share, question, vote and notice posts need text in the first box; a report needs
			// text in either box.
			if (isEmpty) {
				ToastUtils.showToast(FreshEditActivity.this, R.string.content_not_empty);
				return;
			}

			// entityData travels as a single JSON string, and the work team list is always sent
			// empty.
			params.add("entityData", JsonUtil.toJson(entityData));
			params.add("sharedWorkTeamIds", "[]");

			// userIds and bizUnitIds come from the inherited share state, which loadFreshData
			// seeds from sharingAtId. A null list is sent as "".
			params.add("sharedUserIds", userIds == null ? "" : JsonUtil.toJson(userIds));
			params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtil.toJson(bizUnitIds));
			params.add("shareAll", shareAllUser);
			HttpUtils.request("mobileFresh/update", params, new JsonResponseHandler() {
				public void onSuccess(String response) {
					if (JsonUtil.isErrorResponse(response)) {
						ToastUtils.showToast(FreshEditActivity.this, JsonUtil.getErrorMessage(response));
					} else {
						// On success the screen returns result code 5007 and closes; on an error
						// response it stays open with the server message.
						setResult(5007);
						finish();
					}
				}
			});
		} else {
			ToastUtils.showToast(FreshEditActivity.this, R.string.please_just_wait);
		}
	}

	private void loadFreshData() {
		// Asks queryListView for a single Fresh record (firstResult 0, maxResults 1) whose
		// activityId matches, naming the wanted fields joined by "@@@".
		DialogUtils.showLoadingWithTimeout(this).show();
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Fresh");
		params.put("fieldNames",
				"location" + "@@@" +
						"content" + "@@@" +
						"createdOn" + "@@@" +
						"modifiedOn" + "@@@" +
						"systemTypeCode" + "@@@" +
						"principalId" + "@@@" +
						"voiceFileUrl" + "@@@" +
						"photoFileUrl" + "@@@" +
						"attachmentFileUrl" + "@@@" +
						"reminderTime" + "@@@" +
						"owningUser" + "@@@" +
						"isPrivate" + "@@@" +
						"endTime" + "@@@" +
						"beginTime" + "@@@" +
						"commentCount" + "@@@" +
						"sharingCount" + "@@@" +
						"todoCount" + "@@@" +
						"taskCount" + "@@@" +
						"likeCount" + "@@@" +
						"attachmentCount" + "@@@" +
						"locationData" + "@@@" +
						"tags" + "@@@" +
						"createdBy" + "@@@" +
						"reminderMinutes" + "@@@" +
						"accountId.shortName" + "@@@" +
						"owningUser" + "@@@" +
						"goldRewardCount" + "@@@" +
						"deadline" + "@@@" +
						"freshType" + "@@@" +
						"askRewardValue" + "@@@" +
						"askRewardUser" + "@@@" +
						"voteOptions" + "@@@" +
						"voteType" + "@@@" +
						"voteMultLimit" + "@@@" +
						"votePrivate" + "@@@" +
						"voteDeadline" + "@@@" +
						"noticeIsReceipt" + "@@@" +
						"noticeDeadline" + "@@@" +
						"reportApprover" + "@@@" +
						"reportStartTime" + "@@@" +
						"reportEndTime" + "@@@" +
						"reportStatus" + "@@@" +
						"askUserAndUnit" + "@@@" +
						"voteUserAndUnit" + "@@@" +
						"voteSuccessUserAndUnit" + "@@@" +
						"noticeUserAndUnit" + "@@@" +
						"noticeReceiptUserAndUnit" + "@@@" +
						"noticeReadUserAndUnit" + "@@@" +
						"noticeDeadlineSel" + "@@@" +
						"reportTimeSel"
		);
		params.put("entityId", activityId);
		// The id is escaped with quoteLiteral before it is placed inside the quoted criteria text.
		params.put("criteria",
				String.format(" (activityId='%s') order by createdOn desc ", quoteLiteral(activityId))
		);
		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					public void onSuccess(String response) {
						// On an error response only a toast is shown. dismissLoadingDialog is
						// called on the success branch only.
						if (JsonUtil.isErrorResponse(response)) {
							Toast.makeText(FreshEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
						} else {
							DialogUtils.dismissLoadingDialog();
							LogUtils.logError("response", response);
							DynamicListViewJsonEntity dynamicLitJsonEntity = JsonUtil
									.parseDynamicList(response);
							// An empty result is treated as having no access and closes the
							// screen.
							if (dynamicLitJsonEntity.getData().size() < 1) {
								ToastUtils.showToast(FreshEditActivity.this,"您暂无权限访问");
								finish();
							} else {
								Map<String, String> dataJsonMap = dynamicLitJsonEntity.getData().get(0);
								// The same map is kept in freshData so checkUnsavedChanges can
								// compare against it later.
								freshData = dynamicLitJsonEntity.getData().get(0);

								// 录音文件部分
								String dataVoiceUrl = dataJsonMap.get("voiceFileUrl");
								// 图片文件
								String dataPhotoUrl = dataJsonMap.get("photoFileUrl");
								// 附件
								String dataAttachUrl = dataJsonMap.get("attachmentFileUrl");
								// 标签
								String dataTags = dataJsonMap.get("tags");
								// 内容
								String dataContent = dataJsonMap.get("content");
								// 地址位置
								String dataLocationData = dataJsonMap.get("locationData");
								// 位置
								String dataLocation = dataJsonMap.get("location");
								// 附件大小
								String dataAttachmentFileSizes = dataJsonMap.get("attachmentFileSizes");
								// 语音录制时长
								String dataVoiceDurations = dataJsonMap.get("voiceDurations");
								// 共享范围
								String dataSharingAtId = dataJsonMap.get("sharingAtId");
								// 是否是私有
								String dataIsPrivate = dataJsonMap.get("isPrivate");
								// 赏金悬赏的值
								String dataaskRewardValue = dataJsonMap.get("askRewardValue");
								// 投票截止日期
								String dataVoteDeadline = dataJsonMap.get("voteDeadline");
								// For reportApprover and the ...UserAndUnit fields, the plain key
								// is the text shown on screen and the "-value" key holds the ids
								// that go into userIds2.
								String dataReportEndTime = dataJsonMap.get("reportApprover");// 审批人
								String dataReportEndTimeValue = dataJsonMap.get("reportApprover-value");
								String dataReportTimeSel = dataJsonMap.get("reportTimeSel");// 提交时间
								String dataVoteOptions = dataJsonMap.get("voteOptions");
								String dataVoteType = dataJsonMap.get("voteType");
								String dataVoteMultLimit = dataJsonMap.get("voteMultLimit");
								String dataVotePrivate = dataJsonMap.get("votePrivate");
								String dataVoteUserAndUnit = dataJsonMap.get("voteUserAndUnit");
								String dataVoteUserAndUnitValue = dataJsonMap.get("voteUserAndUnit-value");
								String dataNoticeUserAndUnit = dataJsonMap.get("noticeUserAndUnit");
								String dataNoticeUserAndUnitValue = dataJsonMap.get("noticeUserAndUnit-value");
								String dataNoticeReceiptUserAndUnit = dataJsonMap.get("noticeReceiptUserAndUnit");
								String dataNoticeReceiptUserAndUnitValue = dataJsonMap.get("noticeReceiptUserAndUnit-value");
								String dataNoticeIsReceipt = dataJsonMap.get("noticeIsReceipt");
								String dataNoticeDeadlineSel = dataJsonMap.get("noticeDeadlineSel");
								String dataAskUserAndUnit = dataJsonMap.get("askUserAndUnit");
								String dataAskUserAndUnitValue = dataJsonMap.get("askUserAndUnit-value");

								String dataFreshType = dataJsonMap.get("freshType");

								// 动态的类型
								freshType = Integer.parseInt(dataFreshType);

								// 动态可见范围内容
								Map<String, String> maps = JsonUtil
										.parseToMap(dataSharingAtId);
								// 未经分享页选择时基类的列表还未建
								if (maps != null && userIds == null) {
									userIds = new ArrayList<String>();
									displayNames = new ArrayList<String>();
									bizUnitIds = new ArrayList<String>();
									bizUnitNames = new ArrayList<String>();
								}
								if (maps != null) {
									for (String key : maps.keySet()) {
										if (key.startsWith("027-")) {
											userIds.add(key);
											displayNames.add(maps.get(key));
										}

										if (key.startsWith("030-")) {
											bizUnitIds.add(key);
											bizUnitNames.add(maps.get(key));
										}

									}

								}

								// "-1" is passed through as privacy -1; any other value, including
								// null, becomes 0.
								if ("-1".equals(dataIsPrivate)) {
									bottomToolbar.initPrivacy(-1, "Fresh", freshType);
								} else {
									bottomToolbar.initPrivacy(0, "Fresh", freshType);
								}
								if (dataPhotoUrl != null
										&& !"".equals(dataPhotoUrl)) {
									photoLayout.setVisibility(View.VISIBLE);
									String[] dataPhotoUrls = dataPhotoUrl
											.split(FileDownloader.SEPARATOR_REGEX);
									// Each photo URL is added only once: the buffer gets the URL
									// plus the separator and photoPaths gets the URL, so a
									// repeated URL in the stored list is skipped.
									for (String url : dataPhotoUrls) {
										if (!photoPaths.contains(url)) {

											photoBuffer
													.append(url
															+ FileDownloader.ITEM_SEPARATOR);
											photoPaths.add(url);
											addPhotoView(photoContainer, url,
													"fileUri");
										}
									}
								}

								// Attachments need both URLs and sizes, matched by index, so the
								// size list must be at least as long as the URL list.
								if (dataAttachUrl != null
										&& !"".equals(dataAttachUrl)
										&& dataAttachmentFileSizes != null
										&& !"".equals(dataAttachmentFileSizes)
								) {
									attachLayout.setVisibility(View.VISIBLE);
									String[] dataAttachUrls = dataAttachUrl
											.split(FileDownloader.SEPARATOR_REGEX);
									String[] tempAttachmentFileSizes = dataAttachmentFileSizes
											.split(FileDownloader.SEPARATOR_REGEX);
									for (int i = 0; i < dataAttachUrls.length; i++) {
										attachBuffer
												.append(dataAttachUrls[i]
														+ FileDownloader.ITEM_SEPARATOR);
										addAttachView(attachContainer,
												dataAttachUrls[i],
												tempAttachmentFileSizes[i],
												"attachPathUrl");
									}
								}

								// Voice files pair URLs with durations by index in the same way,
								// so both lists must line up.
								if (dataVoiceUrl != null
										&& !"".equals(dataVoiceUrl)
										&& dataVoiceDurations != null
										&& !"".equals(dataVoiceDurations)) {
									voiceLayout.setVisibility(View.VISIBLE);
									String[] dataVoiceUrls = dataVoiceUrl
											.split(FileDownloader.SEPARATOR_REGEX);
									String[] tempVoiceDurations = dataVoiceDurations
											.split(FileDownloader.SEPARATOR_REGEX);
									for (int i = 0; i < dataVoiceUrls.length; i++) {
										voiceBuffer.append(
												dataVoiceUrls[i]
														+ FileDownloader.ITEM_SEPARATOR
										);
										addVoiceView(voiceContainer,
												dataVoiceUrls[i],
												tempVoiceDurations[i],
												"voicePathUrl"
										);
									}
								}

								if (!"".equals(dataTags) && null != dataTags) {
									tags = dataTags;
									tagContent.setText(dataTags);
									tagsLayout.setVisibility(View.VISIBLE);
									tagSplit.setVisibility(View.VISIBLE);
								} else {
									tagsLayout.setVisibility(View.GONE);
									tagSplit.setVisibility(View.GONE);
								}

								// 位置部分
								if (!"".equals(dataLocation) && null != dataLocation) {
									location = dataLocation;
									positionLayout.setVisibility(View.VISIBLE);
									positionText.setText(dataLocation);
									positionClose.setVisibility(View.VISIBLE);
								}
								// 地址位置
								if (!"".equals(dataLocationData) && null != dataLocationData) {
									locationData = dataLocationData;
								}

								// 内容
								int resId;

								// Types 4, 5 and 6 store content as FreshReportContent JSON split
								// across the two boxes; the others store plain text in the first
								// box. Emoji codes are replaced before display in both cases.
								if (6 != freshType && 4 != freshType && 5 != freshType) {
									firstContent.setText(EmojiManager.getInstance().replaceEmoji(FreshEditActivity.this, dataContent));
								} else {
									FreshReportContent model = JsonUtil.fromJson(dataContent, new TypeToken<FreshReportContent>() {
									});
									firstContent.setText(EmojiManager.getInstance().replaceEmoji(FreshEditActivity.this, model.getSumUp()));
									secondContent.setText(EmojiManager.getInstance().replaceEmoji(FreshEditActivity.this, model.getPlan()));
								}

								// Sets the title string and the type-specific sections, and seeds
								// the shared fields that submitFresh and checkUnsavedChanges read.
								switch (freshType) {
									case 0:
										centerLayout.setVisibility(View.GONE);
										resId = R.string.edit_share;
										break;
									case 1:
										rewardLayout.setVisibility(View.VISIBLE);
										reportTimeLayout.setVisibility(View.GONE);
										resId = R.string.edit_questions_and_answers;
										rewardValue = dataaskRewardValue;
										rewardIntegrate.setText(dataaskRewardValue);
										//设置@某人
										answerUserContent.setText(dataAskUserAndUnit);
										userIds2 = dataAskUserAndUnitValue;
										break;
									case 2:
										voteLayout.setVisibility(View.VISIBLE);
										questionAnswerLayout.setVisibility(View.GONE);
										voteRangeText.setText(dataVoteUserAndUnit);
										userIds2 = dataVoteUserAndUnitValue;
										voteEndTimeText.setText(dataVoteDeadline);
										reportTime = dataVoteDeadline;
										voteType = Integer.parseInt(dataVoteType);
										// Only 1 means multi-select on load, with its stored
										// limit; any other value gets a limit of 1.
										if (voteType == 1) {
											voteMultiLimit = Integer.parseInt(dataVoteMultLimit);
											voteTypeText.setText("多选," + voteMultiLimit);
										} else {
											voteMultiLimit = 1;
											voteTypeText.setText("单选");
										}

										votePrivate = Integer.parseInt(dataVotePrivate);// 是否公开
										if (votePrivate == 0) {
											votePrivacyText.setText(R.string.vote_publicity);
										} else {
											votePrivacyText.setText(R.string.vote_anonymous);
										}

										List<FreshVoteOptionEntity> options = JsonUtil.fromJson(dataVoteOptions,
												new TypeToken<List<FreshVoteOptionEntity>>() {
												}
										);

										// The layout starts with two blank option rows. Both are
										// removed so the loaded options replace them, each
										// inserted before the add row.
										voteOptionsLayout.removeViewAt(0); // 移除前两项
										voteOptionsLayout.removeViewAt(0);

										for (int i = 0; i < options.size(); i++) {
											addVoteOption(true, options.get(i));
										}
										resId = R.string.edit_vote;
										break;
									case 3:
										questionAnswerLayout.setVisibility(View.GONE);
										noticeLayout.setVisibility(View.VISIBLE);
										resId = R.string.edit_notice;
										noticeRangeText.setText(dataNoticeUserAndUnit);
										userIds2 = dataNoticeUserAndUnitValue;
										noticeReceipt = dataNoticeIsReceipt;
										// Only "1" shows the receipt range and its ids; anything
										// else shows the off icon and hides the row.
										if ("1".equals(noticeReceipt)) {
											noticeReturnRangeText.setText(dataNoticeReceiptUserAndUnit);
											noticeReceiptUsers = dataNoticeReceiptUserAndUnitValue;
											noticeReturnIcon.setText("\ue834");
											noticeReturnRangeLayout.setVisibility(View.VISIBLE);
										} else {
											noticeReturnIcon.setText("\ue835");
											noticeReturnRangeLayout.setVisibility(View.GONE);
										}
										noticeDeadlineSel = dataNoticeDeadlineSel;
										// Maps the stored day count back to the dialog index used
										// in onClick. Any other value is taken as a custom date
										// with index 4.
										if ("1".equals(noticeDeadlineSel)) {
											noticeDateIndex = 0;
											noticeDateText.setText(R.string.one_day);
										} else if ("3".equals(noticeDeadlineSel)) {
											noticeDateIndex = 1;
											noticeDateText.setText(R.string.three_day);
										} else if ("7".equals(noticeDeadlineSel)) {
											noticeDateIndex = 2;
											noticeDateText.setText(R.string.one_week);
										} else if ("21".equals(noticeDeadlineSel)) {
											noticeDateIndex = 3;
											noticeDateText.setText(R.string.three_week);
										} else {
											noticeDateIndex = 4;
											noticeDateText.setText(noticeDeadlineSel);
										}
										break;
									case 4:
										firstContent.setHint(R.string.input_last_week_summary);// 输入上周总结
										secondContent.setHint(R.string.input_this_week_plan);// 输入本周计划
										resId = R.string.edit_week_report;
										showReportFields();
										// Week and month reports take their time choices from the
										// server. The post keeps its stored period; loadReportDates
										// preselects the first entry only when there is none.
										reportTime = dataReportTimeSel;
										// A stored period that is missing from the server list
										// still shows its own text here, because loadReportDates
										// keeps a non-empty reportTime.
										reportTimeText.setText(dataReportTimeSel);
										loadReportDates("mobileFresh/getWeekReportDateList");
										answerUserContent.setText(dataReportEndTime);// 上报给谁
										userIds2 = dataReportEndTimeValue;
										break;
									case 5:
										firstContent.setHint(R.string.input_last_month_summary);// 输入上月总结
										secondContent.setHint(R.string.input_this_month_plan);// 输入本月计划
										resId = R.string.edit_month_report;
										showReportFields();
										reportTime = dataReportTimeSel;
										reportTimeText.setText(dataReportTimeSel);
										loadReportDates("mobileFresh/getMonthReportDateList");
										answerUserContent.setText(dataReportEndTime);
										userIds2 = dataReportEndTimeValue;
										break;
									case 6:
										firstContent.setHint(R.string.input_today_summary);// 输入今日总结
										secondContent.setHint(R.string.input_tomorrow_plan);// 输入明日计划
										resId = R.string.edit_day_report;
										showReportFields();
										answerUserContent.setText(dataReportEndTime);
										userIds2 = dataReportEndTimeValue;
										reportTime = dataReportTimeSel;
										reportTimeText.setText(dataReportTimeSel);
										break;
									default:
										resId = R.string.edit_fresh;
										break;
								}

								// Every branch, including default, sets resId before it is used
								// here.
								titleText.setText(resId);
							}
						}
					}
				}
		);
	}

	/**
	 * Doubles each single quote so the id stays one literal inside the criteria text. Example: a'b
	 * becomes a''b. Null stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Decides whether leaving needs a prompt by comparing the current state with freshData. While
	 * freshData is not loaded the screen just closes. Vote posts and unknown types always count
	 * as changed.
	 */
	private void checkUnsavedChanges(int freshType) {
		if (freshData == null) {
			finish();
			return;
		}
		// The stored strings are called on directly below, so any of these keys missing from
		// freshData makes the comparison throw.
		String dataTags = freshData.get("tags");
		String dataVoiceUrl = freshData.get("voiceFileUrl");
		String dataPhotoUrl = freshData.get("photoFileUrl");
		String dataAttachUrl = freshData.get("attachmentFileUrl");
		String dataIsPrivate = freshData.get("isPrivate");
		String dataLocationData = freshData.get("locationData");
		String dataLocation = freshData.get("location");
		String dataContent = freshData.get("content");

		// When a stored URL list ends with ITEM_SEPARATOR, three characters are cut from its end.
		// The current buffers are trimmed the same way below, so both sides are compared in the
		// same form.
		if (dataVoiceUrl.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			dataVoiceUrl = dataVoiceUrl.substring(0, dataVoiceUrl.length() - 3);
		}
		if (dataPhotoUrl.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			dataPhotoUrl = dataPhotoUrl.substring(0, dataPhotoUrl.length() - 3);
		}
		if (dataAttachUrl.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			dataAttachUrl = dataAttachUrl.substring(0,
					dataAttachUrl.length() - 3);
		}

		// A null buffer counts as "".
		String newVoiceBuffer = voiceBuffer == null ? "" : voiceBuffer
				.toString();
		String newPhotoBuffer = photoBuffer == null ? "" : photoBuffer
				.toString();
		String newAttachBuffer = attachBuffer == null ? "" : attachBuffer
				.toString();

		if (newVoiceBuffer.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			newVoiceBuffer = newVoiceBuffer.substring(0,
					newVoiceBuffer.length() - 3);
		}
		if (newPhotoBuffer.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			newPhotoBuffer = newPhotoBuffer.substring(0,
					newPhotoBuffer.length() - 3);
		}
		if (newAttachBuffer.endsWith(FileDownloader.ITEM_SEPARATOR)) {
			newAttachBuffer = newAttachBuffer.substring(0,
					newAttachBuffer.length() - 3);
		}

		// Each comparison is chained, so the first difference decides the result. Current values
		// that are null compare as "".
		boolean isUnchanged = dataTags.equals(tags == null ? "" : tags);
		isUnchanged = isUnchanged && dataVoiceUrl.equals(newVoiceBuffer);
		isUnchanged = isUnchanged && dataPhotoUrl.equals(newPhotoBuffer);
		isUnchanged = isUnchanged && dataAttachUrl.equals(newAttachBuffer);
		// Privacy is compared as text, so the stored value must match the toolbar's number written
		// as a string.
		isUnchanged = isUnchanged && dataIsPrivate.equals(String.valueOf(bottomToolbar.getPrivacyValue()));
		isUnchanged = isUnchanged && dataLocationData.equals(locationData == null ? "" : locationData);
		isUnchanged = isUnchanged && dataLocation.equals(location == null ? "" : location);

		switch (freshType) {
			case 0:
				String targetContent = firstContent.getText().toString();
				isUnchanged = isUnchanged && dataContent.equals(targetContent);
				break;
			case 1:
				// For a question post the asked ids and the reward must also match the stored
				// "-value" and askRewardValue.
				String userValue = freshData.get("askUserAndUnit-value");
				String rewardValue = freshData.get("askRewardValue");
				targetContent = firstContent.getText().toString();
				isUnchanged = isUnchanged && dataContent.equals(targetContent);
				isUnchanged = isUnchanged && userValue.equals(userIds2 == null ? "" : userIds2);
				isUnchanged = isUnchanged && rewardValue.equals(this.rewardValue == null ? "" : String.valueOf(this.rewardValue));
				break;
			case 2:
				// Vote posts always count as changed, so leaving a vote always shows the prompt.
				isUnchanged = false;
				break;
			case 3:
				// Notices also compare the range ids, the receipt ids, the receipt flag and the
				// stored deadline selection.
				String noticeUserValue = freshData.get("noticeUserAndUnit-value");
				String noticeReceiptUserAndUnitValue = freshData.get("noticeReceiptUserAndUnit-value");
				String dataNoticeIsReceipt = freshData.get("noticeIsReceipt");
				String dataNoticeDeadlineSel = freshData.get("noticeDeadlineSel");
				targetContent = firstContent.getText().toString();
				isUnchanged = isUnchanged && dataContent.equals(targetContent);
				isUnchanged = isUnchanged && noticeUserValue.equals(userIds2 == null ? "" : userIds2);
				isUnchanged = isUnchanged && noticeReceiptUserAndUnitValue.equals(noticeReceiptUsers == null ? "" : noticeReceiptUsers);
				isUnchanged = isUnchanged && dataNoticeIsReceipt.equals(noticeReceipt == null ? "" : noticeReceipt);
				isUnchanged = isUnchanged && dataNoticeDeadlineSel.equals(noticeDeadlineSel == null ? "" : noticeDeadlineSel);
				break;
			case 4:
			case 5:
			case 6:
				String dataReportApproverValue = freshData.get("reportApprover-value");
				String dataReportTimeSel = freshData.get("reportTimeSel");
				// Reports compare each box with its part of the stored JSON instead of the raw
				// content text, along with the approver ids and the selected time.
				FreshReportContent model = JsonUtil.fromJson(dataContent, new TypeToken<FreshReportContent>() {
				});
				String firstText = firstContent.getText().toString();
				String secondText = secondContent.getText().toString();
				isUnchanged = isUnchanged && model.getSumUp().equals(firstText);
				isUnchanged = isUnchanged && model.getPlan().equals(secondText);
				isUnchanged = isUnchanged && dataReportApproverValue.equals(userIds2 == null ? "" : userIds2);
				isUnchanged = isUnchanged && dataReportTimeSel.equals(reportTime == null ? "" : reportTime);
				break;
			default:
				isUnchanged = false;
				break;
		}

		if (isUnchanged) {
			finish();
		} else {
			// When something has changed, a dialog offers two actions: the first callback saves
			// through submitFresh with the loaded type, and the second closes without saving.
			MessageDialogHelper.showMessageDialog(this,
					"退出此次编辑？退出后将不保存此次编辑内容.", 20,
					"保存", "退出", new ConfirmCallback() {
						@Override
						public void onConfirm() {
							submitFresh(FreshEditActivity.this.freshType);
						}
					}, new ConfirmCallback() {

						@Override
						public void onConfirm() {
							finish();
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		// The location client is stopped and its listener detached before the activity is torn
		// down.
		stopLocationClient();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The system back key runs the same unsaved-changes check as the back button instead of
		// closing at once.
		checkUnsavedChanges(freshType);
	}

}
