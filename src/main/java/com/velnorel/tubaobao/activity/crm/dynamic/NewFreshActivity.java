/*
 * Builds and submits a new feed post of one kind, chosen by the "dynamic_type" intent extra: 0
 * text share, 1 question and answer, 2 vote, 3 notice, 4 weekly, 5 monthly and 6 daily report.
 * onCreate starts the server loads for report statistics and the user's gold balance and pool,
 * then finds the views, binds listeners and shows only the panels for that kind. Taps open pickers
 * or other activities, and their results land in fields through dialog callbacks and
 * onActivityResult. submitFresh reads those fields, checks what the kind requires and posts to
 * mobileFresh/create, finishing with result 5005 on success. Location text arrives through the
 * static setPosition, which writes into static views and fields.
 */
package com.velnorel.tubaobao.activity.crm.dynamic;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.GoldRewardActivity;
import com.velnorel.tubaobao.activity.crm.WorkBaseActivity;
import com.velnorel.tubaobao.activity.crm.account.SelectTagActivity;
import com.velnorel.tubaobao.activity.crm.approval.SelectApproverActivity;
import com.velnorel.tubaobao.activity.crm.event.EventShareActivity;
import com.velnorel.tubaobao.model.crm.account.ContactBean;
import com.velnorel.tubaobao.model.crm.fresh.FreshReportContent;
import com.velnorel.tubaobao.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateTimePickerHelper;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ListDialogUtils;
import com.velnorel.tubaobao.utils.LocationListenerImpl;
import com.velnorel.tubaobao.utils.LoginPreferences;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.click.DebouncedClickListener;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.WorkToolbar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the focus listener of both content edits, so the bottom toolbar writes into
 * whichever edit last gained focus; most clickable views from bindListeners are routed to the
 * overridden onClick.
 */
public class NewFreshActivity extends WorkBaseActivity implements
        View.OnFocusChangeListener {

    // 当前用户黄金币池
    private int userGoldPool = -1;
    // 当前用户黄金币账户
    private int accountBalance = -1;
    // 黄金币池是否无上限
    private boolean uncapped;

    /**
     * Recreated on every startLocation call and released by stopLocationClient, which also runs
     * from onDestroy; null while no lookup is running.
     */
    private LocationClient locationClient;
    /**
     * One listener instance is shared by every client that startLocation creates; it is registered
     * on each new client and unregistered before that client stops.
     */
    LocationListenerImpl locationListener = new LocationListenerImpl("newFreshActivity");

    /**
     * Set true only when the gold pool load returns a non-empty userGoldPool; passed to
     * GoldRewardActivity as "poolIsAvailable".
     */
    private boolean poolAvailable;

    private TextView titleText;// 标题
    private ImageView backButton;// 返回按钮
    private Button saveButton;// 保存按钮
    private EditText firstContentEdit;// 第一内容输入框
    private EditText secondContentEdit;// 第二内容输入框
    private View contentSplitLine;// 两个内容输入框之间的分割线
    /**
     * Points at the edit that last gained focus, starting with the first one; it is handed to the
     * toolbar and returned by getContentEdit, so the base class and the toolbar act on that edit.
     */
    private EditText inputEdit;// 当前输入框

    /**
     * These three views are static so the static setPosition can reach them; every findViews call
     * reassigns them, so they refer to the most recently created instance of this screen.
     */
    private static RelativeLayout positionLayout;// 输入框上方位置水平布局
    private static TextView positionText;// 位置布局中的文本控件
    private static GoogleIconTextView positionCloseIcon;// 位置布局中的关闭按钮

    /**
     * Coordinates as "lat,lon", and the address below, are static and reset to null in onCreate so
     * a previous screen's lookup is not carried over; setPosition fills each only while it is
     * empty, and the position close button clears both.
     */
    private static String locationData;// 定位位置（位置坐标）
    private static String locationAddress;// 定位位置（地址）
    /**
     * onAttachVoice starts a lookup only while this is true; the position close button sets it
     * back to true.
     */
    private boolean locationEnabled = true;// 是否启用了位置功能

    private View tagSplitLine;// 标签布局上方的水平分割线
    private TextView tagContentText;// 标签布局中的文本控件
    private LinearLayout tagsLayout;// 输入框上方标签水平布局
    private GoogleIconTextView tagsCloseIcon;// 标签布局中的关闭按钮

    // 问答，规划以及评估布局
    private RelativeLayout centerLayout;
    /**
     * Hidden for votes and notices; text shares hide the whole centerLayout instead.
     */
    private RelativeLayout questionAnswerReportLayout;
    // 问答以及答复人员布局
    private RelativeLayout answerUserLayout;
    /**
     * The close icon and the no-value icon swap visibility when an approver is chosen; both are
     * hidden when the approver comes preset from a RongIMWorkReport start.
     */
    private GoogleIconTextView answerUserCloseIcon;
    private GoogleIconTextView answerUserNoValueIcon;
    // 问答以及悬赏布局
    private RelativeLayout rewardLayout;

    // 评阅人姓名
    private String reportApproverName;
    // 评阅人id
    private String reportApproverId = null;
    // 黄金币  消耗项
    private int goldValue, costPoolValue, costUserValue;
    // 问答以及悬赏文本控件
    private TextView rewardIntegrateText;
    // 问答子菜单答复人员文本控件
    private TextView answerUserText;
    // 报表时间选择布局
    private RelativeLayout reportTimeLayout;
    // 报表时间文本控件
    private TextView reportTimeText;
    // 周、月报时间查询参数
    private List<Map<String, String>> timeOptions;
    /**
     * Parallel to timeOptions: entry i holds the "label" of timeOptions[i], shown in the period
     * picker, while the chosen index maps back to that entry's "value" for reportTime.
     */
    private String[] timeLabels;
    // 报告所属期
    private String reportTime;
    // 公告布局
    private RelativeLayout noticeLayout;
    // 公告是否需要回执
    private String noticeReceiptFlag = "0";
    // 公告范围布局以及文本控件
    private RelativeLayout noticeRangeLayout;
    /**
     * Shows the joined names of the share range; the same string is also written to answerUserText
     * and voteRangeText because one range is kept per screen.
     */
    private TextView noticeRangeText;
    // 公告回执布局以及文本控件
    private GoogleIconTextView noticeReturnIcon;
    private RelativeLayout noticeReturnRangeLayout;
    private TextView noticeReturnRangeText;
    // 公告日期范围布局，截止时间
    private RelativeLayout noticeDateLayout;
    private TextView noticeDateText;
    /**
     * Holds "1", "3", "7" or "21" days for the preset choices, or the picked date string for a
     * custom deadline, and is sent as noticeDeadlineSel.
     */
    private String noticeDeadlineSel;
    /**
     * Epoch milliseconds of the notice deadline; the default 0 means nothing was picked, and
     * submitFresh refuses a notice in that state.
     */
    private long noticeDeadline;

    // 公告分享范围
    private String shareAllUser2; // 是否全公司
    /**
     * Filled from the range picker result (request 5010) and passed back to it so it can show the
     * current choice; the same lists serve as answer users, notice range or vote range depending
     * on the kind.
     */
    private ArrayList<String> userIdsList;
    private ArrayList<String> displayNameList;
    private ArrayList<String> bizUnitIdsList;
    private ArrayList<String> bizUnitNameList;
    // 回执范围
    private String returnShareAllUser; // 是否全公司
    /**
     * The receipt range of a notice, filled from request 5020 and kept apart from the share range
     * above.
     */
    private ArrayList<String> returnUserIdsList;
    private ArrayList<String> returnDisplayNameList;
    private ArrayList<String> returnBizUnitIdsList;
    private ArrayList<String> returnBizUnitNameList;

    // 动态投票布局
    private RelativeLayout voteLayout;
    /**
     * Holds the option rows followed by the add-item row as its last child, so the number of
     * options is getChildCount() - 1.
     */
    private LinearLayout voteOptionsLayout;
    private RelativeLayout voteAddItemLayout;
    private RelativeLayout voteTypeLayout;
    private TextView voteTypeResultText;
    /**
     * Index picked from vote_option_type_array; index 1 asks for a multiselect limit, and
     * submitFresh sends 1 for any index above 0 and, for index 2, uses every option as the limit.
     */
    private int voteType;
    private RelativeLayout votePrivacyLayout;
    private int votePrivacy;
    private TextView votePrivacyResultText;
    private RelativeLayout voteEndTimeLayout;
    private TextView voteEndTimeText;
    private RelativeLayout voteRangeLayout;
    private TextView voteRangeText;
    /**
     * Kept between 2 and the option count when set from the input dialog, and lowered when options
     * are deleted.
     */
    private int voteMultiLimit;
    /**
     * 投票项数据
     */
    private List<FreshVoteOptionEntity> voteOptions;

    /**
     * The progress bar and the three containers below are handed to the base class through the
     * getters further down.
     */
    private ProgressBar progressBar;// 进度条
    private LinearLayout voiceContainerLayout;// 语音容器容器布局
    private LinearLayout attachContainerLayout;// 附件容器容器布局
    private LinearLayout photoContainerLayout;// 照片容器容器布局

    // 底部工具条
    private WorkToolbar bottomToolbar;
    // 动态类型
    private int freshType;

    /**
     * Used in findViews to read the stored privacy choice for this kind.
     */
    private LoginPreferences localStore;// 本地存储实例
    private Resources resources;// 资源字符串

    // 新增工作报告项目时间布局
    private LinearLayout reportStatisticsItemsLayout;
    /**
     * Receives the "reportLastView" text from loadReportStatistics, with "<br>" turned into line
     * breaks.
     */
    private TextView reportLastViewText;

    // source 来源
    private String fromPageName = "";

    /**
     * Order matters: freshType and fromPageName are read before applyFreshType, since
     * showReportFields checks fromPageName and findViews builds the privacy key from freshType.
     * The loads start before the views exist; the statistics callback writes into views that
     * findViews assigns, so it relies on the response arriving after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_activity_layout);
        resources = getResources();
        shareType = "NewFreshActivity";
        // 接收参数，动态类型
        freshType = getIntent().getIntExtra("dynamic_type", 0);
        // The static location fields outlive the activity, so they are cleared for each new
        // screen.
        locationData = null;
        locationAddress = null;

        // 接收来源参数 RongIMWorkReport 融云报告自动回复部分
        fromPageName = getIntent().getStringExtra("fromPageActivity");

        // 载入日报、周报、月报统计数据
        loadReportStatistics(freshType);

        // 用户黄金币余额
        loadUserGoldValue();
        // 用户个人黄金币包
        loadUserGoldPool();

        findViews();
        bindListeners();
        applyFreshType(freshType);
    }

    /**
     * Looks up every view once and prepares the fixed vote rows and the privacy toggle; it runs
     * before bindListeners and applyFreshType, which use these fields.
     */
    private void findViews() {
        titleText = (TextView) findViewById(R.id.dynamic_activity_type_title_tv);
        backButton = (ImageView) findViewById(R.id.dynamic_activity_back_btn);
        saveButton = (Button) findViewById(R.id.dynamic_activity_save_btn);
        firstContentEdit = (EditText) findViewById(R.id.dynamic_activity_first_content_et);
        secondContentEdit = (EditText) findViewById(R.id.dynamic_activity_second_content_et);
        contentSplitLine = findViewById(R.id.dynamic_activity_content_et_line_between);
        // Focus has not moved yet, so the first edit is the insertion target until onFocusChange
        // says otherwise.
        inputEdit = firstContentEdit;

        positionLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_position_lay);
        positionText = (TextView) findViewById(R.id.dynamic_activity_select_position);
        positionCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_position_close);

        tagSplitLine = this.findViewById(R.id.dynamic_activty_tag_split);
        tagContentText = (TextView) findViewById(R.id.dynamic_activity_tag_content);
        tagsLayout = (LinearLayout) findViewById(R.id.dynamic_activity_tags_lay);
        tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_tags_close);
        // 问答评估报告
        centerLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_center_lay);
        questionAnswerReportLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_and_report_layout);
        // 问答答复人员
        answerUserLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_answer_user_layout);
        answerUserCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_close);
        answerUserNoValueIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_no_value);
        // 问答悬赏
        rewardLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_reward_layout);
        rewardIntegrateText = (TextView) findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate);
        answerUserText = (TextView) findViewById(R.id.dynamic_activity_answer_user_content_tv);
        // 报表日期
        reportTimeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_report_time_laytout);
        reportTimeText = (TextView) findViewById(R.id.dynamic_activity_report_time_tv);
        // 公告相关布局
        noticeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_notice_layout);
        noticeRangeLayout = (RelativeLayout) findViewById(R.id.notice_range_layout);
        noticeRangeText = (TextView) findViewById(R.id.notice_range_tv);
        noticeReturnIcon = (GoogleIconTextView) findViewById(R.id.notice_return_img);
        noticeReturnRangeLayout = (RelativeLayout) findViewById(R.id.notice_return_range_layout);
        noticeReturnRangeText = (TextView) findViewById(R.id.notice_return_range_tv);
        noticeDateLayout = (RelativeLayout) findViewById(R.id.notice_date_layout);
        noticeDateText = (TextView) findViewById(R.id.notice_date_tv);
        // 投票相关布局
        voteLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_vote_layout);
        voteOptionsLayout = (LinearLayout) findViewById(R.id.vote_options_layout);
        voteAddItemLayout = (RelativeLayout) findViewById(R.id.vote_option_add_item_layout);
        // The add row reuses the option row layout; its delete-icon view is given another glyph,
        // the home_blue color and made visible so it acts as the add button.
        GoogleIconTextView vote_option_item_delete_icon = (GoogleIconTextView) voteAddItemLayout.findViewById(R.id.vote_option_item_delete_icon);
        vote_option_item_delete_icon.setText("\ue147");
        vote_option_item_delete_icon.setTextColor(resources.getColor(R.color.home_blue));
        vote_option_item_delete_icon.setVisibility(View.VISIBLE);

        // The two fixed option rows get grey delete icons; in this class only rows added later
        // receive voteOptionDeleteListener. The variable named secondItemLayout first holds the
        // first row and is then reused for the second.
        RelativeLayout secondItemLayout = (RelativeLayout) findViewById(R.id.vote_option_first_item_layout);
        GoogleIconTextView vote_option_item_delete_f = (GoogleIconTextView) secondItemLayout.findViewById(R.id.vote_option_item_delete_icon);
        vote_option_item_delete_f.setTextColor(Color.GRAY);

        secondItemLayout = (RelativeLayout) findViewById(R.id.vote_option_second_item_layout);
        GoogleIconTextView vote_option_item_delete_s = (GoogleIconTextView) secondItemLayout.findViewById(R.id.vote_option_item_delete_icon);
        vote_option_item_delete_s.setTextColor(Color.GRAY);
        EditText vote_option_item_content_es = (EditText) secondItemLayout.findViewById(R.id.vote_option_item_content_et);
        vote_option_item_content_es.setHint("选项2");

        voteTypeLayout = (RelativeLayout) findViewById(R.id.vote_type_layout);
        voteTypeResultText = (TextView) findViewById(R.id.vote_type_result_tv);

        votePrivacyLayout = (RelativeLayout) findViewById(R.id.vote_privacy_layout);
        votePrivacyResultText = (TextView) findViewById(R.id.vote_privacy_result_tv);

        voteEndTimeLayout = (RelativeLayout) findViewById(R.id.vote_end_time_layout);
        voteEndTimeText = (TextView) findViewById(R.id.vote_end_time_tv);

        voteRangeLayout = (RelativeLayout) findViewById(R.id.vote_range_layout);
        voteRangeText = (TextView) findViewById(R.id.vote_range_tv);
        voiceContainerLayout = (LinearLayout) findViewById(R.id.dynamic_activity_voice_container_layout);
        attachContainerLayout = (LinearLayout) findViewById(R.id.dynamic_activity_attach_container_layout);
        photoContainerLayout = (LinearLayout) findViewById(R.id.dynamic_activity_photo_container_layout);
        progressBar = (ProgressBar) findViewById(R.id.dynamic_progressbar);
        bottomToolbar = (WorkToolbar) findViewById(R.id.dynamic_activity_bottom_tool_bar);
        bottomToolbar.setInputEditText(inputEdit);
        bottomToolbar.setOnWorkToolBarListeners(this);
        localStore = new LoginPreferences(this);
        // One key per kind, for example "fresh4" for a weekly report. A missing value or one equal
        // to the event_activity_default_tv string starts the toolbar privacy at 0; any other
        // stored value starts it at -1.
        String key = "fresh" + String.valueOf(freshType);
        String isPrivate = localStore.getValue(key);
        if (isPrivate == null
                || resources.getString(R.string.event_activity_default_tv)
                .equals(isPrivate)) {
            bottomToolbar.initPrivacy(0, "fresh", freshType);
        } else {
            bottomToolbar.initPrivacy(-1, "fresh", freshType);
        }
        // 周报月报添加项目、填写时间线
        reportStatisticsItemsLayout = (LinearLayout) findViewById(R.id.dynamic_activity_report_statistics_items_layout);
        reportLastViewText = (TextView) findViewById(R.id.dynamic_activity_report_statistics_items_reportLastView);
    }

    /**
     * Routes the clickable views to this class's onClick; the save button instead gets a
     * DebouncedClickListener that calls submitFresh with the kind read in onCreate.
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        firstContentEdit.setOnFocusChangeListener(this);
        secondContentEdit.setOnFocusChangeListener(this);
        tagsCloseIcon.setOnClickListener(this);
        voteAddItemLayout.setOnClickListener(this);
        voteTypeLayout.setOnClickListener(this);
        votePrivacyLayout.setOnClickListener(this);
        reportTimeLayout.setOnClickListener(this);
        noticeReturnIcon.setOnClickListener(this);
        noticeDateLayout.setOnClickListener(this);
        positionCloseIcon.setOnClickListener(this);
        answerUserLayout.setOnClickListener(this);
        rewardLayout.setOnClickListener(this);
        noticeRangeLayout.setOnClickListener(this);
        noticeReturnRangeLayout.setOnClickListener(this);
        voteEndTimeLayout.setOnClickListener(this);
        voteRangeLayout.setOnClickListener(this);
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                submitFresh(freshType);
            }
        });
    }

    /**
     * Shows the panel for the kind and sets the title; unknown kinds keep the generic create_fresh
     * title and the layout's default visibility. Weekly and monthly reports fetch their period
     * lists from the server, so reportTime stays null until that list arrives, while a daily
     * report gets today's date at once.
     */
    private void applyFreshType(int type) {
        int titleResource = R.string.create_fresh;
        switch (type) {
            case 0:
                // 文本分享
                centerLayout.setVisibility(View.GONE);
                titleResource = R.string.create_share;
                break;

            case 1:
                // 问答
                rewardLayout.setVisibility(View.VISIBLE);
                reportTimeLayout.setVisibility(View.GONE);
                titleResource = R.string.create_questions_and_answers;
                break;

            case 2:
                // 投票
                voteLayout.setVisibility(View.VISIBLE);
                questionAnswerReportLayout.setVisibility(View.GONE);
                titleResource = R.string.create_vote;
                break;

            case 3:
                // 公告
                questionAnswerReportLayout.setVisibility(View.GONE);
                noticeLayout.setVisibility(View.VISIBLE);
                titleResource = R.string.create_notice;
                break;

            case 4:
                // 周报
                firstContentEdit.setHint(R.string.input_last_week_summary);
                secondContentEdit.setHint(R.string.input_this_week_plan);
                titleResource = R.string.create_week_report;
                showReportFields();
                loadReportPeriods("mobileFresh/getWeekReportDateList");
                break;

            case 5:
                // 月报
                firstContentEdit.setHint(R.string.input_last_month_summary);
                secondContentEdit.setHint(R.string.input_this_month_plan);
                titleResource = R.string.create_month_report;
                showReportFields();
                loadReportPeriods("mobileFresh/getMonthReportDateList");
                break;

            case 6:
                // 日报
                firstContentEdit.setHint(R.string.input_today_summary);
                secondContentEdit.setHint(R.string.input_tomorrow_plan);
                titleResource = R.string.create_day_report;
                showReportFields();
                // For a daily report the period is today's date, shown and used as reportTime; the
                // date picker in onClick can change it.
                String today = DateUtil.getCurrentDate();
                reportTimeText.setText(today);
                reportTime = today;

                break;
            default:
                break;
        }
        titleText.setText(titleResource);
    }

    /**
     * Turns the screen into a report form: the second edit holds the plan, the answer-user row
     * becomes the approver picker with the mark_people hint, and the reward row is hidden.
     */
    private void showReportFields() {
        secondContentEdit.setVisibility(View.VISIBLE);
        contentSplitLine.setVisibility(View.VISIBLE);
        reportTimeLayout.setVisibility(View.VISIBLE);
        rewardLayout.setVisibility(View.GONE);
        answerUserText.setHint(R.string.mark_people);

        // 若来源于RongIM工作报告 隐藏选择评阅人
        if (fromPageName != null && "RongIMWorkReport".equals(fromPageName)) {
            // When started from RongIMWorkReport the approver id and name come from the intent
            // extras and the picker icons are hidden; onClick also ignores taps on that row in
            // this case, so the approver stays as given.
            reportApproverName = new String();
            reportApproverId = getIntent().getStringExtra("reportApproverId");
            reportApproverName = getIntent().getStringExtra("reportApproverName");
            answerUserText.setText(reportApproverName);
            answerUserCloseIcon.setVisibility(View.GONE);
            answerUserNoValueIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the tapped view's id; any id not listed does nothing.
     */
    @Override
    public void onClick(View v) {
        Intent it;
        switch (v.getId()) {
            case R.id.dynamic_activity_back_btn:
                finish();
                break;
            // Clears the chosen position so submit sends null location fields, and lets the next
            // insert-position action start a new lookup.
            case R.id.dynamic_activity_position_close:
                positionCloseIcon.setVisibility(View.GONE);
                positionText.setText(R.string.insert_position);
                locationData = null;
                locationAddress = null;
                locationEnabled = true;
                break;
            // Hides the tag row and nulls tags, so submitFresh sends a null "tags" value until new
            // tags are set.
            case R.id.dynamic_activity_tags_close:
                tagSplitLine.setVisibility(View.GONE);
                tagsLayout.setVisibility(View.GONE);
                tagContentText.setText("");
                tags = null;
                break;
            // For questions this row picks the users and units asked (request 5010); for the other
            // kinds that show it, it opens the approver picker (request 1018), which is skipped
            // when the approver was preset from RongIMWorkReport.
            case R.id.dynamic_activity_answer_user_layout:
                // 答复人员
                if (freshType == 1) {
                    openShareRangeSelector(R.string.user_to_answer);
                } else {
                    // 从融云自动回复报告进入，不可选择评阅人
                    if (fromPageName != null && "RongIMWorkReport".equals(fromPageName))
                        return;

                    it = new Intent(NewFreshActivity.this, SelectApproverActivity.class);
                    it.putExtra("selectfromActivity", "FreshActivity");
                    it.putExtra("selectParam", "FreshSelect");
                    startActivityForResult(it, 1018);
                }
                break;
            // A reward needs the gold data first: both values stay -1 until their loads succeed,
            // and until then only a toast is shown. The reward screen returns its choice as
            // request 5001.
            case R.id.dynamic_activity_question_and_answer_reward_layout:
                // 悬赏信息
                if (userGoldPool != -1 && accountBalance != -1) {
                    it = new Intent(NewFreshActivity.this, GoldRewardActivity.class);
                    it.putExtra("fromPager", "FreshActivity");
                    it.putExtra("uncapped", uncapped);
                    it.putExtra("goldPool", userGoldPool);
                    it.putExtra("accountBalance", accountBalance);
                    it.putExtra("poolIsAvailable", poolAvailable);
                    startActivityForResult(it, 5001);
                } else {
                    ToastUtils.showRes(NewFreshActivity.this,
                            R.string.not_get_number_of_gold_COINS);
                }
                break;
            // A daily report picks any date; weekly and monthly reports choose among the
            // server-provided periods, where the shown label goes to the text view and the
            // matching "value" becomes reportTime.
            case R.id.dynamic_activity_report_time_laytout:
                // 选择日期周报月报
                if (freshType == 6) {
                    DateTimePickerHelper.showDatePicker(this, false, new DateTimePickerHelper.StringCallback() {
                        @Override
                        public void onResult(String datetime) {
                            reportTimeText.setText(datetime);
                            reportTime = datetime;
                        }
                    });
                } else {
                    ListDialogUtils.showListDialog(this, R.string.report_time, timeLabels,
                            new ListDialogUtils.ListDialogItemListener() {
                                @Override
                                public void onItemSelected(DialogInterface dialog,
                                              int which, CharSequence text) {
                                    reportTimeText.setText(text);
                                    reportTime = timeOptions.get(which).get("value");
                                }
                            });
                }
                break;
            // Indices 0 to 3 are preset day counts and index 4 opens a date-time picker for a
            // custom deadline.
            case R.id.notice_date_layout:
                ListDialogUtils.showListDialog(this, R.string.notice_date,
                        R.array.notice_date_option_array,
                        new ListDialogUtils.ListDialogItemListener() {
                            @Override
                            public void onItemSelected(DialogInterface dialog,
                                          int which, CharSequence text) {
                                if (which == 4) {
                                    DateTimePickerHelper.showDatePicker(NewFreshActivity.this, true, new DateTimePickerHelper.StringCallback() {
                                        @Override
                                        public void onResult(String datetime) {
                                            // Custom deadline: the picked string is parsed to
                                            // epoch milliseconds and also kept as
                                            // noticeDeadlineSel.
                                            noticeDeadline = DateUtil.parseDate(datetime).getTime();
                                            noticeDeadlineSel = datetime;
                                            noticeDateText.setText(datetime);
                                        }
                                    });
                                } else {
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
                                    // The day count times 86,400,000 ms is added to the current
                                    // time; choosing index 2 gives "7", so the deadline is now
                                    // plus 604,800,000 ms. The product is computed in int
                                    // arithmetic before it is added to the long; 21 days is
                                    // 1,814,400,000, within int range.
                                    noticeDeadline = System.currentTimeMillis() + 24 * 60 * 60 * 1000 * Integer.parseInt(noticeDeadlineSel);
                                    noticeDateText.setText(text);
                                }
                            }
                        });
                break;
            case R.id.notice_range_layout:
                // 添加范围
                openShareRangeSelector(R.string.notice_range);
                break;
            // Toggles the receipt flag between "0" and "1", swapping the icon glyph and showing
            // the receipt range row only while receipts are required.
            case R.id.notice_return_img:
                // 切换是否需要回执
                if ("0".equals(noticeReceiptFlag)) {
                    noticeReturnIcon.setText("\ue834");
                    noticeReceiptFlag = "1";
                    noticeReturnRangeLayout.setVisibility(View.VISIBLE);
                } else {
                    noticeReturnIcon.setText("\ue835");
                    noticeReceiptFlag = "0";
                    noticeReturnRangeLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.notice_return_range_layout:
                // 选择回执范围
                openReturnRangeSelector();
                break;
            // Inflates a new option row and inserts it just before the add row, which stays last.
            // With two options (three children) the new row's tag id is "2" and it goes in at
            // index 2; that tag is not read back, because validateVoteOptions rebuilds the
            // entities from row positions.
            case R.id.vote_option_add_item_layout:
                // 添加投票项
                int childCount = voteOptionsLayout.getChildCount();
                View voteItemView = LayoutInflater.from(this).inflate(
                        R.layout.vote_option_item_layout, null);
                // Row height is 41dp converted to pixels for the screen density.
                voteItemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, DensityUtils
                        .dip2px(this, 41.0F)));
                EditText et = (EditText) voteItemView
                        .findViewById(R.id.vote_option_item_content_et);
                et.setHint(R.string.input_option_content);
                GoogleIconTextView deleteIcon = (GoogleIconTextView) voteItemView
                        .findViewById(R.id.vote_option_item_delete_icon);
                deleteIcon.setVisibility(View.VISIBLE);
                deleteIcon.setOnClickListener(voteOptionDeleteListener);

                FreshVoteOptionEntity op = new FreshVoteOptionEntity(
                        String.valueOf(voteOptionsLayout.getChildCount() - 1),
                        "", 0, "");
                voteItemView.setTag(op);
                voteOptionsLayout.addView(voteItemView, childCount - 1);
                break;
            // Index 1 asks for a multiselect limit through an input dialog; any other choice is
            // stored as its index together with the list text.
            case R.id.vote_type_layout:
                // 投票选项类型
                ListDialogUtils.showListDialog(this, R.string.vote_type,
                        R.array.vote_option_type_array,
                        new ListDialogUtils.ListDialogItemListener() {
                            @Override
                            public void onItemSelected(DialogInterface dialog,
                                          final int which, CharSequence text) {
                                if (which == 1) {
                                    DialogUtils.showInputDialog(NewFreshActivity.this,
                                            resources.getString(R.string.vote),
                                            resources.getString(R.string.please_input_the_vote_ceiling),
                                            null,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The input dialog passes the entered text in the
                                                    // view's tag. Text that is not a number counts as 0,
                                                    // so it and any value below 2 are rejected with a
                                                    // toast and voteType stays unchanged.
                                                    String result = (String) v.getTag();
                                                    int num;
                                                    try {
                                                        num = Integer.parseInt(result);
                                                    } catch (NumberFormatException e) {
                                                        num = 0;
                                                    }
                                                    if (num < 2) {
                                                        ToastUtils.showText(NewFreshActivity.this, "多选上限不能少于2项");
                                                    } else {
                                                        voteType = which;
                                                        // A limit above the option count is lowered to it:
                                                        // with three options (four children) an entry of 5
                                                        // gives a limit of 3.
                                                        if (num > (voteOptionsLayout.getChildCount() - 1))
                                                            num = voteOptionsLayout.getChildCount() - 1;
                                                        voteMultiLimit = num;
                                                        voteTypeResultText
                                                                .setText(String.format(resources.getString(R.string.fresh_vote_multiselect), num));
                                                    }
                                                }
                                            }).show();
                                } else {
                                    voteType = which;
                                    voteTypeResultText.setText(text);
                                }
                            }
                        });
                break;
            case R.id.vote_privacy_layout:
                // 投票可见性
                ListDialogUtils.showListDialog(this, R.string.vote_privacy,
                        R.array.vote_option_privacy_array,
                        new ListDialogUtils.ListDialogItemListener() {
                            @Override
                            public void onItemSelected(DialogInterface dialog,
                                          int which, CharSequence text) {
                                // Stored as the list index and sent unchanged as "votePrivate".
                                votePrivacy = which;
                                votePrivacyResultText.setText(text);
                            }
                        });
                break;
            // The vote end time is stored in reportTime, which no report field uses for a vote;
            // submitFresh parses it into "voteDeadline" and refuses a vote while it is empty.
            case R.id.vote_end_time_layout:
                // 投票结束时间
                DateTimePickerHelper.showDatePicker(this, true, new DateTimePickerHelper.StringCallback() {
                    @Override
                    public void onResult(String datetime) {
                        voteEndTimeText.setText(datetime);
                        reportTime = datetime;
                    }
                });
                break;
            case R.id.vote_range_layout:
                // 投票范围
                openShareRangeSelector(R.string.vote_range);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the range picker with the current share selection so it can be preselected; the title
     * resource names what the range is for, and the result comes back as request 5010 with result
     * code 1100.
     */
    private void openShareRangeSelector(int type) {
        Intent it = new Intent(NewFreshActivity.this,
                EventShareActivity.class);
        it.putExtra("shareType", "select_range");
        it.putExtra("userIdsList", userIdsList);
        it.putExtra("bizUnitIdsList", bizUnitIdsList);
        it.putExtra("displayNameList", displayNameList);
        it.putExtra("bizUnitNameList", bizUnitNameList);
        it.putExtra("fromPageTitle", resources
                .getString(type));
        startActivityForResult(it, 5010);
        ActivityTransitionUtils.applyEnterTransition(this);
    }

    /**
     * Same picker for the notice receipt range, fed and filled by the separate return* lists
     * through request 5020.
     */
    private void openReturnRangeSelector() {
        Intent it = new Intent(NewFreshActivity.this,
                EventShareActivity.class);
        it.putExtra("shareType", "select_return_range");
        it.putExtra("userIdsList", returnUserIdsList);
        it.putExtra("bizUnitIdsList", returnBizUnitIdsList);
        it.putExtra("displayNameList", returnDisplayNameList);
        it.putExtra("bizUnitNameList", returnBizUnitNameList);
        it.putExtra("fromPageTitle", resources
                .getString(R.string.notice_receipt_range));
        startActivityForResult(it, 5020);
        ActivityTransitionUtils.applyEnterTransition(this);
    }

    /**
     * Removes the tapped option row, the icon's parent. If a multiselect limit is set and now
     * reaches the child count, it drops to the remaining option count: with four options and a
     * limit of 4, deleting one leaves four children, so the limit becomes 3 and the label is
     * updated.
     */
    private View.OnClickListener voteOptionDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View view = (View) v.getParent();
            int index = voteOptionsLayout.indexOfChild(view);
            voteOptionsLayout.removeViewAt(index);
            if (voteType == 1 && voteMultiLimit >= voteOptionsLayout.getChildCount()) {
                voteMultiLimit = voteOptionsLayout.getChildCount() - 1;
                voteTypeResultText.setText(String.format(resources.getString(R.string.fresh_vote_multiselect), voteMultiLimit));
            }
        }
    };

    /**
     * Rebuilds voteOptions from the rows on screen and returns false after a toast when there are
     * fewer than two options or any option is blank. The add row is the last child and is skipped,
     * and each option gets its row position as id, so three options get "0", "1" and "2".
     */
    private boolean validateVoteOptions() {
        if (voteOptions == null) {
            voteOptions = new ArrayList<>();
        } else {
            voteOptions.clear();
        }

        if (voteOptionsLayout.getChildCount() >= 3) {
            // 最后一项为添加按钮,不计算在内
            for (int i = 0, j = voteOptionsLayout.getChildCount() - 1; i < j; i++) {
                View chg = voteOptionsLayout.getChildAt(i);
                EditText optionEt = (EditText) chg.findViewById(R.id.vote_option_item_content_et);
                String content = optionEt.getText().toString();
                // The first empty option stops the check with voteOptions only partly rebuilt;
                // submitFresh returns without posting in that case.
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showRes(this, R.string.option_content_not_empty);
                    return false;
                } else {
                    voteOptions.add(new FreshVoteOptionEntity(String.valueOf(i), content, 0, ""));
                }
            }
        } else {
            ToastUtils.showRes(this, R.string.option_may_not_be_less_than_two);
            return false;
        }
        return true;
    }

    /**
     * Calls super first, then handles the approver (1018), reward (5001), share range (5010) and
     * receipt range (5020) results; any other code or result leaves the fields as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1018 && resultCode == RESULT_OK) {
            // 选取评阅人回调函数
            String resultSend = data.getStringExtra("list");
            // The approver picker returns a JSON list of contacts; the loop keeps the last one, so
            // with several contacts the last becomes the approver. An empty list sets the name to
            // "" but keeps the previous id.
            Type ruleListType = new TypeToken<List<ContactBean>>() {
            }.getType();
            Gson gson = new Gson();
            List<ContactBean> listRules = gson.fromJson(resultSend, ruleListType);
            reportApproverName = new String();
            for (ContactBean string : listRules) {
                reportApproverId = string.getUserId();
                reportApproverName = string.getDisplayName();
            }
            answerUserText.setText(reportApproverName);
            answerUserCloseIcon.setVisibility(View.VISIBLE);
            answerUserNoValueIcon.setVisibility(View.GONE);
        } else if (requestCode == 5001 && resultCode == GoldRewardActivity.RESULT_REWARD) {
            // 悬赏信息
            goldValue = data.getIntExtra("goldValue", 0);
            // The reward screen returns the total and the split between pool and user account; all
            // three default to 0 and are sent as request params for questions.
            costPoolValue = data.getIntExtra("costPoolValue", 0);
            costUserValue = data.getIntExtra("costUserValue", 0);
            rewardIntegrateText.setText(goldValue + "");
        } else if (requestCode == 5010 && resultCode == 1100) {
            // 选择范围回调函数
            ArrayList<String> userIdsList2 = data.getStringArrayListExtra("userIdsList");
            ArrayList<String> displayNameList2 = data.getStringArrayListExtra("displayNameList");
            ArrayList<String> bizUnitIdsList2 = data.getStringArrayListExtra("bizUnitIdsList");
            ArrayList<String> bizUnitNameList2 = data.getStringArrayListExtra("bizUnitNameList");
            String shareAllUser = data.getStringExtra("shareAllUser");// 是否全公司
            // The new selection replaces the old lists entirely, and the joined names go to all
            // three range views since only one of them is visible for a kind.
            userIdsList = userIdsList2;
            displayNameList = displayNameList2;
            bizUnitIdsList = bizUnitIdsList2;
            bizUnitNameList = bizUnitNameList2;
            shareAllUser2 = shareAllUser;
            String names = joinShareNames(shareAllUser2, displayNameList, bizUnitNameList);
            noticeRangeText.setText(names);
            answerUserText.setText(names);
            voteRangeText.setText(names);
        } else if (requestCode == 5020 && resultCode == 1100) {
            // 选择回执范围回调函数
            ArrayList<String> userIdsList = data.getStringArrayListExtra("userIdsList");
            ArrayList<String> displayNameList = data.getStringArrayListExtra("displayNameList");
            ArrayList<String> bizUnitIdsList = data.getStringArrayListExtra("bizUnitIdsList");
            ArrayList<String> bizUnitNameList = data.getStringArrayListExtra("bizUnitNameList");
            String shareAllUser = data.getStringExtra("shareAllUser");// 是否全公司
            // The receipt selection goes into the return* fields only, so the share range is
            // untouched.
            returnUserIdsList = userIdsList;
            returnDisplayNameList = displayNameList;
            returnBizUnitIdsList = bizUnitIdsList;
            returnBizUnitNameList = bizUnitNameList;
            returnShareAllUser = shareAllUser;
            String names = joinShareNames(returnShareAllUser, displayNameList, bizUnitNameList);
            noticeReturnRangeText.setText(names);
        }
    }

    /**
     * Loads a list of maps with "label" and "value" keys from the given endpoint and preselects
     * the first. For example a reply whose first entry is label "W1", value "a" shows "W1" and
     * sets reportTime to "a". An empty list leaves the picker empty and reportTime unset; an error
     * reply shows its message.
     */
    private void loadReportPeriods(String q) {
        JsonResponseHandler httpResponseHandler = new JsonResponseHandler() {
            @Override
            public void onSuccess(String result) {
                if (!JsonUtil.hasError(result)) {
                    timeOptions = JsonUtil.fromJson(result,
                            new TypeToken<List<Map<String, String>>>() {
                            });
                    if (timeOptions != null && timeOptions.size() > 0) {
                        timeLabels = new String[timeOptions.size()];
                        for (int i = 0; i < timeOptions.size(); i++) {
                            timeLabels[i] = timeOptions.get(i).get("label");
                        }
                        reportTime = timeOptions.get(0).get("value");
                        reportTimeText.setText(timeLabels[0]);
                    }
                } else {
                    ToastUtils.showText(NewFreshActivity.this,
                            JsonUtil.getErrorMessage(result));
                }
            }
        };
        // No request params are sent; the endpoint alone selects weekly or monthly periods.
        HttpUtils.post(q, null, httpResponseHandler);
    }

    /**
     * These getters hand the base class the edit in focus, the progress bar, the three attachment
     * containers and the toolbar.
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
        return attachContainerLayout;
    }

    @Override
    protected LinearLayout getVoiceLayout() {
        return voiceContainerLayout;
    }

    @Override
    protected LinearLayout getPhotoLayout() {
        return photoContainerLayout;
    }

    @Override
    protected WorkToolbar getToolbar() {
        return bottomToolbar;
    }

    /**
     * 选择标签
     */
    @Override
    protected void onAttachImage() {
        // In this screen the image action picks tags: the picker gets the current tag text and
        // returns as request 2004, which no branch in this class's onActivityResult matches, so
        // only super.onActivityResult handles it.
        super.onAttachImage();
        Intent it = new Intent(this, SelectTagActivity.class);
        it.putExtra("entityName", "Feed");
        it.putExtra("tags", tagContentText.getText().toString());
        startActivityForResult(it, 2004);
        ActivityTransitionUtils.applyEnterTransition(this);
    }

    /**
     * 设置标签
     */
    @Override
    protected void setTags(String tags) {
        // A non-empty value shows the tag row with the text; null or "" hides the row but leaves
        // the old text in the view.
        super.setTags(tags);
        if (tags != null && !"".equals(tags)) {
            tagContentText.setText(tags);
            tagsLayout.setVisibility(View.VISIBLE);
            tagSplitLine.setVisibility(View.VISIBLE);
        } else {
            tagSplitLine.setVisibility(View.GONE);
            tagsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only a gain of focus changes the target; a loss keeps the current target and hands it to
        // the toolbar again.
        if (hasFocus) {
            inputEdit = (EditText) v;
        }
        bottomToolbar.setInputEditText(inputEdit);
    }

    /**
     * 插入位置
     */
    @Override
    protected void onAttachVoice() {
        // In this screen the voice action inserts a position: it shows the position row and starts
        // a lookup, unless locationEnabled is false.
        super.onAttachVoice();
        if (locationEnabled) {
            positionLayout.setVisibility(View.VISIBLE);
            positionCloseIcon.setVisibility(View.VISIBLE);
            // 获取地址位置
            startLocation();
        }
    }

    /**
     * Static, so callers need no reference to the activity, but the views it uses must have been
     * assigned by findViews first. A non-empty street is shown at once, while the stored address
     * and coordinates are written only while empty, so the first fix stays until the close button
     * clears them; lat 30.1 and lon 120.2 become "30.1,120.2".
     */
    public static void setPosition(String street, String lat, String lon) {
        if (street != null && !street.equals("")) {
            positionText.setText(street);
            positionLayout.setVisibility(View.VISIBLE);
            positionCloseIcon.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(locationAddress)) {
            locationAddress = street;
        }
        if (TextUtils.isEmpty(locationData)) {
            locationData = lat + "," + lon;
        }
    }

    /**
     * 定位
     */
    public void startLocation() {
        // Any earlier client is stopped, then a new one is started. The scan span is 500 ms, and
        // coordinates use the bd09ll type.
        stopLocationClient();
        // A new client is built on the application context for each lookup.
        locationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
        locationClient.registerLocationListener(locationListener); // 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setAddrType("all");
        option.setScanSpan(500);
        locationClient.setLocOption(option);
        locationClient.start();
        locationClient.requestLocation();
    }

    /**
     * Unregisters the listener before stopping so no more fixes reach it, and nulls the field so a
     * second call does nothing.
     */
    private void stopLocationClient() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
            locationClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the location client before the base teardown.
        stopLocationClient();
        super.onDestroy();
    }

    // 提交动态
    private void submitFresh(int type) {
        // Builds the entity map shared by all kinds, runs the checks for the given kind and posts
        // only when every check passes; each failed check shows a toast and returns without
        // sending.
        boolean isBlankContent;
        // When canUpload is false nothing is built and only the please-wait toast shows.
        if (canUpload) {
            String url = "mobileFresh/create";
            RequestParams params = new RequestParams();
            Map<String, String> mapFreshInfo = new HashMap<String, String>();
            // systemTypeCode "6" and finished "1" are the same for every post from this screen.
            mapFreshInfo.put("systemTypeCode", "6");
            mapFreshInfo.put("finished", "1");
            mapFreshInfo.put("content", firstContentEdit.getText()
                    .toString());
            mapFreshInfo.put("freshType", String.valueOf(type)); // 动态类型
            mapFreshInfo.put("tags", tags);
            mapFreshInfo.put("voiceFileUrl", voiceBuffer.toString());
            mapFreshInfo.put("attachmentFileUrl", attachBuffer.toString());
            mapFreshInfo.put("photoFileUrl", photoBuffer.toString());
            mapFreshInfo.put("isPrivate", String.valueOf(bottomToolbar.getPrivacyValue()));// 只有自己可见
            // Both are null when no position was picked; with one picked, locationData is
            // "lat,lon".
            mapFreshInfo.put("locationData", locationData);
            mapFreshInfo.put("location", locationAddress);
            // The sum-up and plan are packed into one JSON string for every kind, but only report
            // kinds send it, as "content", and the RongIMWorkReport result returns it as
            // "messageContent".
            FreshReportContent freshReportContent = new FreshReportContent();
            freshReportContent.setSumUp(firstContentEdit.getText().toString());
            freshReportContent.setPlan(secondContentEdit.getText().toString());
            final String freshReportContentString = JsonUtil.toJson(freshReportContent);

            // The character check runs on both edits before any kind-specific check, so a flagged
            // character blocks the post even for kinds that hide the second edit.
            if (StringUtils.containsValidChar(firstContentEdit.getText().toString()) || StringUtils.containsValidChar(secondContentEdit.getText().toString())) {
                ToastUtils.showText(this, "暂不支持第三方emoji表情，请使用系统自带表情");
                return;
            }
            // Blank means the first edit is empty; report kinds below narrow this to both edits
            // empty, so a report with only a plan is accepted.
            isBlankContent = TextUtils.isEmpty(firstContentEdit.getText().toString());
            switch (type) {
                case 0:
                    // 文本分享
                    break;
                // The asked users and units are the joined ids of the share range; askForAll is
                // added only when the range picker returned a non-empty shareAllUser.
                case 1:
                    // 问答
                    mapFreshInfo.put("askUserAndUnit",
                            joinShareIds(userIdsList, bizUnitIdsList));
                    mapFreshInfo.put("askRewardValue", String.valueOf(goldValue));
                    params.put("goldValue", goldValue);
                    params.put("costPoolValue", costPoolValue);
                    params.put("costUserValue", costUserValue);
                    if (!TextUtils.isEmpty(shareAllUser2))
                        params.put("askForAll", "true");
                    break;
                // A vote needs valid options, a deadline and a non-empty range or whole-company
                // choice; any failure returns before posting.
                case 2:
                    // 投票
                    if (validateVoteOptions()) {
                        String optionStr = JsonUtil.toJson(voteOptions);
                        mapFreshInfo.put("voteOptions", optionStr);
                        mapFreshInfo.put("voteType", String.valueOf(voteType > 0 ? 1 : 0));
                        // With type index 2 all options count, so three options (four children)
                        // send "3"; otherwise voteMultiLimit is sent, which is 0 when never set.
                        mapFreshInfo.put("voteMultLimit", String.valueOf(voteType == 2 ? voteOptionsLayout.getChildCount() - 1 : voteMultiLimit));// 多选上限
                        mapFreshInfo.put("votePrivate", String.valueOf(votePrivacy));
                        if (TextUtils.isEmpty(reportTime)) {
                            ToastUtils.showRes(this, R.string.vote_time_not_empty);
                            return;
                        }
                        // reportTime holds the vote end time here and is parsed to epoch
                        // milliseconds.
                        mapFreshInfo.put("voteDeadline", String.valueOf(DateUtil.parseDate(reportTime).getTime()));
                        if (!TextUtils.isEmpty(shareAllUser2))
                            params.put("voteForAll", "true");
                        String voteUserAndUnit = joinShareIds(userIdsList, bizUnitIdsList);
                        if (TextUtils.isEmpty(voteUserAndUnit) && TextUtils.isEmpty(shareAllUser2)) {
                            ToastUtils.showRes(this, R.string.vote_range_not_empty);
                            return;
                        }
                        mapFreshInfo.put("voteUserAndUnit", voteUserAndUnit);
                    } else {
                        return;
                    }
                    break;

                // A notice sends the share range, receipt flag and receipt range, and is refused
                // while noticeDeadline is still 0.
                case 3:
                    // 公告
                    mapFreshInfo.put("noticeUserAndUnit",
                            joinShareIds(userIdsList, bizUnitIdsList));
                    if (!TextUtils.isEmpty(shareAllUser2))
                        params.put("noticeForAll", "true");
                    if (!TextUtils.isEmpty(returnShareAllUser))
                        params.put("noticeReceiptForAll", "true");
                    mapFreshInfo.put("noticeIsReceipt", noticeReceiptFlag);
                    mapFreshInfo.put("noticeReceiptUserAndUnit",
                            joinShareIds(returnUserIdsList,
                                    returnBizUnitIdsList));
                    mapFreshInfo.put("noticeDeadline", String.valueOf(noticeDeadline));
                    // String.valueOf of a null noticeDeadlineSel gives "null"; the deadline check
                    // below stops that case before anything is sent.
                    mapFreshInfo.put("noticeDeadlineSel", String.valueOf(noticeDeadlineSel));
                    if (noticeDeadline == 0) {
                        ToastUtils.showRes(this, R.string.end_time_not_empty);
                        return;
                    }
                    break;

                // Report kinds fall through to one branch: the content becomes the sum-up/plan
                // JSON, and an approver and a period are required.
                case 4:
                    // 周报
                case 5:
                    // 月报
                case 6:
                    // 日报
                    isBlankContent = isBlankContent && TextUtils.isEmpty(secondContentEdit.getText().toString());
                    mapFreshInfo.put("reportApprover", reportApproverId);
                    mapFreshInfo.put("content", freshReportContentString);
                    // The period travels as a separate request param, not inside entityData.
                    params.put("reportTime", reportTime);
                    if (TextUtils.isEmpty(reportApproverId)) {
                        ToastUtils.showRes(this, R.string.mark_people_not_empty);
                        return;
                    }
                    if (TextUtils.isEmpty(reportTime)) {
                        ToastUtils.showRes(this, R.string.report_time_not_empty);
                        return;
                    }
                    break;
                default:
                    break;

            }
            // The blank check comes after the kind checks, so their toasts take precedence over
            // the empty-content one.
            if (isBlankContent) {
                ToastUtils.showRes(this, R.string.content_not_empty);
                return;
            } else {
                // The entity map is sent as JSON; the share fields below use userIds, bizUnitIds
                // and shareAllUser, which are different fields from the range lists kept for
                // questions, votes and notices.
                params.add("entityData", JsonUtil.toJson(mapFreshInfo));
                params.add("sharedWorkTeamIds", "[]");
                // A null list is sent as "", otherwise as a JSON array.
                params.add("sharedUserIds", userIds == null ? "" : JsonUtil.toJson(userIds));
                params.add("sharedBizUnitIds", bizUnitIds == null ? "" : JsonUtil.toJson(bizUnitIds));
                params.add("shareAll", shareAllUser);

                HttpUtils.post(url, params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String result) {
                        // An error reply shows its message; a reply with a "success" key carries
                        // the new entity id; any other reply counts as a failed save.
                        if (JsonUtil.hasError(result)) {
                            ToastUtils.showText(NewFreshActivity.this, JsonUtil.getErrorMessage(result));
                        } else if (JsonUtil.hasKey(result, "success")) {
                            String entityId = JsonUtil.getValue(result, "success");

                            // 从融云自动回复报告进入
                            if (fromPageName != null && "RongIMWorkReport".equals(fromPageName)) {
                                // Started from RongIMWorkReport, the caller gets the entity id,
                                // kind, report JSON, approver and period back; otherwise only
                                // result code 5005 is set.
                                Intent intent = new Intent();
                                intent.putExtra("entityId", entityId);
                                intent.putExtra("systemType", freshType);
                                intent.putExtra("messageContent", freshReportContentString);
                                intent.putExtra("reportApprover", reportApproverId);
                                intent.putExtra("reportTime", reportTime);
                                setResult(5005, intent);
                                finish();
                            } else {
                                setResult(5005);
                                finish();
                            }
                        } else {
                            ToastUtils.showRes(NewFreshActivity.this, R.string.save_failed);
                        }
                    }
                });
            }
        } else {
            ToastUtils.showRes(this, R.string.please_just_wait);
        }
    }

    /**
     * Reads userGoldValue into accountBalance; on an error reply accountBalance stays -1 and the
     * reward row keeps showing its toast.
     */
    private void loadUserGoldValue() {
        String url = "mobileApp/getUserGoldValue";
        HttpUtils.post(url, null, new JsonResponseHandler() {
            @Override
            public void onSuccess(String result) {
                if (JsonUtil.hasError(result)) {
                    ToastUtils.showText(NewFreshActivity.this, JsonUtil.getErrorMessage(result));
                } else {
                    Map<String, String> hashMap = JsonUtil
                            .parseToMap(result);
                    String userGoldValue = hashMap.get("userGoldValue");
                    accountBalance = Integer.parseInt(userGoldValue);
                }
            }
        });
    }

    /**
     * 合并分享的名称
     *
     * @param shareAll
     *            是否全公司
     * @param displayNameList
     *            姓名集合
     * @param bizUnitNameList
     *            业务单元名称集合
     */
    private String joinShareNames(String shareAll, ArrayList<String> displayNameList, ArrayList<String> bizUnitNameList) {
        // Puts the whole-company marker first when present. With shareAll empty, names ["A"] and
        // units ["U"] the result is "A,U"; with shareAll "X" it is "X,A,U"; with both lists empty
        // it is just "X".
        String names = joinShareIds(displayNameList, bizUnitNameList);
        if (TextUtils.isEmpty(shareAll)) {
            shareAll = names;
        } else {
            if (!TextUtils.isEmpty(names))
                shareAll += "," + names;
        }
        return shareAll;
    }

    /**
     * 将两个集合合并为逗号分隔的字符串
     *
     * @param displayNameList
     *            用户Id或姓名集合
     * @param bizUnitNameList
     *            业务单元Id或名称集合
     */
    private String joinShareIds(ArrayList<String> displayNameList, ArrayList<String> bizUnitNameList) {
        // Appends each entry with a trailing comma and drops the last one: ["u1","u2"] and ["b1"]
        // give "u1,u2,b1". Null or empty lists add nothing, so two of them give "".
        StringBuffer ids = new StringBuffer();
        if (displayNameList != null && displayNameList.size() > 0) {
            for (String id : displayNameList) ids.append(id).append(",");
        }
        if (bizUnitNameList != null && bizUnitNameList.size() > 0) {
            for (String id : bizUnitNameList) ids.append(id).append(",");
        }
        return ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids.toString();
    }

    private void loadUserGoldPool() {
        String url = "mobileApp/getUserGoldPool";
        HttpUtils.post(url, null, new JsonResponseHandler() {
            @Override
            public void onSuccess(String result) {
                // An empty userGoldPool marks the pool unavailable with size 0. Otherwise the
                // value is parsed, and Integer.MAX_VALUE is taken as the uncapped marker passed to
                // the reward screen; this branch does not reset uncapped to false.
                if (TextUtils.isEmpty(JsonUtil.parseToMap(result).get("userGoldPool"))) {
                    userGoldPool = 0;
                    poolAvailable = false;
                    uncapped = false;
                } else {
                    poolAvailable = true;
                    userGoldPool = Integer.parseInt(JsonUtil.parseToMap(result).get("userGoldPool"));
                    if (userGoldPool == Integer.MAX_VALUE)
                        uncapped = true;
                }
            }
        });
    }

    /**
     * Only daily (6), weekly (4) and monthly (5) reports load statistics; other kinds return
     * without a request.
     */
    private void loadReportStatistics(int type) {
        RequestParams params = new RequestParams();
        if (type == 6) params.put("type", "day");
        else if (type == 4) params.put("type", "week");
        else if (type == 5) params.put("type", "month");
        else return;
        HttpUtils.post("mobileFresh/loadReportStatisticsItemsByType", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String r) {
                if (JsonUtil.hasError(r)) {
                    ToastUtils.showText(NewFreshActivity.this, JsonUtil.getErrorMessage(r));
                } else {
                    if (JsonUtil.hasKey(r, "reportLastView")) {// 最后一次填写工作报告时间
                        String reportLastViewJson = JsonUtil.getValue(r, "reportLastView");
                        // The last-filled text uses "<br>" as a separator, shown as line breaks.
                        reportLastViewText.setText(reportLastViewJson.replace("<br>", "\n"));
                    }
                    if (JsonUtil.hasKey(r, "items")) {
                        String itemsJson = JsonUtil.getValue(r, "items");
                        List<HashMap<String, String>> reportStatisticsItemsList = new ArrayList<HashMap<String, String>>();
                        // Items are maps with "itemLabel" and "itemValue", laid out three per
                        // inflated row view.
                        reportStatisticsItemsList = JsonUtil.fromJson(itemsJson, new TypeToken<List<HashMap<String, String>>>() {
                        });
                        View itemTempView = null;
                        LinearLayout layout = null;
                        TextView label = null;
                        TextView value = null;
                        List<Integer> rowEndIndexArray = new ArrayList<Integer>();
                        // Row ends are the multiples of 3 below the size, plus the size itself: 7
                        // items give [3, 6, 7], and 0 items give [0], so nothing is drawn.
                        for (int i = 1, len = reportStatisticsItemsList.size(); i < len; i++) {
                            if (i % 3 == 0) rowEndIndexArray.add(i);
                        }
                        rowEndIndexArray.add(reportStatisticsItemsList.size());
                        // i % 3 picks the first, second or third slot of the current row view and
                        // makes it visible; a new row view is inflated at each multiple of 3.
                        for (int i = 0, len = reportStatisticsItemsList.size(); i < len; i++) {
                            if (i % 3 == 0) {
                                itemTempView = LayoutInflater.from(NewFreshActivity.this).inflate(R.layout.fresh_load_report_statistics_items_view, null);
                                layout = (LinearLayout) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_layout1);
                                label = (TextView) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_label1);
                                value = (TextView) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_value1);
                                layout.setVisibility(View.VISIBLE);
                                label.setText((CharSequence) reportStatisticsItemsList.get(i).get("itemLabel"));
                                value.setText((CharSequence) reportStatisticsItemsList.get(i).get("itemValue"));
                            } else if (i % 3 == 1) {
                                layout = (LinearLayout) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_layout2);
                                label = (TextView) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_label2);
                                value = (TextView) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_value2);
                                layout.setVisibility(View.VISIBLE);
                                label.setText((CharSequence) reportStatisticsItemsList.get(i).get("itemLabel"));
                                value.setText((CharSequence) reportStatisticsItemsList.get(i).get("itemValue"));
                            } else if (i % 3 == 2) {
                                layout = (LinearLayout) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_layout3);
                                label = (TextView) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_label3);
                                value = (TextView) itemTempView.findViewById(R.id.fresh_load_report_statistics_items_view_value3);
                                layout.setVisibility(View.VISIBLE);
                                label.setText((CharSequence) reportStatisticsItemsList.get(i).get("itemLabel"));
                                value.setText((CharSequence) reportStatisticsItemsList.get(i).get("itemValue"));
                            }
                            // A row is added once its last item is filled: with 7 items rows are
                            // added after indexes 2, 5 and 6, giving rows of 3, 3 and 1, and the
                            // unused slots of the last row keep the layout's default visibility.
                            if (rowEndIndexArray.contains(i + 1))
                                reportStatisticsItemsLayout.addView(itemTempView);
                        }
                    }
                }
            }
        });
    }
}
