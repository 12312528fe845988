/*
 * Shows a paged list of approval records fetched from the mobileApp/queryListView endpoint. Three
 * tabs scope the list: all records, records where the current user is approver, and records the
 * current user created. A status picker narrows it further by mapping its choices to finished
 * values 1, -1 and 0, and a fixed filter passed in the fragment arguments can replace both. The
 * active tab lives in currentFilter and the chosen status lives only in the picker's label text,
 * and every query path rebuilds its criteria from those two. Each full query builds a new
 * DynamicListViewAdapter that draws rows through fillItemView and gets per-control click handlers
 * from bindItemControls, which open detail, account, contact, user, map and related-record
 * screens. Pull gestures page through results with pageOffset and pageSize, screens started for a
 * result report back through onActivityResult keyed on result code, and server privilege checks
 * gate creating and commenting.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.menu.listener.OperItemClickListener;
import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactHomePageActivity;
import com.velnorel.tubaobao.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.tubaobao.activity.crm.approval.ApprovalSearchActivity;
import com.velnorel.tubaobao.activity.crm.approval.NewApprovalActivity;
import com.velnorel.tubaobao.activity.crm.approval.SendToNextApproverActivity;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.crm.event.EventViewGraphActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.RelateRecordInfo;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.FileOpenUtils;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.ImageViewHolder;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.SdCardHelper;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.VoicePlayer;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.DownloadSuccessListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.AtAndFaceTextView;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.morewindow.MoreWindowItem;
import com.velnorel.tubaobao.widget.multimedia.AttachView;
import com.velnorel.tubaobao.widget.multimedia.VoiceView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.xclcharts.common.DensityUtil;

/**
 * Receives XListView's pull-down and pull-up gestures through onRefresh and onLoadMore; the
 * listener is registered in onCreateView.
 */
public class ApprovalFragment extends Fragment implements XListView.PullListener {
	/**
	 * Host screen, assigned in onAttach, which the fragment lifecycle runs before onCreateView, so
	 * the loading dialog there and every later intent, toast and request callback can use it.
	 */
	private MainWorkActivity activity;
	/**
	 * Created on the first voice tap in loadVoice and reused afterwards, so it keeps the icon
	 * passed on that first tap as its constructor argument.
	 */
	private VoicePlayer voicePlayer;
	private ImageViewHolder imageHolder;
	private TextView titleView;
	private ImageView backButton;
	private ImageView searchButton;
	private ImageView addButton;
	private LinearLayout allTypeLayout;
	private TextView checkContentText;
	private LinearLayout checkLayout;
	private TextView myApprovalText;
	private RelativeLayout myApprovalLayout;
	private TextView myApplicationText;
	private RelativeLayout myApplicationLayout;
	private TextView allText;
	private RelativeLayout allLayout;
	private TextView myApprovalUnderline;
	private TextView myApplicationUnderline;
	private TextView allUnderline;
	private XListView listView;
	private DynamicListViewAdapter approvalAdapter;
	/**
	 * Rows backing the adapter. After queryApprovals or reloadApprovals this is the very list
	 * inside listData, so loadMoreApprovals appending to it and removeApprovalItem deleting from
	 * listData work on the same rows.
	 */
	private List<Map<String, String>> listItems;
	private DynamicListViewJsonEntity listData;
	/**
	 * Overwritten by fillItemView for each row drawn, so after binding it refers to the state
	 * label of the last row the adapter bound.
	 */
	private TextView stateTextView;
	/**
	 * pendingStateView, pendingStateText and pendingStateBackground are staged by
	 * showApprovalOpinionMenu and only applied in onActivityResult when a screen returns result
	 * code 2008.
	 */
	private TextView pendingStateView;
	private String pendingStateText;
	private int pendingStateBackground;
	private com.c.a.a.a_2 iconDrawable;
	private Dialog loadingDialog;

	private GradientDrawable smsBgShape;
	private GradientDrawable msgBgShape;
	private GradientDrawable emailBgShape;
	/**
	 * Tokens for the three tabs; this class only compares them with currentFilter through equals
	 * and does not put them on any view.
	 */
	private String allFilter = "全部";
	private String myApprovalFilter = "我的审批";
	private String myApplicationFilter = "我的申请";
	/**
	 * Active tab token, first set to allFilter in onActivityCreated. queryApprovals reads it to
	 * decide whether to format the user id into the criteria, so each tab handler assigns it
	 * before querying.
	 */
	private String currentFilter;

	/**
	 * approvalId through approverName are rewritten by fillItemView on every row bind, so they
	 * describe whichever row was drawn last rather than one the user picked.
	 */
	private String approvalId;
	private int historyCount;
	private String finishedState;
	/**
	 * Rebuilt each time the status picker opens; the picker's click callback reads the chosen
	 * entry by position from this same list.
	 */
	private ArrayList<String> typeOptions;
	private String approverId;
	private String approverName;
	/**
	 * Rebuilt by showApprovalOpinionMenu on every call; its popup callback looks up the chosen
	 * entry by position here.
	 */
	private ArrayList<String> opinionOptions;

	/**
	 * Home-screen filter from the fragment arguments. When both filterSql and filterName are
	 * non-null, the tab and status controls are hidden and this SQL, with a modifiedOn ordering
	 * appended, becomes the criteria of the first query, of reloads and of load-more.
	 */
	private String filterSql;
	private String filterName;
	/**
	 * Filled from the checkPrivileges response in loadPrivileges; they stay false until that
	 * response arrives.
	 */
	private boolean canCreate;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;
	private boolean canShare;
	private boolean canAssign;
	/**
	 * Set per record by the comment privilege check in bindItemControls, just before deciding
	 * whether to open the comment view.
	 */
	private boolean canComment;

	/**
	 * pageOffset is the firstResult of the last page requested. It is reset to 0 by queryApprovals
	 * and reloadApprovals and raised by pageSize on each load-more. pageSize also serves as the
	 * threshold for switching load-more off, so a page of fewer than 10 rows ends paging.
	 */
	private int pageOffset = 0;
	private int pageSize = 10;
	/**
	 * Parameters of the latest full query; loadMoreApprovals and reloadApprovals build their own
	 * local instances instead.
	 */
	private RequestParams requestParams;
	
	
	/**
	 * Columns requested from the server, joined by @@@ and sent unchanged as fieldNames. Rows come
	 * back as string maps keyed by these names. For lookup columns the click handlers read display
	 * text under the plain key and the id under the same key with -value appended, for example
	 * accountId and accountId-value.
	 */
	private String fieldNames = "approvalId@@@" +
			"accountId@@@" +
			"contactId@@@" +
			"approverId@@@" +	//approverId-value
			"content@@@" +
			"location@@@" +
			"locationData@@@" +
			"voiceFileUrl@@@" +		//voiceDurations
			"photoFileUrl@@@" +
			"attachmentFileUrl@@@" + 	//attachmentFileSizes
			"beginTime@@@" +
			"endTime@@@" +
			"travelCity@@@" +
			"approvalHours@@@" +
			"approvalAmount@@@" +
			"commentCount@@@" +
			"finished@@@" +
			"sharingCount@@@" +
			"historyCount@@@" +
			"tags@@@" +
			"createdOn@@@" +
			"createdBy@@@" +
			"owningUser@@@" +	 //owningUser-value
			"isPrivate@@@" +
			"systemTypeCode@@@" +
			"relateId@@@" +			//relateId-value
			"relateRecordContent";
	/**
	 * Criteria templates sent as the criteria parameter. allCriteria goes out unchanged; the other
	 * two carry one %s that String.format fills with the current user id, so for a user id u1
	 * approverCriteria becomes (approverId = 'u1') order by modifiedOn desc. The status variants
	 * built elsewhere insert (finished = '1'), '-1' or '0' before the ordering.
	 */
	private String allCriteria = "(1=1) order by modifiedOn desc";
	private String approverCriteria = "(approverId = '%s') order by modifiedOn desc";
	private String creatorCriteria = "(createdBy = '%s') order by modifiedOn desc";

	/**
	 * Inflates the list layout, caches every header, tab and underline view that onActivityCreated
	 * and the handlers touch, and turns on both pull directions of the XListView. No data is
	 * requested here; the first query starts in onActivityCreated once the arguments have been
	 * read.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.approval_fragment, null);
		this.backButton = (ImageView) v.findViewById(R.id.approval_fragment_back_btn);
		this.searchButton = (ImageView) v.findViewById(R.id.approval_fragment_search_img);
		this.addButton = (ImageView) v.findViewById(R.id.approval_fragment_add_img);
		this.allTypeLayout = (LinearLayout) v.findViewById(R.id.approval_fragment_all_type_rl);
		this.titleView = (TextView) v.findViewById(R.id.approval_fragment_title_tv);
		this.checkLayout=(LinearLayout) v.findViewById(R.id.approval_fragment_check_lay);
		this.checkContentText=(TextView) v.findViewById(R.id.approval_fragment_check_content_tv);
		this.listView=(XListView) v.findViewById(R.id.approval_fragment_approval_information_lv);

		this.myApprovalText=(TextView) v.findViewById(R.id.approval_fragment_my_approval);
		this.myApprovalLayout=(RelativeLayout) v.findViewById(R.id.approval_fragment_my_approval_rl);
		this.myApplicationText=(TextView) v.findViewById(R.id.approval_fragment_my_application);
		this.myApplicationLayout=(RelativeLayout) v.findViewById(R.id.approval_fragment_my_application_rl);
		this.allText=(TextView) v.findViewById(R.id.approval_fragment_all);
		this.allLayout=(RelativeLayout) v.findViewById(R.id.approval_fragment_all_rl);
		this.myApprovalUnderline=(TextView) v.findViewById(R.id.approval_fragment_my_approval_underline);
		this.myApplicationUnderline=(TextView) v.findViewById(R.id.approval_fragment_my_application_underline);
		this.allUnderline=(TextView) v.findViewById(R.id.approval_fragment_all_underline);
		
		listView.setPullRefreshEnable(true);// 设置是否可以下拉刷新
		listView.setPullLoadEnable(true);// 设置是否可以上拉加载
		listView.setXListViewListener(this);// 设置监听器
		// The list shows this view by itself whenever the adapter has no rows, so an empty result
		// needs no extra handling.
		listView.setEmptyView(v.findViewById(R.id.approval_fragment_empty));

		// A loading dialog is shown before any request exists; the success branch of
		// queryApprovals calls DialogUtils.dismissLoadingDialog after the first page is bound.
		DialogUtils.showLoadingWithTimeout(activity).show();

		return v;
	}

	/**
	 * The cast means the fragment can only be attached to a MainWorkActivity; any other host
	 * throws ClassCastException here.
	 */
	@Override
	public void onAttach(Activity activity) {
		this.activity = (MainWorkActivity) activity;
		WiseApplication.getInstance().addActivity(this.activity);
		super.onAttach(activity);
	}

	/**
	 * Reads the optional home filter, adapts the header for it, starts the privilege check,
	 * selects the All tab and issues the first query, then wires every header click handler. The
	 * order matters because queryApprovals calls equals on currentFilter, so it must be assigned
	 * before the first query.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			filterSql = bundle.getString("homeFilterSql");
			filterName = bundle.getString("homeFilterName");
		}

		// Home-filter mode hides the tab strip and status picker and shows filterName as a title.
		// The add button is made invisible rather than gone, so it still takes its space in the
		// header.
		if (filterSql != null && filterName != null) {
			// 移除[+]按钮
			addButton.setBackground(null);
			// 设置跟筛选按钮一样的高度
			addButton.getLayoutParams().height = DensityUtil.dip2px(activity, 42);
			// 设置宽度为3，只是为了引起宽度变化，进而触发布局显示改变
			addButton.getLayoutParams().width = 3;
			addButton.setVisibility(View.INVISIBLE);

			allTypeLayout.setVisibility(View.GONE);
			checkLayout.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(filterName);
		}

		// Asynchronous: until the response arrives the add button has no click listener, so taps
		// on it do nothing.
		loadPrivileges();

		emailBgShape = (GradientDrawable) getResources().getDrawable(
				R.drawable.share_to_custom_email_bg_shape);
		smsBgShape = (GradientDrawable) getResources().getDrawable(
				R.drawable.share_to_custom_sms_bg_shape);
		msgBgShape = (GradientDrawable) getResources().getDrawable(
				R.drawable.share_to_custom_msg_bg_shape);

		// Set the 'All' tab as default.
		selectAllTab();
		// Must be assigned before the query below, which dereferences currentFilter; on the All
		// tab allCriteria goes out without formatting.
		currentFilter = allFilter;
		
		// The home filter wins over the tab criteria here, and reloadApprovals and
		// loadMoreApprovals apply the same override, so paging stays inside the filter.
		if (filterSql != null && filterName != null) {
			queryApprovals(filterSql + " order by modifiedOn desc ");
		} else {
			queryApprovals(allCriteria);
		}
		// Each tab handler follows the same order: move the underline, set currentFilter, reset
		// the status label to its all text, then query with the tab's base criteria. Resetting the
		// label matters because reloadApprovals and loadMoreApprovals rebuild their criteria from
		// that text.
		allLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectAllTab();
				currentFilter = allFilter;
				checkContentText.setText(getString(R.string.approval_list_inform_all_title));
				queryApprovals(allCriteria);
			}
			
		});
		myApplicationLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectMyApplicationTab();
				currentFilter = myApplicationFilter;
				checkContentText.setText(getString(R.string.approval_list_inform_all_title));
				queryApprovals(creatorCriteria);
			}

		});
		myApprovalLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectMyApprovalTab();
				currentFilter = myApprovalFilter;
				checkContentText.setText(getString(R.string.approval_list_inform_all_title));
				queryApprovals(approverCriteria);
			}
		});
		// Status picker. The label in checkContentText is the only record of the chosen status, so
		// each choice writes the label first and then queries with criteria built from the active
		// tab plus a finished value: agreed is 1, refused is -1 and pending is 0.
		checkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typeOptions=new ArrayList<String>();
				typeOptions.add(getString(R.string.approval_list_inform_all_title));
				typeOptions.add(getString(R.string.agreed_apprval));
				typeOptions.add(getString(R.string.refused_approval));
				typeOptions.add(getString(R.string.pending_approval));

				String typeLabel=checkContentText.getText().toString();
				// The current label is passed in so the popup can mark the option already in
				// effect.
				PopupMenuHelper.showWithSelection(v.getContext(), v, typeOptions, null,typeLabel, new OperItemClickListener() {
					@Override
					public void onOperItemClick(AdapterView<?> parent, View v, int position, long id) {
						// The entry is fetched by position, but the dispatch below matches it
						// against the resource strings, and each branch then picks the template by
						// the active tab.
						String type=typeOptions.get(position);
						if(type.equals(getString(R.string.approval_list_inform_all_title))){
							checkContentText.setText(getString(R.string.approval_list_inform_all_title));
							if(currentFilter.equals(myApprovalFilter)){
								queryApprovals(approverCriteria);
							}
							else if(currentFilter.equals(myApplicationFilter)){
								queryApprovals(creatorCriteria);
							}
							else if(currentFilter.equals(allFilter)){
								queryApprovals(allCriteria);
							}
						}else if(type.equals(getString(R.string.agreed_apprval))){
							checkContentText.setText(getString(R.string.agreed_apprval));
							if(currentFilter.equals(myApprovalFilter)){
								// For a user id u1 this template becomes (approverId = 'u1') and
								// (finished = '1') order by modifiedOn desc once queryApprovals
								// formats it.
								String selectCriteria1 = "(approverId = '%s') and (finished = '1') order by modifiedOn desc";
								queryApprovals(selectCriteria1);
							}
							else if(currentFilter.equals(myApplicationFilter)){
								String selectCriteria2 = "(createdBy = '%s') and (finished = '1') order by modifiedOn desc";
								queryApprovals(selectCriteria2);
							}
							else if(currentFilter.equals(allFilter)){
								// The All tab variants carry no %s, which fits queryApprovals
								// leaving criteria unformatted while currentFilter is allFilter.
								String selectCriteria3 = "(1=1) and (finished = '1') order by modifiedOn desc";
								queryApprovals(selectCriteria3);
							}
						}else if(type.equals(getString(R.string.refused_approval))){
							checkContentText.setText(getString(R.string.refused_approval));
							if(currentFilter.equals(myApprovalFilter)){
								String selectCriteria1 = "(approverId = '%s') and (finished = '-1') order by modifiedOn desc";
								queryApprovals(selectCriteria1);
							}
							else if(currentFilter.equals(myApplicationFilter)){
								String selectCriteria2 = "(createdBy = '%s') and (finished = '-1') order by modifiedOn desc";
								queryApprovals(selectCriteria2);
							}
							else if(currentFilter.equals(allFilter)){
								String selectCriteria3 = "(1=1) and (finished = '-1') order by modifiedOn desc";
								queryApprovals(selectCriteria3);
							}
						}else if(type.equals(getString(R.string.pending_approval))){
							checkContentText.setText(getString(R.string.pending_approval));
							if(currentFilter.equals(myApprovalFilter)){
								String selectCriteria1 = "(approverId = '%s') and (finished = '0') order by modifiedOn desc";
								queryApprovals(selectCriteria1);
							}
							else if(currentFilter.equals(myApplicationFilter)){
								String selectCriteria2 = "(createdBy = '%s') and (finished = '0') order by modifiedOn desc";
								queryApprovals(selectCriteria2);
							}
							else if(currentFilter.equals(allFilter)){
								String selectCriteria3 = "(1=1) and (finished = '0') order by modifiedOn desc";
								queryApprovals(selectCriteria3);
							}
						}
					}
				});
			}
		});
		// Back closes the whole host activity, not just this fragment.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityTransitionUtils.startActivityWithAnimation(activity, ApprovalSearchActivity.class);
			}
		});
	}

	
	/**
	 * Asks the server which of six approval privileges the user holds, sending their codes as a
	 * JSON list, and parses the reply as a map from code to boolean. Only after that reply does
	 * the add button get its click listener, so an approval cannot be created before the check
	 * completes.
	 */
	public void loadPrivileges() {
		List<Integer> c = new ArrayList<Integer>();
		c.add(Privileges.CREATE_APPROVAL.getCode());
		c.add(Privileges.READ_APPROVAL.getCode());
		c.add(Privileges.WRITE_APPROVAL.getCode());
		c.add(Privileges.DELETE_APPROVAL.getCode());
		c.add(Privileges.SHARE_APPROVAL.getCode());
		c.add(Privileges.ASSIGN_APPROVAL.getCode());

		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtil.toJson(c));
		HttpUtils.request("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						// Through the TypeToken, Gson turns the JSON object's keys into Integer,
						// so the lookups below use the same getCode values that were sent.
						Map<Integer, Boolean> map = JsonUtil.fromJson(
								response,
								new TypeToken<Map<Integer, Boolean>>() {
								});
						canCreate = map.get(Privileges.CREATE_APPROVAL.getCode());
						canRead = map.get(Privileges.READ_APPROVAL.getCode());
						canWrite = map.get(Privileges.WRITE_APPROVAL.getCode());
						canDelete = map.get(Privileges.DELETE_APPROVAL.getCode());
						canShare = map.get(Privileges.SHARE_APPROVAL.getCode());
						canAssign = map.get(Privileges.ASSIGN_APPROVAL.getCode());
						
						addButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// canCreate is read when the button is tapped, so it holds the
								// value stored by this response.
								if(canCreate){
									showNewApprovalMenu(v);
								}
								else{
									Toast.makeText(activity,"你没有该项权限",Toast.LENGTH_SHORT).show();
								}

							}
						});
					}
				});
	}

	/**
	 * Lists the seven approval types as popup entries and opens NewApprovalActivity with the
	 * matching type code. The click handler compares the tapped view's tag with each type's title
	 * string to pick the code. Codes 1 to 7 are the same systemTypeCode values that fillItemView
	 * turns back into type labels.
	 */
	public void showNewApprovalMenu(View dropBtn) {
		ArrayList<MoreWindowItem> items = new ArrayList<MoreWindowItem>();
		items.add(new MoreWindowItem(false, getString(R.string.normal_approval),getResources().getString(R.string.normal_approval), "E916"));
		items.add(new MoreWindowItem(false, getString(R.string.leave_approval),getResources().getString(R.string.leave_approval), "E615"));
		items.add(new MoreWindowItem(false, getString(R.string.overtime_approval),getResources().getString(R.string.overtime_approval), "E614"));
		items.add(new MoreWindowItem(false, getString(R.string.travel_approval),getResources().getString(R.string.travel_approval), "E905"));
		items.add(new MoreWindowItem(false, getString(R.string.expense_approval),getResources().getString(R.string.expense_approval), "E227"));
		items.add(new MoreWindowItem(false, getString(R.string.quote_approval),getResources().getString(R.string.quote_approval), "E53E"));
		items.add(new MoreWindowItem(false, getString(R.string.offer_approval),getResources().getString(R.string.offer_approval), "E616"));
		
		PopupMenuHelper.show(dropBtn.getContext(), dropBtn, items,new View.OnClickListener() {
					public void onClick(View view) {
						if (view.getTag().equals(getString(R.string.quote_approval))) {
							openNewApproval(6);
						}
						else if (view.getTag().equals(getString(R.string.offer_approval))) {
							openNewApproval(7);
						}
						else if (view.getTag().equals(getString(R.string.overtime_approval))) {
							openNewApproval(3);
						}
						else if (view.getTag().equals(getString(R.string.leave_approval))) {
							openNewApproval(2);
						}
						else if (view.getTag().equals(getString(R.string.expense_approval))) {
							openNewApproval(5);
						}
						else if (view.getTag().equals(getString(R.string.travel_approval))) {
							openNewApproval(4);
						}
						else if (view.getTag().equals(getString(R.string.normal_approval))) {
							openNewApproval(1);
						}
						
					}   
				});
	}

	/**
	 * Starts a fresh first page for criteria. It resets pageOffset, builds the request, and on
	 * success replaces listData, the adapter and listItems wholesale. The current user id is
	 * formatted into criteria on every tab except All, so callers on the other tabs pass a
	 * template holding one %s.
	 */
	private void queryApprovals(String criteria) {
		requestParams = new RequestParams();

		pageOffset = 0;

		requestParams.put("firstResult", String.valueOf(pageOffset));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("entityName", "Approval");
		requestParams.put("fieldNames", fieldNames);
		if (currentFilter.equals(allFilter)) {
			requestParams.put("criteria", criteria);
		} else {
			requestParams.put("criteria",
					String.format(criteria, WiseApplication.getCurrentUserId()));
		}
		// Only the success callback is handled; an error response shows a toast, while the loading
		// dialog is dismissed at the end of the non-error branch.
		HttpUtils.request("mobileApp/queryListView",requestParams, new JsonResponseHandler()  {
			@Override
			public void onSuccess(String response) {
				LogUtils.logDebug("attachment",response);
				if (JsonUtil.isErrorResponse(response)) {
					Toast.makeText(
							activity,
							getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
				} else {
					// A new adapter is built on every full query rather than updating the old one,
					// so the control listeners must be installed on it right after.
					listData = JsonUtil.parseDynamicList((response));
					ItemViewBinder viewBinder = new ItemViewBinder() {
						@Override
						public void bindView(int viewId, View view,ViewGroup itemLayout, Map<String, String> dataRow) {
							fillItemView(view, dataRow);
						}
					};
					approvalAdapter = new DynamicListViewAdapter(activity, listData,"approval_fragment_item_",R.layout.approval_fragment_item, null, null,viewBinder);
					// Must run after the adapter above exists, since it sets the listener map on
					// approvalAdapter.
					bindItemControls();
					// listItems is set to the list inside listData that the adapter was built
					// from; loadMoreApprovals appends to it and hands it back through setNewData.
					listItems = listData.getData();
					listView.setAdapter(approvalAdapter);

					// A first page shorter than pageSize means there are no further pages, so
					// pull-up loading is switched off. Only reloadApprovals switches it back on,
					// when it receives exactly pageSize rows.
					if (listData.getData().size() < pageSize) {
						listView.disableLoadMore();
					}
					DialogUtils.dismissLoadingDialog();
				}
			}
		});
	}

	/**
	 * Maps item view names to click handlers and installs the map on the current adapter. Each
	 * handler receives the tapped row's string map, reading ids from the -value keys and display
	 * text from the plain keys. Two names share approvalDetailClickListener and two share
	 * relateRecordClickListener, so tapping either view of a pair does the same thing.
	 */
	private void bindItemControls() {


		// Bind each control with its click listener.
		Map<String, ItemClickListener> controlListeners = new HashMap<String, ItemClickListener>();

		// Opens the map only when locationData is non-empty. It expects longitude first and
		// latitude second, separated by a comma: 121.47,31.23 sends longitude 121.47f and latitude
		// 31.23f. The account display name goes along as accountName.
		ItemClickListener approvalLocationClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String locationData = itemData.get("locationData");
				String account = itemData.get("accountId");
				if (locationData != null && !locationData.equals("")){
					String longitude = locationData.split(",")[0];
					String latitude = locationData.split(",")[1];
					Intent i = new Intent(activity,ShowAddressOnMapActivity.class);
					i.putExtra("longitude", Float.valueOf(longitude));
					i.putExtra("latitude", Float.valueOf(latitude));
					i.putExtra("accountName", account);
					i.putExtra("searchType", "CoordinateSearch");
					startActivity(i);
					ActivityTransitionUtils.applyEnterTransition(activity);
				}

			}
		};
		// Uses accountId-value as the record id and the plain accountId as the name shown on the
		// account page.
		ItemClickListener approvalAccountClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String accountId = itemData.get("accountId-value");
				String accountName = itemData.get("accountId");

				Intent intent = new Intent(activity, AccountHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);

				startActivity(intent);
				ActivityTransitionUtils.applyEnterTransition(activity);
			}
		};
		// Passes both the contact and its account, with ids from the -value keys and names from
		// the plain keys.
		ItemClickListener approvalContactClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String accountId = itemData.get("accountId-value");
				String contactId = itemData.get("contactId-value");
				String contactName = itemData.get("contactId");
				String accountName = itemData.get("accountId");

				Intent intent = new Intent(activity,
						ContactHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactName", contactName);
				startActivity(intent);
				ActivityTransitionUtils.applyEnterTransition(activity);
			}
		};
		// The avatar opens the owning user's home page with the id stored under owningUser-value.
		ItemClickListener ownerImgClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String owningUser = itemData.get("owningUser-value");
				openUserHomePage(owningUser);
			}
		};
		// Opens the detail screen in ApprovalDetailMsgParam mode. systemTypeCode must be a numeric
		// string or parseInt throws before anything opens.
		ItemClickListener approvalDetailClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String id = itemData.get("approvalId");
				int systemTypeCode = Integer.parseInt(itemData.get("systemTypeCode"));
				openApprovalDetail("ApprovalDetailMsgParam", id,systemTypeCode, itemData);
			}
		};

		// The approver name opens that approver's home page through approverId-value.
		ItemClickListener approverClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String owningUser = itemData.get("approverId-value");
				openUserHomePage(owningUser);
			}
		};
		ItemClickListener relateRecordClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				openRelateRecord(itemData);
			}
		};
		// Before opening comments, asks the server whether the user may comment on this particular
		// approval, passing its id as objectId. The reply is stored in canComment and decides
		// between opening the detail screen in comment mode and a no-permission toast; nothing
		// opens until the reply arrives.
		ItemClickListener recordClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, final Map<String, String> itemData) {

				List<Integer> c = new ArrayList<Integer>();
				c.add(Privileges.ALLOW_COMMENT.getCode());
				RequestParams params = new RequestParams();
				params.put("pCodeList", JsonUtil.toJson(c));
				params.put("objectId", itemData.get("approvalId"));
				HttpUtils.request("mobileApp/checkPrivilegesOn", params,
						new JsonResponseHandler() {
							@Override
							public void onSuccess(String response) {
								Map<Integer, Boolean> map = JsonUtil.fromJson(
										response,
										new TypeToken<Map<Integer, Boolean>>() {
										});
								canComment = map.get(Privileges.ALLOW_COMMENT.getCode());
								if (canComment){
									Integer commentCount = Integer.parseInt(itemData.get("commentCount"));
									String id = itemData.get("approvalId");
									int systemTypeCode = Integer.parseInt(itemData.get("systemTypeCode"));
									openApprovalDetail("approvalCommentParam", id,systemTypeCode, itemData);
								}else {
									Toast.makeText(activity,"你没有该项权限",Toast.LENGTH_SHORT).show();
								}
							}
						});


			}
		};

		// Opens the detail screen in approvalHistoryParam mode for the tapped row.
		ItemClickListener recordHistoryClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String id = itemData.get("approvalId");
				int systemTypeCode = Integer.parseInt(itemData.get("systemTypeCode"));
				openApprovalDetail("approvalHistoryParam", id,systemTypeCode, itemData);
			}
		};

		// The more control opens the detail screen in approvalShareParam mode.
		ItemClickListener moreClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String id = itemData.get("approvalId");
				int systemTypeCode = Integer.parseInt(itemData.get("systemTypeCode"));
				openApprovalDetail("approvalShareParam", id,systemTypeCode, itemData);
			}
		};
		
		// Only the row's approver may act: approverId-value is compared with the current user id.
		// finished values 1 and -1 get an already-completed toast and 2 a cancelled toast; any
		// other value, such as 0, opens the opinion menu on the tapped view.
		ItemClickListener approvalStateClickListener = new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> itemData) {
				String approvalIdValue=itemData.get("approvalId");
				String approvalStoving = itemData.get("approverId-value");
				if(approvalStoving.equals(WiseApplication.getCurrentUserId())){
					if (itemData.get("finished").equals("1")
							|| itemData.get("finished").equals("-1")) {
						Toast.makeText(activity, "审批已经完成", Toast.LENGTH_SHORT).show();
					} else if(itemData.get("finished").equals("2")){
						Toast.makeText(activity, "审批已被取消", Toast.LENGTH_SHORT).show();
					} else{
						showApprovalOpinionMenu(approvalIdValue, view);
					}
				}else {
					Toast.makeText(activity, "你没有该项权限", Toast.LENGTH_SHORT).show();
					
				}
			}
		};
		
		// Keys are view id names from the item layout; they share the approval_fragment_item_
		// prefix that queryApprovals gives the adapter.
		controlListeners.put("approval_fragment_item_location_layout",approvalLocationClickListener);
		controlListeners.put("approval_fragment_item_approver_tv",approverClickListener);
		controlListeners.put("approval_fragment_item_history_layout",recordHistoryClickListener);
		controlListeners.put("approval_fragment_item_customer_account",approvalAccountClickListener);
		controlListeners.put("approval_fragment_item_customer_contact",approvalContactClickListener);
		controlListeners.put("approval_fragment_item_head_img",ownerImgClickListener);
		controlListeners.put("approval_fragment_item_record_layout",recordClickListener);
		controlListeners.put("approval_fragment_item_more_layout",moreClickListener);
		controlListeners.put("approval_fragment_item_layout",approvalDetailClickListener);
		controlListeners.put("approval_fragment_item_approval_describe",approvalDetailClickListener);
		controlListeners.put("approval_fragment_item_approval_state",approvalStateClickListener);
		controlListeners.put("approval_fragment_item_relate_record_layout",relateRecordClickListener);
		controlListeners.put("approval_fragment_item_relate_record_tv", relateRecordClickListener);

		approvalAdapter.setOnItemControlClickListenerMap(controlListeners);
	}
	
	/**
	 * Asks the server what kind of record relateId points to and opens the matching screen. The
	 * entity id prefix chooses the target: 002- opens the account page, 003- the contact page,
	 * 004- the event graph view, 011- another approval's detail, 027- a user home page. Anything
	 * else opens the generic entity page with the entity name, and a reply without a record gives
	 * a not-found toast instead.
	 */
	protected void openRelateRecord(Map<String, String> itemData) {

		// Final so the response handler can pass it as the id to whichever screen opens.
		final String relateId=itemData.get("relateId-value");
		RequestParams requestParams=new RequestParams();
		requestParams.put("relateId", relateId);

		HttpUtils.request("mobileApp/getRelateRecordInfo",requestParams,new JsonResponseHandler() {

					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient",response);
						if(JsonUtil.isErrorResponse(response)){
							Toast.makeText(activity,getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
						}
						else{
							RelateRecordInfo relateRecordInfo=JsonUtil.fromJson(response, new TypeToken<RelateRecordInfo>() {});
							if (!relateRecordInfo.getHasRecord()) {
								Toast.makeText(activity,getString(R.string.request_data_non_existent), Toast.LENGTH_SHORT).show();
							}
							else if (relateRecordInfo.getEntityId().startsWith("002-")) {
								Intent intent = new Intent(activity,AccountHomePageActivity.class);
								intent.putExtra("accountId",relateId);
								intent.putExtra("accountName",relateRecordInfo.getAccountName());
								startActivity(intent);
								ActivityTransitionUtils.applyEnterTransition(activity);
							}
							else if (relateRecordInfo.getEntityId().startsWith("003-")) {
								// For contacts the related id is the contact id, and the owning
								// account's id and name come from the response.
								Intent intent = new Intent(activity,ContactHomePageActivity.class);
								intent.putExtra("accountId",relateRecordInfo.getAccountId());
								intent.putExtra("accountName",relateRecordInfo.getAccountName());
								intent.putExtra("contactId",relateId);
								intent.putExtra("contactName",relateRecordInfo.getContactName());
								startActivity(intent);
								ActivityTransitionUtils.applyEnterTransition(activity);
							}
							else if(relateRecordInfo.getEntityId().startsWith("004-")){
								// The event and approval branches start their screens without the
								// enter transition that the account and contact branches apply.
								Intent intent=new Intent();
								intent.setClass(activity, EventViewGraphActivity.class);
								intent.putExtra("activityId",relateId);
								intent.putExtra("systemType",relateRecordInfo.getSystemType());
								intent.putExtra("eventMsgParam", "eventMsgParam");
								startActivity(intent);
							}
							else if(relateRecordInfo.getEntityId().startsWith("011-")){
								// The nested approval detail gets approvalId and approvalParam but
								// no approvalType or count extras, unlike openApprovalDetail.
								Intent intent=new Intent(activity,ApprovalDetailActivity.class);
								intent.putExtra("approvalId", relateId);
								intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
								startActivity(intent);
							}else if (relateRecordInfo.getEntityId().startsWith("027-")) {
								openUserHomePage(relateId);
							}
							else {
								Intent intent = new Intent(activity,GenericHomePageActivity.class);
								intent.putExtra("entityName",relateRecordInfo.getEntity());
								intent.putExtra("entityId",relateId);
								startActivity(intent);
							}
						}
					}
				});
	}
	
	/**
	 * Offers agree, refuse and reconsider. Each choice stages the label text and background the
	 * state view should get, then starts SendToNextApproverActivity with request code 2008 and a
	 * suggest value of agree, refuse or wait. The staged values are applied only when
	 * onActivityResult sees result code 2008, so a screen returning any other code leaves the row
	 * as it was.
	 */
	public void showApprovalOpinionMenu(final String approvalIdValue,View sender) {
		opinionOptions = new ArrayList<String>();
		opinionOptions.add(getString(R.string.agree_approval));
		opinionOptions.add(getString(R.string.refuse_approval));
		opinionOptions.add(getString(R.string.reconsider_approval));
		// When sender is the state label itself, View.findViewById returns the view it is called
		// on, so this keeps that same label for the later update.
		pendingStateView = (TextView) sender.findViewById(R.id.approval_fragment_item_approval_state);
		PopupMenuHelper.show(sender.getContext(), sender, opinionOptions, null, new OperItemClickListener() {
			@Override
			public void onOperItemClick(AdapterView<?> parent, View v,int position, long id) {
				String strTitle = opinionOptions.get(position);
				if (strTitle.equals(getString(R.string.agree_approval))) {
					pendingStateText = "已同意";
					pendingStateBackground = R.drawable.approval_fragment_item_approval_agree_bg;
					
					Intent intent=new Intent();
					intent.setClass(activity, SendToNextApproverActivity.class);
					intent.putExtra("approvalId",approvalIdValue);
					intent.putExtra("suggest","agree");
					startActivityForResult(intent,2008);
				} else if (strTitle.equals(getString(R.string.refuse_approval))) {
					pendingStateText = "已拒绝";
					pendingStateBackground = R.drawable.approval_fragment_item_approval_refuse_bg;

					Intent intent=new Intent();
					intent.setClass(activity, SendToNextApproverActivity.class);
					intent.putExtra("approvalId",approvalIdValue);
					intent.putExtra("suggest","refuse");
					startActivityForResult(intent,2008);
				} else if (strTitle.equals(getString(R.string.reconsider_approval))) {
					pendingStateText = "待审核";
					pendingStateBackground = R.drawable.approval_fragment_item_approval_pending_bg;

					Intent intent=new Intent();
					intent.setClass(activity, SendToNextApproverActivity.class);
					intent.putExtra("approvalId",approvalIdValue);
					intent.putExtra("suggest","wait");
					startActivityForResult(intent,2008);
				}
			}
		});
	}
	

	/**
	 * Shared by the avatar, approver and related-user handlers; only the user id is passed.
	 */
	private void openUserHomePage(String userId) {
		Intent intent = new Intent(activity, MyHomePageActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
		ActivityTransitionUtils.applyEnterTransition(activity);
	}
	/**
	 * Opens ApprovalDetailActivity for one approval with request code 1103, passing param as
	 * approvalParam; this class sends one of four values there. commentCount and sharingCount
	 * travel as strings but historyCount is parsed to an int, so the receiving screen must read
	 * them with matching types, and a non-numeric historyCount throws before the screen opens.
	 */
	private void openApprovalDetail(String param, String id,int approvalType,Map<String, String> itemData) {
		Intent intent = new Intent();
		intent.setClass(activity, ApprovalDetailActivity.class);
		intent.putExtra("approvalId",id);
		intent.putExtra("approvalType",approvalType);
		intent.putExtra("approvalParam",param);
		intent.putExtra("commentCount",itemData.get("commentCount"));
		intent.putExtra("sharingCount",itemData.get("sharingCount"));
		intent.putExtra("historyCount",Integer.parseInt(itemData.get("historyCount")));
		startActivityForResult(intent, 1103);
		activity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

	}
	/**
	 * Draws one row from its string map: it looks up every child view, reads the fields, then sets
	 * text and visibility section by section, with most optional sections set to GONE when their
	 * data is empty and VISIBLE otherwise. It also writes the row's status and ids into fields
	 * shared with the rest of the class. systemTypeCode, commentCount, historyCount and
	 * sharingCount must be numeric strings, and createdOn needs at least 11 characters when the
	 * created-on view exists.
	 */
	private void fillItemView(View view, Map<String, String> itemData) {
		ImageView headImg = (ImageView) view.findViewById(R.id.approval_fragment_item_head_img);// 头像
		TextView approvalOwningUserText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_OwningUser);
		TextView approvalCreatedOn=(TextView)view.findViewById(R.id.approval_fragment_item_createdon_tv);
		TextView approvalTypeText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_type);// 审批类型
		AtAndFaceTextView approvalDescribeText=(AtAndFaceTextView)view.findViewById(R.id.approval_fragment_item_approval_describe);// 审批描述
		RelativeLayout approvalDetailLayout=(RelativeLayout)view.findViewById(R.id.approval_fragment_item_approval_detail);
		TextView approvalStartDateText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_startdate);// 开始时间
		TextView approvalEndDateText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_enddate);// 结束时间
		TextView approvalWorkingHoursText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_working_hours);// 工作时（请假或者加班）
		TextView approvalTravelPlaceText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_travel_place);//出差城市
		TextView approvalTravelCostText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_travel_cost);//出差费用
		LinearLayout approvalExpenseLayout=(LinearLayout)view.findViewById(R.id.approval_fragment_item_approval_expense_layout);
		TextView approvalExpenseText=(TextView)view.findViewById(R.id.approval_fragment_item_approval_expense);//费用额（报销时）
		LinearLayout approvalAttachmentLayout=(LinearLayout)view.findViewById(R.id.approval_fragment_item_attach_gridview);//附件
		TextView approvalQuoteAmountText=(TextView)view.findViewById(R.id.approval_fragment_item_quote_amount);//(报价和销售合同)金额
		LinearLayout approvalVoiceLayout=(LinearLayout)view.findViewById(R.id.approval_fragment_item_voice_gridview);//语音
		GridView approvalPhotoGridView=(GridView)view.findViewById(R.id.approval_fragment_item_photo_gridview);// 图片
		LinearLayout ApprovalCustomerLayout=(LinearLayout)view.findViewById(R.id.approval_fragment_item_customer_layout);
		TextView approvalAccount=(TextView)view.findViewById(R.id.approval_fragment_item_customer_account);//客户
		TextView approvalContact=(TextView)view.findViewById(R.id.approval_fragment_item_customer_contact);//联系人
		TextView approvalCutoff=(TextView)view.findViewById(R.id.approval_fragment_item_customer_split);
		GoogleIconTextView GoogleDocument=(GoogleIconTextView)view.findViewById(R.id.approval_fragment_item_customer_img);
		LinearLayout approvalLocationLayout=(LinearLayout)view.findViewById(R.id.approval_fragment_item_location_layout);
		TextView approvalLocationTv=(TextView)view.findViewById(R.id.approval_fragment_item_location_tv);//地址
		GoogleIconTextView GoogleLocation=(GoogleIconTextView)view.findViewById(R.id.approval_fragment_item_location_img);
		LinearLayout approvalTagLayout=(LinearLayout)view.findViewById(R.id.approval_fragment_item_tag_layout);
		TextView approvalTagsTv=(TextView)view.findViewById(R.id.approval_fragment_item_tags_tv);//标签
		LinearLayout approvalRelateRecordLayout=(LinearLayout)view.findViewById(R.id.approval_fragment_item_relate_record_layout);
		TextView approvalRelateRecordTv=(TextView)view.findViewById(R.id.approval_fragment_item_relate_record_tv);//关联记录
		TextView approvalApproverName=(TextView)view.findViewById(R.id.approval_fragment_item_approver_tv);
		stateTextView = (TextView) view.findViewById(R.id.approval_fragment_item_approval_state);// 审批状态
		ImageView recordIcon = (ImageView) view.findViewById(R.id.approval_fragment_item_record_img);// 记录图标
		ImageView moreIcon = (ImageView) view.findViewById(R.id.approval_fragment_item_more_img);// more图标
		ImageView recordHistroyImg = (ImageView) view.findViewById(R.id.approval_fragment_item_history_img);//操作记录图标
		TextView recordCountText=(TextView)view.findViewById(R.id.approval_fragment_item_record_count);//记录条数
		TextView HistroyCountText=(TextView)view.findViewById(R.id.approval_fragment_item_history_count);//操作记录条数
		TextView moreCountText = (TextView) view.findViewById(R.id.approval_fragment_item_more_count);// more条数

		String myAvatar = itemData.get("myAvatar");
		String createdOn = itemData.get("createdOn");
		String beginTime = itemData.get("beginTime");
		String endTime = itemData.get("endTime");
		// Drives the type label, which detail block appears and how amounts are shown. Type 2
		// shows hours with a minus sign, 3 with a plus sign, 4 city and cost, 5 the raw amount,
		// and 6 and 7 a formatted amount.
		int systemTypeCode=Integer.parseInt(itemData.get("systemTypeCode"));
		String approvalWorkingHours=itemData.get("approvalHours");
		String approvalTravelPlace=itemData.get("travelCity");
		// Travel cost and quote amount both come from the approvalAmount column; there is no
		// separate cost column in fieldNames.
		String approvalTravelCost=itemData.get("approvalAmount").toString();
		String approvalAmount = itemData.get("approvalAmount").toString();
		String photoFileUrl = itemData.get("photoFileUrl");
		photoFileUrl = StringUtils.stripEdges(photoFileUrl, FileDownloader.ITEM_SEPARATOR);//将存储文件URL的分隔符 "|||" 去掉
		String accountName = itemData.get("accountId");
		String contactName = itemData.get("contactId");
		String location = itemData.get("location");
		String tags=itemData.get("tags");
		String relateId=itemData.get("relateId-value");
		String relateRecordContent=itemData.get("relateRecordContent");
		String sharingAt = itemData.get("sharingAt");
		String attachmentFileUrl=itemData.get("attachmentFileUrl");
		attachmentFileUrl = StringUtils.stripEdges(attachmentFileUrl, FileDownloader.ITEM_SEPARATOR);//将附件存储文件URL的分隔符 "|||" 去掉
		String attachmentFileSizes=itemData.get("attachmentFileSizes");
		attachmentFileSizes = StringUtils.stripEdges(attachmentFileSizes, FileDownloader.ITEM_SEPARATOR);//将附件大小分隔符 "|||" 去掉
		String voiceFileUrl=itemData.get("voiceFileUrl");
		voiceFileUrl = StringUtils.stripEdges(voiceFileUrl, FileDownloader.ITEM_SEPARATOR);//将语音存储文件URL的分隔符 "|||" 去掉
		String voiceDurations=itemData.get("voiceDurations");
		voiceDurations = StringUtils.stripEdges(voiceDurations, FileDownloader.ITEM_SEPARATOR);//将语音时长的分隔符 "|||" 去掉
		finishedState = itemData.get("finished");
		approvalId=itemData.get("approvalId");
		approverId = itemData.get("approverId");
		approverName = itemData.get("approverId-value");

		approvalOwningUserText.setText(itemData.get("owningUser"));
		if(approvalCreatedOn!=null){
			// The single character at index 10 of createdOn is handed to DateUtil along with the
			// full string, so createdOn must be at least 11 characters long.
			DateUtil.setDateTimeText(approvalCreatedOn,createdOn,createdOn.substring(10, 11));
		}


		// An unknown code falls to default and leaves the type label untouched.
		switch (systemTypeCode) {
			case 1:
				approvalTypeText.setText(getString(R.string.normal_approval));
				break;
			case 2:
				approvalTypeText.setText(getString(R.string.leave_approval));
				break;
			case 3:
				approvalTypeText.setText(getString(R.string.overtime_approval));
				break;
			case 4:
				approvalTypeText.setText(getString(R.string.travel_approval));
				break;
			case 5:
				approvalTypeText.setText(getString(R.string.expense_approval));
				break;
			case 6:
				approvalTypeText.setText(getString(R.string.quote_approval));
				break;
			case 7:
				approvalTypeText.setText(getString(R.string.offer_approval));
				break;
			default:
				break;
		}

		// Hidden on every bind; only the travel branch below shows it again.
		approvalTravelCostText.setVisibility(View.GONE);
		approvalDescribeText.setContent(itemData.get("content"),sharingAt);
		// finished picks the state label and background: -1 refused, 1 agreed, 0 pending, 2
		// cancelled. Any other value keeps whatever text and background the view already had.
		if (finishedState.equals("-1")) {
			stateTextView.setText("已拒绝");
			stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
		} else if (finishedState.equals("1")) {
			stateTextView.setText("已同意");
			stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
		} else if (finishedState.equals("0")) {
			stateTextView.setText("待审核");
			stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
		}else if (finishedState.equals("2")) {
			stateTextView.setText("已取消");
			stateTextView.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		}
		// Types 2, 3 and 4 show the begin and end block, but only when both times are non-empty;
		// an empty time leaves the block's visibility unchanged.
		if(systemTypeCode==2||systemTypeCode==3||systemTypeCode==4){
			if(beginTime==null||"".equals(beginTime)||endTime==null||"".equals(endTime)){
			}
			else{
				approvalDetailLayout.setVisibility(View.VISIBLE);
				// Same index-10 character as for createdOn, so both times also need at least 11
				// characters.
				String startDay=beginTime.substring(10, 11);
				String endDay=endTime.substring(10, 11);
				DateUtil.setDateTimeText(approvalStartDateText,beginTime,startDay);
				DateUtil.setDateTimeText(approvalEndDateText,endTime,endDay);
			}
			if(systemTypeCode==2){
				approvalTravelPlaceText.setVisibility(View.GONE);
				approvalTravelCostText.setVisibility(View.GONE);
				if(approvalWorkingHours==null||"".equals(approvalWorkingHours)){
					approvalWorkingHoursText.setVisibility(View.INVISIBLE);
				}
				else{
					approvalWorkingHoursText.setVisibility(View.VISIBLE);
					// Example: approvalHours 4 renders as -4 followed by the hours suffix, while
					// type 3 below renders +4.
					approvalWorkingHoursText.setText("-"+approvalWorkingHours+"小时");
				}
			}
			else if(systemTypeCode==3){
				approvalTravelPlaceText.setVisibility(View.GONE);
				approvalTravelCostText.setVisibility(View.GONE);
				if(approvalWorkingHours==null||"".equals(approvalWorkingHours)){
					approvalWorkingHoursText.setVisibility(View.INVISIBLE);
				}
				else{
					approvalWorkingHoursText.setVisibility(View.VISIBLE);
					approvalWorkingHoursText.setText("+"+approvalWorkingHours+"小时");
				}
			}
			else if(systemTypeCode==4){
				approvalWorkingHoursText.setVisibility(View.GONE);
				// Three cases: city only, cost only, or both. The cost is passed through
				// formatMoney, so 12500 shows as 12,500. With neither present, neither the city
				// nor the cost view is changed here.
				if((approvalTravelPlace!=null&&!"".equals(approvalTravelPlace))&&(approvalTravelCost==null||"".equals(approvalTravelCost))){
					approvalTravelPlaceText.setVisibility(View.VISIBLE);
					approvalTravelPlaceText.setText(approvalTravelPlace);
				}
				else if((approvalTravelPlace==null||"".equals(approvalTravelPlace))&&(approvalTravelCost!=null&&!"".equals(approvalTravelCost))){
					approvalTravelCostText.setVisibility(View.VISIBLE);
					approvalTravelCostText.setText("出差费用: ￥"+formatMoney(approvalTravelCost)+" 元");
				}
				else if((approvalTravelPlace!=null&&!"".equals(approvalTravelPlace))&&(approvalTravelCost!=null&&!"".equals(approvalTravelCost))){
					approvalTravelPlaceText.setVisibility(View.VISIBLE);
					approvalTravelCostText.setVisibility(View.VISIBLE);
					approvalTravelPlaceText.setText(approvalTravelPlace);
					approvalTravelCostText.setText("出差费用: ￥  "+formatMoney(approvalTravelCost)+" 元");
				}
			}

		}
		else{
			approvalDetailLayout.setVisibility(View.GONE);
		}

		// Expense rows show approvalAmount as received, without formatMoney; the expense block is
		// hidden for every other type.
		if(systemTypeCode==5&&approvalAmount!=null&&!"".equals(approvalAmount)){
			approvalExpenseLayout.setVisibility(View.VISIBLE);
			approvalExpenseText.setText(approvalAmount);
		}
		else{
			approvalExpenseLayout.setVisibility(View.GONE);
		}
		// Attachments need both the URL list and the size list, and either one empty hides the
		// block. Both are split on the same separator and paired by index in addAttachmentViews.
		if((attachmentFileUrl==null||"".equals(attachmentFileUrl))||(attachmentFileSizes==null||"".equals(attachmentFileSizes))){
			approvalAttachmentLayout.setVisibility(View.GONE);
		}else{
			approvalAttachmentLayout.setVisibility(View.VISIBLE);
			String[] attachmentUrls = attachmentFileUrl.split(FileDownloader.SEPARATOR_REGEX);
			String[] attachmentSizes = attachmentFileSizes.split(FileDownloader.SEPARATOR_REGEX);
			addAttachmentViews(attachmentUrls, attachmentSizes,approvalAttachmentLayout);
		}
		// Types 6 and 7 show the amount with thousands separators, for example 1234567.5 as
		// 1,234,567.5.
		if(systemTypeCode==6||systemTypeCode==7){
			if(approvalAmount==null||"".equals(approvalAmount)){
				approvalQuoteAmountText.setVisibility(View.GONE);
			}
			else{
				approvalQuoteAmountText.setVisibility(View.VISIBLE);
				approvalQuoteAmountText.setText("￥: "+formatMoney(approvalAmount)+" 元");

			}
		}
		else{
			approvalQuoteAmountText.setVisibility(View.GONE);
		}
		// The customer block is hidden when both names are empty. Otherwise it shows the account
		// only, the contact only, or both with the separator view between them.
		if((accountName==null||"".equals(accountName))&&(contactName==null||"".equals(contactName))){
			ApprovalCustomerLayout.setVisibility(View.GONE);
		}
		else{
			ApprovalCustomerLayout.setVisibility(View.VISIBLE);
			if(accountName!=null&&!"".equals(accountName)&&(contactName==null||"".equals(contactName))){
				approvalAccount.setVisibility(View.VISIBLE);
				approvalContact.setVisibility(View.GONE);
				approvalCutoff.setVisibility(View.GONE);
				approvalAccount.setText(itemData.get("accountId"));
			}
			else if(contactName!=null&&!"".equals(contactName)&&(accountName==null||"".equals(accountName))){
				approvalAccount.setVisibility(View.GONE);
				approvalContact.setVisibility(View.VISIBLE);
				approvalCutoff.setVisibility(View.GONE);
				approvalContact.setText(itemData.get("contactId"));
			}
			else if(contactName!=null&&!"".equals(contactName)&&accountName!=null&&!"".equals(accountName)){
				approvalAccount.setVisibility(View.VISIBLE);
				approvalContact.setVisibility(View.VISIBLE);
				approvalCutoff.setVisibility(View.VISIBLE);
				approvalAccount.setText(itemData.get("accountId"));
				approvalContact.setText(itemData.get("contactId"));
			}
		}
		if(location==null||"".equals(location)){
			approvalLocationLayout.setVisibility(View.GONE);
		}else{
			approvalLocationLayout.setVisibility(View.VISIBLE);
			approvalLocationTv.setText(location);
		}
		if(tags==null||"".equals(tags)){
			approvalTagLayout.setVisibility(View.GONE);
		}else{
			approvalTagLayout.setVisibility(View.VISIBLE);
			approvalTagsTv.setText(tags);
		}
		if(relateId==null||"".equals(relateId)){
			approvalRelateRecordLayout.setVisibility(View.GONE);
		}else{
			approvalRelateRecordLayout.setVisibility(View.VISIBLE);
			// relateRecordContent is read whenever relateId is set; its ::: separators become
			// spaced dashes, so A:::B displays as A - B.
			approvalRelateRecordTv.setText(relateRecordContent.replace(":::"," - "));
		}
		approvalApproverName.setText(itemData.get("approverId"));
		// Photo URLs are split on the same separator as attachments and voices, and the whole
		// array goes to the grid.
		if (photoFileUrl == null || "".equals(photoFileUrl)) {
			approvalPhotoGridView.setVisibility(View.GONE);
		} else {
			approvalPhotoGridView.setVisibility(View.VISIBLE);
			String[] photoUrls = photoFileUrl.split(FileDownloader.SEPARATOR_REGEX);
			showPhotoGrid(photoUrls, approvalPhotoGridView);
		}
		// Voice clips, like attachments, need both URLs and durations, which are then paired by
		// index.
		if((voiceFileUrl==null||"".equals(voiceFileUrl))||(voiceDurations==null||"".equals(voiceDurations))){
			approvalVoiceLayout.setVisibility(View.GONE);
		}else{
			approvalVoiceLayout.setVisibility(View.VISIBLE);
			String[] voiceUrls = voiceFileUrl.split(FileDownloader.SEPARATOR_REGEX);
			String[] voiceDuration=voiceDurations.split(FileDownloader.SEPARATOR_REGEX);
			addVoiceViews(voiceUrls, voiceDuration,approvalVoiceLayout);
		}


		setIconDrawable(moreIcon, com.c.a.a.b.a_2.fa_share_alt, R.color.third_dark_gray, 24, 0x7A);
		// The record counter shows history plus comments: 3 history entries and 2 comments display
		// 5, while the history counter alone shows 3.
		int commentCount = Integer.parseInt(itemData.get("commentCount"));
		setCountText(Integer.parseInt(itemData.get("historyCount"))+commentCount, recordCountText);
		setCountText(Integer.parseInt(itemData.get("sharingCount")), moreCountText);
		setCountText(Integer.parseInt(itemData.get("historyCount")), HistroyCountText);
		// The avatar URL comes from the myAvatar key; a null or empty value gets the default
		// avatar.
		loadAvatar(myAvatar, headImg);
	}

	// 为金额的整数部分每三位加一个逗号
	private String formatMoney(String s){
		// Puts a comma after every three digits of the integer part by reversing it, cutting it
		// into groups of three from the front and reversing back; the part from the dot on is
		// appended untouched. Example 1234567.89: digits is .89, the reversed integer 7654321
		// becomes 765,432,1, reversing that gives 1,234,567, and the result is 1,234,567.89.
		String digits="";
		String money="";
		int l=s.indexOf(".");
		// l > 0 skips the split both when there is no dot and when the dot is the first character,
		// in which case the dot stays in the text being grouped.
		if(l>0){
			digits=s.substring(l,s.length());
			s=s.replace(digits,"");
		}
		String OrgString=this.reverseText(s);
		for (int i=0;i<OrgString.length();i++){
			// Once fewer than three characters remain, the rest is appended and the loop ends.
			// When the length is a multiple of three, such as 123456, that last piece is empty and
			// a trailing comma has already been added.
			if((i*3+3)>OrgString.length()){
				money+=OrgString.substring(i*3,OrgString.length());
				break;
			}
			money += OrgString.substring(i*3,i*3+3)+",";
		}
		// Drops that trailing comma, so 123456 becomes 123,456 rather than ,123,456 after the
		// reversal.
		if(money.endsWith(",")){
			money=money.substring(0,money.length()-1);
		}
		money=this.reverseText(money)+digits;
		return money;
	}

	/**
	 * Reverses s one char at a time for formatMoney; an empty string comes back empty.
	 */
	private String reverseText(String s){
		char[] Org = s.toCharArray();
		StringBuffer sb=new StringBuffer(); // 可变对象
		for (int i=Org.length-1; i>=0;  i-- )
		{
			sb=sb.append(Org[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Counts are shown as plain decimal text, zero included.
	 */
	private void setCountText(int count, TextView textView) {
		textView.setText("" + count);
	}
	
	/**
	 * The three select methods only move the underline; callers set currentFilter and start the
	 * query themselves.
	 */
	private void selectAllTab() {
		allUnderline.setVisibility(View.VISIBLE);
		myApprovalUnderline.setVisibility(View.INVISIBLE);
		myApplicationUnderline.setVisibility(View.INVISIBLE);
	}

	private void selectMyApprovalTab() {
		allUnderline.setVisibility(View.INVISIBLE);
		myApprovalUnderline.setVisibility(View.VISIBLE);
		myApplicationUnderline.setVisibility(View.INVISIBLE);
	}

	private void selectMyApplicationTab() {
		
		allUnderline.setVisibility(View.INVISIBLE);
		myApprovalUnderline.setVisibility(View.INVISIBLE);
		myApplicationUnderline.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a new com.c.a.a.a_2 from activity and iconId and stores it in iconDrawable, replacing
	 * the previous instance. It passes colorId and size through the chained calls, sets alpha,
	 * then puts it on imageView.
	 */
	private void setIconDrawable(ImageView imageView, com.c.a.a.b.a_2 iconId, int colorId,
			int size, int alpha) {
		iconDrawable = new com.c.a.a.a_2(activity, iconId);
		iconDrawable.c(colorId).a(size).setAlpha(alpha);
		imageView.setImageDrawable(iconDrawable);
	}
	/**
	 * Clears the layout first so a rebind does not add clips on top of earlier ones, then adds one
	 * VoiceView per URL. voiceDurations is indexed by the URL's position, so it must have at least
	 * as many entries as urls.
	 */
	private void addVoiceViews(String[] urls, String[] voiceDurations,LinearLayout voiceLayout) {
		if (voiceLayout != null) {
			voiceLayout.removeAllViews();
		}
		for (int i = 0; i < urls.length; i++) {
			final VoiceView voiceView = new VoiceView(getActivity());
			voiceView.setVoiceDuration(voiceDurations[i]);
			voiceView.setVoiceUrl(urls[i]);
			voiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click reads the URL back from the view it was stored on, not from the
					// loop variable.
					loadVoice(voiceView.getVoiceUrl(),voiceView.getIconImg());
				}
			});

			voiceLayout.addView(voiceView);
		}
	}
	/**
	 * Plays a clip from the tempVoice cache when a copy exists, or otherwise downloads it there
	 * first and plays the saved file. imageHolder is replaced on each call and read by the
	 * download callback when it fires, so the holder used is the one from the latest tap at
	 * completion time.
	 */
	private void loadVoice(String url, ImageView i) {
		String tempFilePath = SdCardHelper.getExistingFilePath("tempVoice", url);

		// The player is built with the icon of the first tap only; later taps pass their icon
		// through imageHolder.
		if (voicePlayer == null) {
			voicePlayer = new VoicePlayer(i);
		}
		imageHolder = new ImageViewHolder(i);
		if (tempFilePath != null) {
			voicePlayer.play(tempFilePath,imageHolder);
		}
		else {
			FileDownloader.download(getActivity(),url ,"tempVoice", null,
					new DownloadSuccessListener() {
						@Override
						public void onSuccess(byte[] data, String fileName) {
							voicePlayer.play(fileName,imageHolder);

						}
					},null, null, false, null);

		}
	}
	/**
	 * Each tap opens the full-size viewer with the whole URL array as photoUrls and the tapped
	 * index as position.
	 */
	private void showPhotoGrid(final String[] imgs, GridView grid) {
		grid.setAdapter(new EventListPhotoGridViewAdapter(getActivity(), imgs));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(getActivity(),
						EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", imgs);
				getActivity().startActivity(intent);
			}
		});
	}
	/**
	 * Clears old views, then adds one AttachView per URL with the size from the same index; each
	 * size must parse as a long or parseLong throws.
	 */
	private void addAttachmentViews(String[] urls, String[] sizes,LinearLayout attachmentLayout) {
		if (attachmentLayout != null) {
			attachmentLayout.removeAllViews();
		}

		for (int i = 0; i < urls.length; i++) {
			AttachView attachView = new AttachView(getActivity());
			attachView.setAttachUrl(urls[i]);
			attachView.setFileSize(Long.parseLong(sizes[i]));
			attachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read from the tapped view itself, so each listener stays tied to
					// its own attachment.
					downloadAttachment(((AttachView) v).getAttachUrl());
				}
			});

			attachmentLayout.addView(attachView);
		}


	}

	/**
	 * Downloads into tempAttachment and opens the file once it is saved. A progress dialog is
	 * created on the first progress callback and is dismissed and cleared on success or failure,
	 * so the next download starts without one. A failure shows the download-failed toast instead
	 * of opening anything.
	 */
	private void downloadAttachment(final String url) {
		FileDownloader.download( activity,url, "tempAttachment", null,
				new DownloadSuccessListener() {
					@Override
					public void onSuccess(byte[] data, String outputFileName) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						// Opens by the same URL the download used rather than by outputFileName.
						openAttachment(url);
					}
				},
				new DownloadFailureListener() {
					@Override
					public void onFailure(int code, Header[] headers,
							byte[] error, Throwable e) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						ToastUtils.showMessage(activity,getString(R.string.download_fail));
					}
				}, new DownloadProgressListener() {
					@Override
					public void onProgress(int rate, int fileSize) {
						// Progress callbacks after the first find the dialog already present and
						// leave it as is.
						if (loadingDialog == null) {
							loadingDialog = DialogUtils
									.showProgressDialog(activity,false);
						}
					}
				}, false, null);
	}
	private void openAttachment(String url) {
		FileOpenUtils fileOpenUtils=new FileOpenUtils(activity);
		fileOpenUtils.openFile(getActivity(),url);
	}
	/**
	 * Starts NewApprovalActivity for the given type with request code 1106, the same number
	 * onActivityResult handles as a result code after a new approval.
	 */
	private void openNewApproval(int type) {
		Intent intent = new Intent(activity, NewApprovalActivity.class);
		intent.putExtra("approvalType", type);
		intent.putExtra("pageTransParam", "addApprovalParam");
		startActivityForResult(intent, 1106);
		ActivityTransitionUtils.applyEnterTransition(activity);

	}
	/**
	 * A null or empty URL gets the default avatar resource directly; otherwise ImageLoader loads
	 * into headImg with the default avatar passed for both placeholder arguments.
	 */
	private void loadAvatar(String url, ImageView headImg) {
		if (url == null || "".equals(url)) {
			headImg.setImageResource(R.drawable.default_avatar);
		} else {
			// set this to avoid incorrect avatar loading because of list view
			// reused.
			headImg.setTag(FileDownloader.cacheKey(url));
			ImageLoader.loadImage(activity, headImg, url,
					R.drawable.default_avatar, R.drawable.default_avatar);

		}
	}
	/**
	 * Dispatches on resultCode alone and ignores requestCode, so any started screen that returns
	 * one of these codes triggers the matching refresh. Each query started here is asynchronous,
	 * so a notifyDataSetChanged right after it acts on the adapter still in place, before
	 * queryApprovals swaps in a new one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//删除一个审批时
		if (resultCode == 1102) {
			// The deleted row is dropped locally first and the status label is reset. The list is
			// then re-queried on My Applications and All, while on My Approvals only the local
			// removal happens.
			String id = data.getStringExtra("approvalId");
			removeApprovalItem(id);
			checkContentText.setText(getString(R.string.approval_list_inform_all_title));
			if(currentFilter.equals(myApplicationFilter)){
				queryApprovals(creatorCriteria);
			}
			else if(currentFilter.equals(allFilter)){
				queryApprovals(allCriteria);
			}
			approvalAdapter.notifyDataSetChanged();

		//添加一个新的审批时
		} else if (resultCode == 1106) {
			// On My Applications the returning screen supplies the criteria, which queryApprovals
			// still formats with the user id. From My Approvals the list moves to the My
			// Applications tab and its creator criteria.
			checkContentText.setText(getString(R.string.approval_list_inform_all_title));
			if(currentFilter.equals(myApplicationFilter)){
				String criteria=data.getStringExtra("criteria");
				queryApprovals(criteria);
				approvalAdapter.notifyDataSetChanged();
			}
			else if(currentFilter.equals(myApprovalFilter)){
				selectMyApplicationTab();
				currentFilter = myApplicationFilter;
				queryApprovals(creatorCriteria);
			}
			else if(currentFilter.equals(allFilter)){
				queryApprovals(allCriteria);
				approvalAdapter.notifyDataSetChanged();
			}
			
		}else if(resultCode == 2009){
			// Reloads the active tab with its base criteria after resetting the status label to
			// all.
			checkContentText.setText(getString(R.string.approval_list_inform_all_title));
			if(currentFilter.equals(myApplicationFilter)){
				queryApprovals(creatorCriteria);
				approvalAdapter.notifyDataSetChanged();
			}
			else if(currentFilter.equals(myApprovalFilter)){
				queryApprovals(approverCriteria);
				approvalAdapter.notifyDataSetChanged();
			}
			else if(currentFilter.equals(allFilter)){
				queryApprovals(allCriteria);
				approvalAdapter.notifyDataSetChanged();
			}
		//已选择审批人后
		}else if(resultCode==2008){
			// Applies the label and background staged by showApprovalOpinionMenu to the remembered
			// state view, then reloads All or My Approvals; My Applications is not re-queried
			// here.
			if (pendingStateView != null) {
				pendingStateView.setText(pendingStateText);
				pendingStateView.setBackgroundResource(pendingStateBackground);
			}
			if(currentFilter.equals(allFilter)){
				queryApprovals(allCriteria);
			}
			else if(currentFilter.equals(myApprovalFilter)){
				queryApprovals(approverCriteria);
			}
		}
	}

	/**
	 * Removes the first row whose approvalId equals id from listData's list, which is also
	 * listItems. It stops right after the removal, so the for-each iterator is not advanced over
	 * the modified list. An id with no match leaves the list unchanged.
	 */
	private void removeApprovalItem(String id) {
		int i = 0;
		for (Map<String, String> dataItem : listData.getData()) {
			if (id.equals(dataItem.get("approvalId"))) {
				listData.getData().remove(i);
				break;
			}
			i++;
		}
	}

	/**
	 * Pull-down from XListView re-fetches the first page with the current tab and status.
	 */
	@Override
	public void onRefresh() {
		reloadApprovals();
	}

	/**
	 * Pull-up from XListView fetches the next page.
	 */
	@Override
	public void onLoadMore() {
		loadMoreApprovals();
	}
	/**
	 * Ends both pull animations and stamps the header with the current time; reload and load-more
	 * call it after error and success responses alike.
	 */
	private void stopListRefreshing() {
		listView.stopRefresh();// 停止刷新
		listView.stopLoadMore();// 停止加载更多
		listView.setRefreshTime(DateFormatUtil.formatDateTime(new Date()));// 设置刷新时间
	}
	// 上拉加载更多
	private void loadMoreApprovals() {
		// The offset is raised before the request and lowered again if the server answers with an
		// error, so the same page can be asked for again.
		pageOffset += pageSize;// 每调用一次，就在原有的基础上多显示一页（page_size条）内容
		// The status label is read back here to rebuild the criteria the list was queried with; a
		// label that matches none of the three statuses falls back to the tab's base criteria.
		String selectString=checkContentText.getText().toString();

		RequestParams requestParams = new RequestParams();

		requestParams.put("firstResult", String.valueOf(pageOffset));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("entityName", "Approval");
		requestParams.put("fieldNames", fieldNames);

		// Approver and creator templates get the current user id formatted in, while the All
		// variants are sent as they are.
		if(currentFilter.equals(myApprovalFilter)){
			String selectCriteria;
			if(selectString.equals(getString(R.string.agreed_apprval))){
				selectCriteria = "(approverId = '%s') and (finished = '1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.refused_approval))){
				selectCriteria = "(approverId = '%s') and (finished = '-1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.pending_approval))){
				selectCriteria = "(approverId = '%s') and (finished = '0') order by modifiedOn desc";
			}
			else{
				selectCriteria = approverCriteria;
			}
            requestParams.put("criteria",String.format(selectCriteria, WiseApplication.getCurrentUserId()));
        } 
		else if(currentFilter.equals(myApplicationFilter)){
			String selectCriteria;
			if(selectString.equals(getString(R.string.agreed_apprval))){
				selectCriteria = "(createdBy = '%s') and (finished = '1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.refused_approval))){
				selectCriteria = "(createdBy = '%s') and (finished = '-1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.pending_approval))){
				selectCriteria = "(createdBy = '%s') and (finished = '0') order by modifiedOn desc";
			}
			else {
				selectCriteria = creatorCriteria;
			}
			requestParams.put("criteria",String.format(selectCriteria, WiseApplication.getCurrentUserId()));
		}
		else if (currentFilter.equals(allFilter)) {
			String selectCriteria;
			if(selectString.equals(getString(R.string.agreed_apprval))){
				selectCriteria = "(1=1) and (finished = '1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.refused_approval))){
				selectCriteria = "(1=1) and (finished = '-1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.pending_approval))){
				selectCriteria = "(1=1) and (finished = '0') order by modifiedOn desc";
			}
			else {
				selectCriteria = allCriteria;
			}
			requestParams.put("criteria",selectCriteria);
		}
		// The home filter overrides whatever the tab and status produced, matching the first load
		// in onActivityCreated.
		if (filterSql != null && filterName != null) {
			requestParams.put("criteria", filterSql + " order by modifiedOn desc ");
		}

		HttpUtils.request("mobileApp/queryListView", requestParams,
		new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] response) {
						String responseStr = new String(response);
						if (JsonUtil.isErrorResponse(responseStr)) {
							ToastUtils.showRes(activity,R.string.backend_data_request_fail);
							pageOffset -= pageSize;
							stopListRefreshing();
						} else {
							// This local listData hides the field, so the field still holds the
							// entity of the first page while its data list grows through
							// listItems.
							DynamicListViewJsonEntity listData = JsonUtil.parseDynamicList(new String(response));
							// An empty page only shows the no-more-data toast; listItems is still
							// handed back to the adapter below.
							if (listData.getData().size() == 0) {
								ToastUtils.showRes(activity,R.string.event_list_inform_more_data);
							} else {
								listItems.addAll(listData.getData()); // 获取返回的数据
							}
							approvalAdapter.setNewData(listItems);// 修改适配器中的数据源
							stopListRefreshing();
							// A short page, for example 4 rows when pageSize is 10, switches
							// load-more off until a reload brings a full page.
							if (listData.getData().size() < pageSize) {
								listView.disableLoadMore();
							}
						}

					}


					@Override
					public void onSuccess(String response) {

					}
				});
	}

	// 下拉刷新

	private void reloadApprovals() {
		// Rebuilds the criteria from the active tab and the status label exactly as
		// loadMoreApprovals does, but from offset 0. It then replaces listData and listItems with
		// the fresh page on the existing adapter instead of building a new one.
		String selectString=checkContentText.getText().toString();
		RequestParams requestParams = new RequestParams();

		pageOffset = 0;

		requestParams.put("firstResult", String.valueOf(pageOffset));
		requestParams.put("maxResults", String.valueOf(pageSize));
		requestParams.put("entityName", "Approval");
		requestParams.put("fieldNames", fieldNames);

		if(currentFilter.equals(myApprovalFilter)){
			String selectCriteria;
			if(selectString.equals(getString(R.string.agreed_apprval))){
				selectCriteria = "(approverId = '%s') and (finished = '1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.refused_approval))){
				selectCriteria = "(approverId = '%s') and (finished = '-1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.pending_approval))){
				selectCriteria = "(approverId = '%s') and (finished = '0') order by modifiedOn desc";
			}
			else{
				selectCriteria = approverCriteria;
			}
			requestParams.put("criteria",String.format(selectCriteria, WiseApplication.getCurrentUserId()));
		}
		else if(currentFilter.equals(myApplicationFilter)){
			String selectCriteria;
			if(selectString.equals(getString(R.string.agreed_apprval))){
				selectCriteria = "(createdBy = '%s') and (finished = '1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.refused_approval))){
				selectCriteria = "(createdBy = '%s') and (finished = '-1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.pending_approval))){
				selectCriteria = "(createdBy = '%s') and (finished = '0') order by modifiedOn desc";
			}
			else {
				selectCriteria = creatorCriteria;
			}
			requestParams.put("criteria",String.format(selectCriteria, WiseApplication.getCurrentUserId()));
		}
		else if (currentFilter.equals(allFilter)) {
			String selectCriteria;
			if(selectString.equals(getString(R.string.agreed_apprval))){
				selectCriteria = "(1=1) and (finished = '1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.refused_approval))){
				selectCriteria = "(1=1) and (finished = '-1') order by modifiedOn desc";
			}
			else if(selectString.equals(getString(R.string.pending_approval))){
				selectCriteria = "(1=1) and (finished = '0') order by modifiedOn desc";
			}
			else {
				selectCriteria = allCriteria;
			}
			requestParams.put("criteria",selectCriteria);
		}
		if (filterSql != null && filterName != null) {
			requestParams.put("criteria", filterSql + " order by modifiedOn desc ");
		}

		HttpUtils.request("mobileApp/queryListView", requestParams,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] response) {
						String responseStr = new String(response);
						if (JsonUtil.isErrorResponse(responseStr)) {
							ToastUtils.showRes(activity,R.string.backend_data_request_fail);
							stopListRefreshing();
						} else {
							// The already-latest toast shows on every successful reload, before
							// the data is looked at.
							ToastUtils.showRes(activity,R.string.is_new_already);// 显示最新消息
							listData = JsonUtil.parseDynamicList(new String(response));
							// An empty reload shows the no-data toast, and the empty list still
							// replaces the old rows.
							if (listData.getData().size() < 1) {
								ToastUtils.showRes(activity,R.string.event_list_inform_more_data);
							}
							listItems = listData.getData();
							approvalAdapter.setNewData(listItems);// 修改适配器中的数据源
							stopListRefreshing();
							// Load-more is turned back on only for a page of exactly pageSize
							// rows; a shorter page leaves it in whatever state it was.
							if (listData.getData().size() == pageSize) {
								listView.enableLoadMore();
							}
						}
					}

					@Override
					public void onSuccess(String response) {
					}
				});
	}
	/**
	 * Releases the EmojiManager for the host activity before the fragment's own teardown.
	 */
	@Override
	public void onDestroy() {
		EmojiManager.getInstance().release(getActivity());
		super.onDestroy();
	}
}
