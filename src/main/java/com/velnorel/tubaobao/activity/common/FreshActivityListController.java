/*
 * Loads records from the mobileApp/queryListView endpoint into an XListView, 20 at a time, and
 * draws each row according to its freshType, with optional photos, attachments, voice clips, vote
 * options, notice receipts and report summaries. loadActivityList builds the adapter from the
 * first response. onRefresh and onLoadMore go through loadPage, while refreshListAdapter,
 * refreshSingleItem and removeItem change the existing data in place. Row controls are wired by
 * key through one listener map; they open detail, map, account, contact, user or related-record
 * screens, toggle likes, or check the comment privilege first. setFreshFragment must run before
 * any load, because loadActivityList, refreshListAdapter and loadPage all call into the fragment.
 */
package com.velnorel.tubaobao.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.AccountHomePageActivity;
import com.velnorel.tubaobao.activity.crm.account.ContactHomePageActivity;
import com.velnorel.tubaobao.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.tubaobao.activity.crm.dynamic.FreshFragment;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.crm.listview.XListView;
import com.velnorel.tubaobao.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.adapter.DynamicListViewAdapter;
import com.velnorel.tubaobao.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.tubaobao.adapter.ItemViewBinder;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.adapter.crm.fresh.FreshVoteListAdapter;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.model.RelateRecordInfo;
import com.velnorel.tubaobao.model.crm.fresh.FreshReportContent;
import com.velnorel.tubaobao.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.tubaobao.model.privilege.Privileges;
import com.velnorel.tubaobao.utils.NoScrollListView;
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
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.DownloadSuccessListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.widget.AtAndFaceTextView;
import com.velnorel.tubaobao.widget.BaseListWidget;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.multimedia.AttachView;
import com.velnorel.tubaobao.widget.multimedia.VoiceView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class FreshActivityListController extends BaseListWidget implements
		FreshVoteListAdapter.VoteListListener {
	/**
	 * Endpoint that creates a like record; likeActivity sends it together with likeEntityName.
	 */
	private String createUrl = "mobileApp/createRelatedActivity";
	/**
	 * Endpoint that deletes a like record by its id; unlikeActivity uses it.
	 */
	private String deleteUrl = "mobileApp/deleteRelatedActivity";
	private String likeEntityName = "MyLike";

	private XListView listView;
	/**
	 * Parsed result of the latest full load or pull-to-refresh; findActivityItem and removeItem
	 * search its data, and load-more leaves it as it is.
	 */
	private DynamicListViewJsonEntity jsonEntity;
	private DynamicListViewAdapter adapter;
	/**
	 * Result of the last comment-privilege check; checkCommentPrivilege writes it and reads it in
	 * the same callback.
	 */
	private boolean hasPrivilege;

	/**
	 * Offset of the last page that loaded successfully: 0 after a full load or refresh, raised by
	 * 20 after each successful load-more.
	 */
	private int pageIndex = 0;
	/**
	 * Time in milliseconds of the last accepted like or unlike tap; taps that follow within one
	 * second are dropped.
	 */
	private long lastLikeTime = 0;

	/**
	 * Rows currently handed to the adapter; full loads and refreshes replace it, load-more appends
	 * to it and refreshSingleItem patches single entries.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	/**
	 * 记录列表项展开状态
	 */
	private Map<String, String> expandedItems;

	/**
	 * Progress dialog for attachment downloads; the first progress callback creates it and success
	 * or failure dismisses and clears it, so overlapping downloads share one dialog.
	 */
	private Dialog loadingDialog;

	/**
	 * Starts the first load and returns the list view at once; the rows arrive later in the
	 * callback. It replaces expandedItems with an empty map, so every row starts collapsed, resets
	 * pageIndex to 0 and asks for 20 rows from offset 0. The loading dialog is shown only while
	 * the host Activity is not finishing, so no dialog opens over an Activity that is being
	 * closed.
	 */
	public XListView loadActivityList() {
		expandedItems = new HashMap<String, String>();
		if (!((Activity) getContext()).isFinishing()) {
			DialogUtils.showLoadingWithTimeout(getContext()).show();
		}
		listView = (XListView) this.getRootView().findViewById(
				R.id.fresh_fragment_lv);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		pageIndex = 0;
		RequestParams rp = new RequestParams();
		rp.put("firstResult", pageIndex);
		rp.put("maxResults", String.valueOf(20));
		rp.put("entityName", getEntityName());
		// Requested columns are joined with "@@@". refreshListAdapter, loadPage and
		// refreshSingleItem send the same list, so a column added here must be added there as
		// well, or rows loaded by different paths will carry different fields.
		rp.put(
				"fieldNames",
				"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		rp.put("criteria", this.getCriteria());
		HttpUtils.post("mobileApp/queryListView", rp,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						// On an error payload the dialog closes, a toast appears and the method
						// returns before any adapter is created, which leaves the list empty.
						if (JsonUtil.isErrorResponse(response)) {
							DialogUtils.dismissLoadingDialog();
							ToastUtils.showToast(getContext(),
									R.string.request_data_wrong);
							return;
						}

						jsonEntity = JsonUtil.parseDynamicList(response);

						// The binder sends every row bind to bindItemViews, which fills the shared
						// view fields and then all item fields.
						ItemViewBinder itemBinder = new ItemViewBinder() {
							@Override
							public void bindView(int position, View convertView,
									ViewGroup parent, Map<String, String> itemData) {
								bindItemViews(convertView, itemData);
							}
						};

						List<Map<String, String>> fieldsList = new ArrayList<Map<String, String>>();

						List<Map<String, String>> data = jsonEntity.getData();

						// With no rows, a no-data tip view is inflated and set as the list's empty
						// view.
						if (data.size() == 0) {
							View view = LayoutInflater.from(getContext())
									.inflate(R.layout.page_no_data_tips, null);
							TextView tv = (TextView) view
									.findViewById(R.id.page_no_data_remind);
							tv.setText(R.string.activities_no_data_remind);
							listView.setEmptyView(view);
						}

						// Fewer than 20 rows means the server has no further page, so pull-up
						// loading is turned off: 7 rows disable it, while exactly 20 leave it on.
						if (data.size() < 20) {
							listView.disableLoadMore();
						}

						// Every key in bindItemClickListeners begins with the same
						// "fresh_list_inform_" prefix that is passed here.
						adapter = new DynamicListViewAdapter(getContext(),
								jsonEntity, "fresh_list_inform_",
								R.layout.fresh_list_view_item_layout,
								null, null, itemBinder);

						// The fragment gets this same adapter instance; the call needs
						// setFreshFragment to have run first.
						freshFragment.setListAdapter(adapter);

						// Must come after the adapter field is assigned, because
						// bindItemClickListeners installs its listener map on that field.
						bindItemClickListeners();

						// From here dataList is the list that load-more extends and
						// refreshSingleItem patches.
						dataList = jsonEntity.getData();

						listView.setAdapter(adapter);
						DialogUtils.dismissLoadingDialog();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On a transport failure only the dialog closes; the list stays empty and
						// no retry is scheduled.
						DialogUtils.dismissLoadingDialog();
					}
				});

		return listView;
	}

	/**
	 * Reloads from offset 0 enough rows to cover everything loaded so far plus one more page, then
	 * swaps the data into the given adapter without rebuilding it. With a loaded count of 40 in
	 * the fragment, for example, the request asks for 60 rows. The parameters hide the fields of
	 * the same name, so only the passed adapter and list view are touched, but jsonEntity and
	 * dataList are still replaced.
	 */
	public void refreshListAdapter(final DynamicListViewAdapter adapter,
			final XListView listView) {
		if (!((Activity) getContext()).isFinishing())
			DialogUtils.showLoadingWithTimeout(getContext()).show();

		RequestParams rp = new RequestParams();
		rp.put("firstResult", 0);
		rp.put("maxResults",
				String.valueOf(freshFragment.getLoadedCount() + 20));
		rp.put("entityName", this.getEntityName());
		rp.put(
				"fieldNames",
				"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		rp.put("criteria", this.getCriteria());
		HttpUtils.post("mobileApp/queryListView", rp,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						if (JsonUtil.isErrorResponse(response)) {
							DialogUtils.dismissLoadingDialog();
							ToastUtils.showToast(getContext(),
									R.string.request_data_wrong);
							return;
						}

						jsonEntity = JsonUtil.parseDynamicList(response);

						List<Map<String, String>> fieldsList = new ArrayList<Map<String, String>>();

						List<Map<String, String>> data = jsonEntity.getData();

						if (data.size() == 0) {
							View view = LayoutInflater.from(getContext())
									.inflate(R.layout.page_no_data_tips, null);
							TextView tv = (TextView) view
									.findViewById(R.id.page_no_data_remind);
							tv.setText(R.string.activities_no_data_remind);
							listView.setEmptyView(view);
						}

						// The cutoff stays at 20 even though more rows may be requested, so
						// load-more turns off only when the whole result has fewer than 20 rows.
						if (data.size() < 20) {
							listView.disableLoadMore();
						}

						dataList = jsonEntity.getData();

						// When the passed adapter is null, only the jsonEntity and dataList fields
						// change.
						if (adapter != null && dataList != null) {
							adapter.setNewData(dataList);
						}
						DialogUtils.dismissLoadingDialog();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						DialogUtils.dismissLoadingDialog();
					}
				});
	}

	/**
	 * Builds one map from control key to listener and hands it to the adapter. Several keys share
	 * a listener, so that an icon, its count and the layout around them react the same way.
	 */
	private void bindItemClickListeners() {
		Map<String, ItemClickListener> clickListenersByView = new HashMap<String, ItemClickListener>();

		ItemClickListener locationClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {
				String longitude = null;
				String latitude = null;
				String searchType = "";
				String locationData = itemData.get("locationData");
				String address = itemData.get("location");
				final String accountName = itemData.get("accountId");

				// A present locationData is split at commas into longitude then latitude. For
				// "120.5,30.25" the map opens in coordinate mode with longitude 120.5 and latitude
				// 30.25, and the address is dropped. Without locationData the location text goes
				// to an address search. A value without a comma, or with non-numeric parts, throws
				// when split or parsed.
				if (locationData != null && !locationData.equals("")) {
					longitude = locationData.split(",")[0];
					latitude = locationData.split(",")[1];
					searchType = "CoordinateSearch";
					address = null;
				} else {
					searchType = "AddressSearch";
				}

				Intent i = new Intent(getContext(), ShowAddressOnMapActivity.class);
				if (searchType.equals("CoordinateSearch")) {

					i.putExtra("longitude", Float.valueOf(longitude));

					i.putExtra("latitude", Float.valueOf(latitude));

				} else {

					i.putExtra("address", address);
				}
				// The account name is sent in both search modes.
				i.putExtra("accountName", accountName);

				i.putExtra("searchType", searchType);
				getContext().startActivity(i);
				ActivityTransitionUtils
						.applyEnterTransition(((Activity) getContext()));

			}
		};

		ItemClickListener detailClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {

				String activityId = itemData.get("activityId");
				openActivityDetail("eventMsgParam", activityId);

			}
		};

		ItemClickListener likeClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {

				// Taps within 1000 ms of the last accepted tap are dropped. After an accepted tap
				// at 5000 ms, a tap at 5800 ms is ignored and one at 6100 ms goes through. The
				// time is recorded when the tap is accepted, not when the server answers.
				if (System.currentTimeMillis() - lastLikeTime <= 1000) {
					return;
				}
				lastLikeTime = System.currentTimeMillis();

				String activityId = itemData.get("activityId");
				String myLikeFlag = itemData.get("myLikeFlag");

				// A myLikeFlag of "0" is the state that shows the plain like icon, so a like is
				// created. Any other value deletes the stored myLikeId record. A null flag throws
				// here.
				if (myLikeFlag.equals("0")) {
					likeActivity(activityId, "1");
				} else {
					String myLikeId = itemData.get("myLikeId");
					unlikeActivity(activityId, "0", myLikeId);
				}

			}
		};

		ItemClickListener accountClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {
				// The key with the "-value" suffix holds the id and the plain key holds the
				// display name; accountId, contactId, owningUser, reportApprover and askRewardUser
				// are all read this way.
				final String accountId = itemData.get("accountId-value");
				final String accountName = itemData.get("accountId");

				Intent intent = new Intent(getContext(),
						AccountHomePageActivity.class);

				intent.putExtra("accountId", accountId);

				intent.putExtra("accountName", accountName);

				getContext().startActivity(intent);
				ActivityTransitionUtils.applyEnterTransition((Activity)getContext());
			}
		};

		ItemClickListener contactClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {
				final String accountId = itemData.get("accountId-value");
				final String contactId = itemData.get("contactId-value");
				final String contactName = itemData.get("contactId");
				final String accountName = itemData.get("accountId");

				Intent intent = new Intent(getContext(),
						ContactHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactName", contactName);

				getContext().startActivity(intent);
				ActivityTransitionUtils.applyEnterTransition((Activity)getContext());

			}
		};

		ItemClickListener ownerClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {
				final String owningUserId = itemData.get("owningUser-value");

				openUserHomePage(owningUserId);

			}
		};

		ItemClickListener relatedRecordClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {
				openRelatedRecord(itemData);
			}

		};

		ItemClickListener commentClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {

				// Both counts are parsed before the id check, so a non-numeric commentCount or
				// systemTypeCode throws NumberFormatException even when no request would be sent.
				int commentCount = Integer.parseInt(itemData.get("commentCount"));
				String activityId = itemData.get("activityId");
				int systemTypeCode = Integer.parseInt(itemData
						.get("systemTypeCode"));

				// The detail screen opens only after the server confirms the comment privilege.
				if (!"".equals(activityId) && activityId != null) {
					checkCommentPrivilege(activityId, systemTypeCode,
							commentCount);
				}

			}
		};

		ItemClickListener moreClickListener = new ItemClickListener() {

			public void onClick(View convertView, Map<String, String> itemData) {
				String activityId = itemData.get("activityId");
				openActivityDetail("todoMsgParam", activityId);
			}
		};

		ItemClickListener rewardClickListener = new ItemClickListener() {

			@Override
			public void onClick(View convertView, Map<String, String> itemData) {
				String activityId = itemData.get("activityId");
				openActivityDetail("goldRewardParam", activityId);
			}
		};

		ItemClickListener approverClickListener = new ItemClickListener() {

			@Override
			public void onClick(View convertView, Map<String, String> itemData) {
				String reportApproverId = itemData.get("reportApprover-value");
				openUserHomePage(reportApproverId);
			}
		};

		ItemClickListener askerClickListener = new ItemClickListener() {

			@Override
			public void onClick(View convertView, Map<String, String> itemData) {
				final String askUserId = itemData.get("askRewardUser-value");
				openUserHomePage(askUserId);
			}
		};

		// The key names the clicked control; one detail listener serves the type label, the whole
		// item and both report content blocks.
		clickListenersByView.put("fresh_list_inform_visit_lay", locationClickListener);

		clickListenersByView.put("fresh_list_inform_systemTypeCode", detailClickListener);
		clickListenersByView.put("fresh_list_inform_item_click", detailClickListener);
		clickListenersByView.put("fresh_list_inform_sum_up_content", detailClickListener);
		clickListenersByView.put("fresh_list_inform_plan_content", detailClickListener);

		clickListenersByView.put("fresh_list_inform_like", likeClickListener);
		clickListenersByView.put("fresh_list_inform_like_lay", likeClickListener);
		clickListenersByView.put("fresh_list_inform_LikeCount", likeClickListener);

		clickListenersByView.put("fresh_list_inform_tvAccountId", accountClickListener);

		clickListenersByView.put("fresh_list_inform_tvContactId", contactClickListener);

		clickListenersByView.put("fresh_list_inform_head_img", ownerClickListener);
		clickListenersByView.put("fresh_list_inform_tvCreated", ownerClickListener);

		clickListenersByView.put("fresh_list_inform_relate_record_title", relatedRecordClickListener);
		clickListenersByView.put("fresh_list_inform_tvRelateRecord", relatedRecordClickListener);

		clickListenersByView.put("fresh_list_inform_more_Img", moreClickListener);
		clickListenersByView.put("fresh_list_inform_moreCount", moreClickListener);
		clickListenersByView.put("fresh_list_inform_moreMsg_lay", moreClickListener);

		clickListenersByView.put("fresh_list_inform_comment", commentClickListener);
		clickListenersByView.put("fresh_list_inform_CommentCount", commentClickListener);
		clickListenersByView.put("fresh_list_inform__comment_lay", commentClickListener);

		clickListenersByView.put("fresh_list_inform_reward_lay", rewardClickListener);

		clickListenersByView.put("fresh_list_inform_item_user_tv", approverClickListener);

		clickListenersByView.put("fresh_list_inform_gold_gainer_tv", askerClickListener);

		// Installs the whole map in one call; the adapter must already exist.
		adapter.setOnItemControlClickListenerMap(clickListenersByView);

	}

	/**
	 * Asks the server what relateId-value points to, then opens a screen chosen by the prefix of
	 * the returned entity id. "002-" opens the account page, "003-" the contact page, "004-" the
	 * activity detail, "011-" the approval detail and "027-" the user home page; any other prefix
	 * opens the generic home page with the returned entity name. When hasRecord is false, a toast
	 * is shown instead. The checks form an else-if chain, so only the first matching prefix is
	 * used.
	 */
	protected void openRelatedRecord(final Map<String, String> itemData) {
		final String relateRecordId = itemData.get("relateId-value");

		RequestParams rp = new RequestParams();
		rp.put("relateId", relateRecordId);
		HttpUtils.post("mobileApp/getRelateRecordInfo", rp,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);

						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showToast(getContext(),
									R.string.request_data_wrong);

							return;
						}

						RelateRecordInfo relateRecordInfo = JsonUtil.fromJson(
								response, new TypeToken<RelateRecordInfo>() {
								});

						if (!relateRecordInfo.getHasRecord()) {
							ToastUtils.showToast(getContext(),
									R.string.request_data_non_existent);

						} else {
							if (relateRecordInfo.getEntityId().startsWith(
									"002-")) {

								Intent intent = new Intent(getContext(),
										AccountHomePageActivity.class);
								// For accounts and contacts the related id itself becomes
								// accountId or contactId, while the names come from the server's
								// answer.
								intent.putExtra(
										"accountId",
										relateRecordId);
								intent.putExtra(
										"accountName",
										relateRecordInfo
												.getAccountName());

								getContext().startActivity(intent);
								ActivityTransitionUtils
										.applyEnterTransition((Activity)getContext());

							} else if (relateRecordInfo.getEntityId()
									.startsWith("003-")) {
								Intent intent = new Intent(getContext(),
										ContactHomePageActivity.class);
								intent.putExtra(
										"accountId",
										relateRecordInfo
												.getAccountId());
								intent.putExtra(
										"accountName",
										relateRecordInfo
												.getAccountName());
								intent.putExtra("contactId",
										relateRecordId);
								intent.putExtra(
										"contactName",
										relateRecordInfo
												.getContactName());

								getContext().startActivity(intent);
								ActivityTransitionUtils
										.applyEnterTransition((Activity)getContext());
							} else if (relateRecordInfo.getEntityId()
									.startsWith("004-")) {
								openActivityDetail("eventMsgParam", relateRecordId);
							}

							else if (relateRecordInfo.getEntityId()
									.startsWith("011-")) {
								Intent i = new Intent(getContext(),
										ApprovalDetailActivity.class);
								i.putExtra("approvalId", relateRecordId);
								i.putExtra("approvalParam",
										"ApprovalDetailMsgParam");
								getContext().startActivity(i);
							}

							else if (relateRecordInfo.getEntityId()
									.startsWith("027-")) {
								openUserHomePage(relateRecordId);
							} else {
								Intent i = new Intent(getContext(),
										GenericHomePageActivity.class);
								i.putExtra("entityName",
										relateRecordInfo.getEntity());
								i.putExtra("entityId", relateRecordId);
								getContext().startActivity(i);
							}

						}
					}
				});
	}

	/**
	 * Opens the user home page for the given id with the shared enter transition; owners, report
	 * approvers, askers and "027-" related records all use it.
	 */
	private void openUserHomePage(final String owningUserId) {
		Intent intent = new Intent(getContext(),
				MyHomePageActivity.class);
		intent.putExtra("userId",
				owningUserId);

		getContext().startActivity(intent);
		ActivityTransitionUtils
				.applyEnterTransition((Activity)getContext());
	}

	/**
	 * Creates a like record whose entityData JSON carries objectId = activityId and flag = 1. On
	 * success the cached row, if still present, gets myLikeFlag "1", the new record's entityId as
	 * myLikeId and likeCount raised by one, so a later tap can delete exactly that record. A count
	 * of "4", for example, becomes "5". The row keeps this local count until the next load.
	 */
	private void likeActivity(final String activityId, final String myLikeFlag) {
		RequestParams rp = new RequestParams();
		rp.add("entityName", likeEntityName);
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("objectId", activityId);
		dataMap.put("flag", String.valueOf(1));
		rp.add("entityData", JsonUtil.toJson(dataMap));

		HttpUtils.post(createUrl, rp, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(getContext(),
							R.string.request_like_wrong);
				} else {
					Map<String, String> result = JsonUtil.parseToMap(response);

					Map<String, String> currentItem = findActivityItem(activityId);

					if (myLikeFlag.equals("1") && currentItem != null) {
						currentItem.put("myLikeFlag", "1");
						currentItem.put("myLikeId", result.get("entityId"));
						currentItem.put(
								"likeCount",
								String.valueOf(Integer.valueOf(currentItem
										.get("likeCount")) + 1));
						adapter.notifyDataSetChanged();

					}
				}
			}
		});
	}

	/**
	 * Deletes the like record likeId. On success the cached row's likeCount drops by one only when
	 * it is at least 1, so "0" stays "0", and myLikeFlag becomes "0". The old myLikeId stays in
	 * the row until a new like replaces it.
	 */
	private void unlikeActivity(final String activityId,
			final String myLikeFlag, String likeId) {
		RequestParams rp = new RequestParams();
		rp.add("entityName", likeEntityName);
		rp.add("entityId", likeId);

		HttpUtils.post(deleteUrl, rp, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtil.isErrorResponse(response)) {
					ToastUtils.showToast(getContext(),
							R.string.request_like_wrong);
					return;
				}

				Map<String, String> currentItem = findActivityItem(activityId);

				if (myLikeFlag.equals("0") && currentItem != null) {
					if (Integer.valueOf(currentItem.get("likeCount")) >= 1) {
						currentItem.put(
								"likeCount",
								String.valueOf(Integer.valueOf(currentItem
										.get("likeCount")) - 1));
					}
					currentItem.put("myLikeFlag", "0");
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Starts FreshDetailActivity for a result with request code 1103, passing the row id and a
	 * mode string under "eventMsgParam". The result goes to the hosting Activity, so the context
	 * must be an Activity.
	 */
	private void openActivityDetail(String eventMsgParam, String activityId) {
		Intent intent = new Intent();
		intent.setClass(getContext(), FreshDetailActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("eventMsgParam", eventMsgParam);

		((Activity) getContext()).startActivityForResult(intent, 1103);
		((Activity) getContext()).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Searches jsonEntity's rows in order by activityId and returns null when the row is gone, for
	 * example after a refresh while a like request was in flight; callers then skip the update.
	 */
	private Map<String, String> findActivityItem(String activityId) {
		for (Map<String, String> item : jsonEntity.getData()) {
			if (activityId.equals(item.get("activityId"))) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Fragment that owns the list adapter and the loaded-row count used for paging;
	 * setFreshFragment sets it.
	 */
	private FreshFragment freshFragment;
	/**
	 * Created on the first voice tap and reused for every later one.
	 */
	private VoicePlayer voicePlayer;
	private ImageViewHolder voiceHolder;
	/**
	 * These view fields are overwritten on every row bind, so they refer only to the row being
	 * bound at that moment.
	 */
	private TextView tagsView;
	private TextView locationView;
	private GoogleIconTextView signInIconView;
	private TextView createdOnView;
	private GoogleIconTextView tagTitleView;

	public void setFreshFragment(FreshFragment fragment) {
		this.freshFragment = fragment;
	}

	public FreshActivityListController(MainWorkActivity host, String criteria,
			String entityName, String sortField, View rootView) {
		// All arguments go to BaseListWidget; getContext, getCriteria, getEntityName, getSortField
		// and getRootView used in this class are inherited from it.
		super(host, criteria, entityName, sortField, rootView);

	}

	@Override
	public void search(String query) {
		super.search(query);
	}

	@Override
	public View createView() {
		// The list view is returned before its first page arrives.
		return loadActivityList();
	}

	/**
	 * Looks up this row's tag, location, sign-in icon and created-on views into the shared fields,
	 * then fills the row; bindItemFields relies on these fields being set first.
	 */
	private void bindItemViews(View itemView, Map<String, String> itemData) {
		tagTitleView = (GoogleIconTextView) itemView
				.findViewById(R.id.fresh_list_inform_tag_title);

		tagsView = (TextView) itemView.findViewById(R.id.fresh_list_inform_tvTags);

		locationView = (TextView) itemView
				.findViewById(R.id.fresh_list_inform_tvLocation);

		signInIconView = (GoogleIconTextView) itemView
				.findViewById(R.id.fresh_list_inform_sign_in_icon);
		createdOnView = (TextView) itemView
				.findViewById(R.id.fresh_list_inform_tvCreatedOn);

		bindItemFields(itemView, itemData);
	}

	/**
	 * Fills one recycled row. Every optional section is hidden first, so a row view reused from a
	 * vote, notice or report item does not keep that item's widgets. The switch on freshType then
	 * shows what each type needs, and the common parts are set for every type: counts, photos,
	 * attachments, voice clips, like icon, timestamp, avatar, tags and location. freshType,
	 * likeCount, commentCount and goldRewardCount must be numeric strings, or parsing throws.
	 */
	@SuppressWarnings("deprecation")
	private void bindItemFields(View itemView, Map<String, String> itemData) {
		TextView owningUserTv = (TextView) itemView
				.findViewById(R.id.fresh_list_inform_OwningUser);
		TextView likeCountTv = (TextView) itemView
				.findViewById(R.id.fresh_list_inform_LikeCount);
		GridView g = (GridView) itemView
				.findViewById(R.id.fresh_list_inform_photo_gridview);
		LinearLayout attachLay = (LinearLayout) itemView
				.findViewById(R.id.fresh_list_inform_attach_gridview);
		LinearLayout voiceLay = (LinearLayout) itemView
				.findViewById(R.id.fresh_list_inform_voice_gridview);
		final NoScrollListView noScrollListView = (NoScrollListView) itemView
				.findViewById(R.id.vote_option_no_scroll_list_view);
		ImageView userView = (ImageView) itemView
				.findViewById(R.id.fresh_list_inform_head_img);
		TextView systemTypeCodeTv = (TextView) itemView
				.findViewById(R.id.fresh_list_systemTypeCode);
		TextView commentCountTv = (TextView) itemView
				.findViewById(R.id.fresh_list_inform_CommentCount);
		TextView goldRewardCountTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_goldRewardCount);
		ImageView likeImageView = (ImageView) itemView
				.findViewById(R.id.fresh_list_inform_like);

		TextView reportTimeTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_report_time);
		TextView sumUpTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_sum_up);
		AtAndFaceTextView sumUpContentTv = (AtAndFaceTextView) itemView.findViewById(R.id.fresh_list_inform_sum_up_content);
		TextView planTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_plan);
		AtAndFaceTextView planContentTv = (AtAndFaceTextView) itemView.findViewById(R.id.fresh_list_inform_plan_content);
		TextView goldRewardValueTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_gold_reward_value);
		RelativeLayout goldRewardLayout = (RelativeLayout) itemView.findViewById(R.id.fresh_list_inform_gold_reward_layout);
		RelativeLayout endTimeLayout = (RelativeLayout) itemView.findViewById(R.id.fresh_list_inform_end_time_layout);
		TextView endTimeTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_end_time);
		TextView voteBtn = (TextView) itemView.findViewById(R.id.fresh_list_inform_vote_btn);
		LinearLayout reportApproverLayout = (LinearLayout) itemView.findViewById(R.id.fresh_list_inform_item_report_approver);
		TextView UserNameTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_item_user_tv);
		TextView stateTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_item_state);

		LinearLayout goldGainerLayout = (LinearLayout) itemView.findViewById(R.id.fresh_list_inform_gold_gainer_layout);
		TextView goldGainerTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_gold_gainer_tv);

		final RelativeLayout relativeLayout = (RelativeLayout) itemView.findViewById(R.id.fresh_list_inform_vote_users_layout);
		TextView noVoteTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_not_vote_users_label);
		TextView notVoteUsersTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_not_vote_users_value);
		final TextView votedTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_voted_users_label);
		final TextView votedUsersTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_voted_users_value);
		TextView emptyUserTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_vote_users_empty_tv);
		final RelativeLayout votedLayout = (RelativeLayout) itemView.findViewById(R.id.fresh_list_inform_item_state_personnel_layout);
		final TextView votedPerProTv = (TextView) itemView.findViewById(R.id.fresh_list_inform_item_state_personnel_num_label);
		TextView noticeEndTime = (TextView) itemView.findViewById(R.id.fresh_list_inform_notice_end_time);

			relativeLayout.setVisibility(View.GONE);
			goldGainerLayout.setVisibility(View.GONE);
			reportApproverLayout.setVisibility(View.GONE);
			planContentTv.setVisibility(View.GONE);
			sumUpTv.setVisibility(View.GONE);
			planTv.setVisibility(View.GONE);
			reportTimeTv.setVisibility(View.GONE);
			goldRewardLayout.setVisibility(View.GONE);
			endTimeLayout.setVisibility(View.GONE);
			voteBtn.setVisibility(View.GONE);
			noScrollListView.setVisibility(View.GONE);
			votedLayout.setVisibility(View.GONE);
			votedPerProTv.setVisibility(View.GONE);
			noticeEndTime.setVisibility(View.GONE);
			emptyUserTv.setVisibility(View.GONE);

				final String goldRewardCountStr = itemData.get("goldRewardCount");

				final String activityId = itemData.get("activityId");
				final String voiceUrls = StringUtils.stripEdges(
						itemData.get("voiceFileUrl"),
						FileDownloader.ITEM_SEPARATOR);
				final String photoUrls = StringUtils.stripEdges(
						itemData.get("photoFileUrl"),
						FileDownloader.ITEM_SEPARATOR);
				final String userId = itemData.get("myAvatar");
				final String owningUserId = itemData.get("owningUser-value");
				final String attachmentUrlStr = StringUtils.stripEdges(
						itemData.get("attachmentFileUrl"),
						FileDownloader.ITEM_SEPARATOR);
				final String content = itemData.get("content");

				final String messageToAt = itemData.get("sharingAt");
				final String createdOn = itemData.get("createdOn");
				final String modifiedOn = itemData.get("modifiedOn");

				final String fileSizeStr = StringUtils.stripEdges(
						itemData.get("attachmentFileSizes"),
						FileDownloader.ITEM_SEPARATOR);
				final String durationStr = StringUtils.stripEdges(
						itemData.get("voiceDurations"),
						FileDownloader.ITEM_SEPARATOR);
				final String owningUserName = itemData.get("owningUser");
				final String reportStartTimeStr = itemData.get("reportStartTime");
				final String reportEndTimeStr = itemData.get("reportEndTime");
				final String askRewardValueStr = itemData.get("askRewardValue");
				final String votedEndTimeStr = itemData.get("voteDeadline");
				final String noticeEndTimeStr = itemData.get("noticeDeadline");
				final String reportApproverNameStr = itemData.get("reportApprover");
				final String reportStatusStr = itemData.get("reportStatus");
				final String voteOptionsStr = itemData.get("voteOptions");
				final String voteMultLimitStr = itemData.get("voteMultLimit");
				final String askRewardUserNameStr=itemData.get("askRewardUser");
				final String askRewardUserStr = itemData.get("askRewardUser-value");
				final String votePrivateStr = itemData.get("votePrivate");
				final String allVoteUsersStr = itemData.get("voteUserAndUnit");
				final String allTotalMembersStr = itemData.get("voteUserAndUnit-value");
				final String votedUserName = itemData.get("voteSuccessUserAndUnit");
				final String votedUserId = itemData.get("voteSuccessUserAndUnit-value");
				final String noticeReceiptNames = itemData.get("noticeReceiptUserAndUnit");
				final String noticeReadNames = itemData.get("noticeReadUserAndUnit");

			// Plain content is set for every type; for reports the summary part overwrites it
			// below, or the view is hidden when the summary is empty.
			sumUpContentTv.setContent(content, messageToAt);

			// index holds the string resource id of the type label; -1 marks "not chosen yet",
			// which lets the fall-through report cases tell whether an earlier case already set
			// it.
			int index = -1;
			final int freshType = Integer.parseInt(itemData.get("freshType"));
			switch (freshType) {
				case 0:
					index = R.string.share;
					break;
				case 1:
					index = R.string.questions_and_answers;
					// A question shows its reward only when askRewardValue is non-empty, and shows
					// the reward gainer only when askRewardUser-value is set as well.
					if (!TextUtils.isEmpty(askRewardValueStr)) {
						goldRewardValueTv.setText(askRewardValueStr);
						goldRewardLayout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(askRewardUserStr)) {
							goldGainerLayout.setVisibility(View.VISIBLE);
							goldGainerTv.setText(askRewardUserNameStr);
						}
					}
					break;
				case 2:
					index = R.string.vote;

					// Vote options arrive as a JSON list in the voteOptions field.
					List<FreshVoteOptionEntity> voteOptions = JsonUtil.fromJson(
							voteOptionsStr, new TypeToken<List<FreshVoteOptionEntity>>() {
							});

					endTimeLayout.setVisibility(View.VISIBLE);
					endTimeTv.setVisibility(View.VISIBLE);
					voteBtn.setVisibility(View.VISIBLE);
					noScrollListView.setVisibility(View.VISIBLE);
					voteBtn.setTag(activityId);

					// The current user counts as having voted when their id occurs as a substring
					// of voteSuccessUserAndUnit-value. voteMultLimit must parse as an int.
					bindVoteOptions(voteOptions, noScrollListView, itemData.get("voteType"),
							Integer.parseInt(voteMultLimitStr), votedUserId.indexOf(WiseApplication.getCurrentUserId()) > -1,voteBtn);

					// Voter names are joined with "、". Not-voted names are the entries of
					// voteUserAndUnit not found in the voted names, so "A, B, C" against "A" gives
					// "B、C".
					String votedName = votedUserName.replace(",", "、");
					String votedPercentageNum = findDifferentStr(
							allVoteUsersStr, votedUserName, false);

					votedLayout.setVisibility(View.VISIBLE);
					votedPerProTv.setVisibility(View.VISIBLE);
					// The name lists appear only when votePrivate is "0" or the current user owns
					// the item; otherwise both lists are hidden and the empty-users text is shown.
					if ("0".equals(votePrivateStr) || owningUserId.equals(WiseApplication.getCurrentUserId())) {
						if (TextUtils.isEmpty(votedPercentageNum)) {
							noVoteTv.setVisibility(View.GONE);
							notVoteUsersTv.setVisibility(View.GONE);
						} else {
							noVoteTv.setVisibility(View.VISIBLE);
							notVoteUsersTv.setVisibility(View.VISIBLE);
							noVoteTv.setText(R.string.did_not_vote);
							notVoteUsersTv.setText(votedPercentageNum);
						}
						if (TextUtils.isEmpty(votedName)) {
							votedTv.setVisibility(View.GONE);
							votedUsersTv.setVisibility(View.GONE);
						} else {
							votedTv.setVisibility(View.VISIBLE);
							votedUsersTv.setVisibility(View.VISIBLE);
							votedTv.setText(R.string.voted);
							votedUsersTv.setText(votedName);
						}
					} else {

						noVoteTv.setVisibility(View.GONE);
						notVoteUsersTv.setVisibility(View.GONE);
						votedTv.setVisibility(View.GONE);
						votedUsersTv.setVisibility(View.GONE);

						emptyUserTv.setVisibility(View.VISIBLE);
					}

					// The ratio counts comma-separated ids: voted ids "u1,u2" give 2, all ids
					// "u1,u2,u3" give 3, and an empty string counts as 0.
					votedPerProTv.setText(String.format(
							getContext().getResources()
									.getString(R.string.has_voted_personnel_proportion),
							findStringNumber(votedUserId, ","),
							findStringNumber(allTotalMembersStr, ",")));

					endTimeTv.setText(String.format(
							getContext().getResources().getString(R.string.ending_on_time),
							votedEndTimeStr));

					// The name panel keeps its expanded state across rebinds because the row's
					// activityId is looked up in expandedItems.
					if (expandedItems.containsKey(activityId))
						relativeLayout.setVisibility(View.VISIBLE);
					else
						relativeLayout.setVisibility(View.GONE);

					break;
				case 3:
					index = R.string.notice;
					noticeEndTime.setVisibility(View.VISIBLE);
					// For notices, read names play the part of voted names and receipt names the
					// part of all names; an empty receipt list hides the ratio and both name
					// lists.
					String noticeReadName = noticeReadNames.replace(",", "、");
					String noticeReceiptPercentageNames = findDifferentStr(
							noticeReceiptNames, noticeReadNames, false);
					votedLayout.setVisibility(View.VISIBLE);
					if (TextUtils.isEmpty(noticeReceiptNames)) {
						votedPerProTv.setVisibility(View.GONE);
						votedTv.setVisibility(View.GONE);
						votedUsersTv.setVisibility(View.GONE);
						noVoteTv.setVisibility(View.GONE);
						notVoteUsersTv.setVisibility(View.GONE);
					} else {
						votedPerProTv.setVisibility(View.VISIBLE);
						// The ratio is the read count over the receipt count, counted the same way
						// as vote ids.
						votedPerProTv.setText(String.format(
								getContext().getResources().getString(
										R.string.has_check_personnel_proportion),
								findStringNumber(noticeReadNames, ","),
								findStringNumber(noticeReceiptNames, ",")));
						if (TextUtils.isEmpty(noticeReadName)) {
							votedTv.setVisibility(View.GONE);
							votedUsersTv.setVisibility(View.GONE);
						} else {
							votedTv.setVisibility(View.VISIBLE);
							votedUsersTv.setVisibility(View.VISIBLE);
							votedTv.setText(R.string.have_receipt);
							votedUsersTv.setText(noticeReadName);
						}
						if (TextUtils.isEmpty(noticeReceiptPercentageNames)) {
							noVoteTv.setVisibility(View.GONE);
							notVoteUsersTv.setVisibility(View.GONE);
						} else {
							noVoteTv.setVisibility(View.VISIBLE);
							notVoteUsersTv.setVisibility(View.VISIBLE);
							noVoteTv.setText(R.string.no_receipt);
							notVoteUsersTv.setText(noticeReceiptPercentageNames);
						}
					}
					noticeEndTime.setText(String.format(getContext()
							.getResources().getString(R.string.ending_on_time), noticeEndTimeStr));

					if (expandedItems.containsKey(activityId))
						relativeLayout.setVisibility(View.VISIBLE);
					else
						relativeLayout.setVisibility(View.GONE);
					break;
				// Report types fall through: 4 = weekly, 5 = monthly, 6 = daily
				case 4:
					// Entering at 4 sets the week label; entering at 5 or 6 finds index still -1
					// and sets that case's own label. For freshType 5, case 5 picks the month
					// label and case 6 then keeps it, because index is no longer -1.
					index = R.string.week_report;
				case 5:
					index = index == -1 ? R.string.month_report : index;
				case 6:
					index = index ==-1? R.string.day_report:index;
					// For reports the content field holds JSON with summary and plan parts, not
					// plain text; an empty summary or plan hides its heading and text.
					FreshReportContent reportContent = JsonUtil.fromJson(
							content, new TypeToken<FreshReportContent>() {
							});

					planContentTv.setVisibility(View.VISIBLE);
					sumUpTv.setVisibility(View.VISIBLE);
					planTv.setVisibility(View.VISIBLE);
					reportTimeTv.setVisibility(View.VISIBLE);
					reportApproverLayout.setVisibility(View.VISIBLE);

					if(TextUtils.isEmpty(reportContent.getSumUp())){
						sumUpContentTv.setVisibility(View.GONE);
						sumUpTv.setVisibility(View.GONE);
					}else{
						sumUpContentTv.setVisibility(View.VISIBLE);
						sumUpTv.setVisibility(View.VISIBLE);
						// getSummaryLabel picks the summary or plan heading for the report period
						// given by freshType.
						sumUpTv.setText(getSummaryLabel(freshType,true));
						sumUpContentTv.setContent(reportContent.getSumUp(), messageToAt);
					}

					if(TextUtils.isEmpty(reportContent.getPlan())){
						planContentTv.setVisibility(View.GONE);
						planTv.setVisibility(View.GONE);
					}else{
						planContentTv.setVisibility(View.VISIBLE);
						planTv.setVisibility(View.VISIBLE);
						planTv.setText(getSummaryLabel(freshType,false));
						planContentTv.setContent(reportContent.getPlan(), messageToAt);
					}

					UserNameTv.setText(reportApproverNameStr);
					// The pending style is used when "0" ends with reportStatus, which holds for a
					// status of "0"; any other non-empty status gets the commented style.
					if("0".endsWith(reportStatusStr)){
						stateTv.setText(R.string.did_not_comment_to);
						stateTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
					}else{
						stateTv.setText(R.string.have_comments);
						stateTv.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
					}
					// Keeps the first ten characters of each report time; both strings need at
					// least ten characters, or substring throws StringIndexOutOfBoundsException.
					reportTimeTv.setText(reportStartTimeStr.substring(0, 10) + " ~ " + reportEndTimeStr.substring(0, 10));
					break;
				default:
					break;
				}
					// The ratio label toggles the name panel on every row, whatever its type. The
					// state lives in expandedItems under activityId, so it survives scrolling, and
					// onRefresh clears it.
					votedPerProTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (expandedItems.containsKey(activityId)) {

								expandedItems.remove(activityId);
								relativeLayout.setVisibility(View.GONE);
							} else {

								expandedItems.put(activityId, "1");
								relativeLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				// The type label is set after the switch, so all branches share this one call.
				systemTypeCodeTv.setText(index);

				if (owningUserName != null && !"".equals(owningUserName)) {
					owningUserTv.setText(owningUserName);
				}

				// Photos are split on the downloader's separator regex and bound to the grid only
				// when the URL list is non-empty.
				if (photoUrls == null || "".equals(photoUrls)) {
					g.setVisibility(View.GONE);
				} else {
					g.setVisibility(View.VISIBLE);

					String[] photos = photoUrls.split(FileDownloader.SEPARATOR_REGEX);
					bindPhotoGrid(photos, g);
				}
				int likeCount = Integer.parseInt(itemData.get("likeCount"));
				int goldRewardCount = Integer.parseInt(goldRewardCountStr);
				setLikeCount(
						Integer.parseInt(itemData.get("commentCount")),
						commentCountTv);
				setLikeCount(likeCount, likeCountTv);
				setGoldRewardCount(goldRewardCount, goldRewardCountTv);

				// Attachments need both URLs and sizes. Both are split on the same separator and
				// paired by index, so the size list must be at least as long as the URL list.
				if (attachmentUrlStr == null || "".equals(attachmentUrlStr)
						|| fileSizeStr == null || "".equals(fileSizeStr)) {
					attachLay.setVisibility(View.GONE);
				} else {
					Log.v("activityId", itemData.get("activityId"));
					attachLay.setVisibility(View.VISIBLE);

					String[] urls = attachmentUrlStr
							.split(FileDownloader.SEPARATOR_REGEX);
					String[] fileSizes = fileSizeStr
							.split(FileDownloader.SEPARATOR_REGEX);
					addAttachmentViews(urls, fileSizes, attachLay);
				}

				// Voice clips pair URLs with durations the same way, under the same length rule.
				if (voiceUrls == null || "".equals(voiceUrls)
						|| durationStr == null || "".equals(durationStr)) {
					voiceLay.setVisibility(View.GONE);
				} else {
					voiceLay.setVisibility(View.VISIBLE);

					String[] urls = voiceUrls.split(FileDownloader.SEPARATOR_REGEX);
					String[] durations = durationStr.split(FileDownloader.SEPARATOR_REGEX);
					addVoiceViews(urls, durations, voiceLay);
				}

				// myLikeFlag "1" selects the blue like icon. This is the flag the like listener
				// reads and that likeActivity and unlikeActivity update; a missing flag throws.
				if (itemData.get("myLikeFlag").equals("1"))
					likeImageView.setImageResource(R.drawable.iconfont_like_blue);
				else
					likeImageView.setImageResource(R.drawable.iconfont_like);

				// When the list is sorted by modifiedOn, the row shows that time, otherwise its
				// creation time. The character at index 10 of the timestamp is passed to DateUtil
				// as the separator, so the timestamp needs at least 11 characters.
				if (getSortField().equals("modifiedOn")) {

					if (modifiedOn != null) {
						String separator = modifiedOn.substring(10, 11);
						DateUtil.setDateTimeText(createdOnView, modifiedOn, separator);
					}
				} else {

					if (createdOnView != null) {
						String separator = createdOn.substring(10, 11);
						DateUtil.setDateTimeText(createdOnView, createdOn, separator);
					}
				}

				// The avatar URL comes from the row's myAvatar field.
				loadAvatar(userId, userView);
				// Each group container is hidden when none of its children is visible, so child
				// visibility must be set before updateGroupVisibility runs.
				setVisibilityByField(tagTitleView, itemData, "tags");
				setVisibilityByField(tagsView, itemData, "tags");
				updateGroupVisibility(itemView, R.id.fresh_list_inform_tag_lay);

				setVisibilityByField(signInIconView, itemData, "location");
				setVisibilityByField(locationView, itemData, "location");
				updateGroupVisibility(itemView, R.id.fresh_list_inform_visit_lay);

	}

	/**
	 * Counts the pieces of a delimited string: separators found plus one, or 0 for null or empty
	 * input. For "a,b,c" with "," it finds separators at 1 and 3 and returns 3; "a" returns 1.
	 */
	private int findStringNumber(String source,String split){
		int i = 0;
		int total = 1;
		if(!TextUtils.isEmpty(source)){
			while ((i = source.indexOf(split, i)) != -1) {
				total++;
				i++;
			}
			return total;
		}
		// Reached only for null or empty source, where i is still 0.
		return i;
	}

	/**
	 * Splits source at commas, trims each entry and keeps the entries whose presence in split
	 * matches isEquality: found when true, not found when false. The test is a substring search on
	 * the whole split string. Kept entries are joined with "、". For source "A, B, C", split "B"
	 * and false, the result is "A、C". source must not be null.
	 */
	private String findDifferentStr(String source,String split,boolean isEquality){
		StringBuffer sb = new StringBuffer();
		String[] sourceArr = source.split(",");
		for(String s:sourceArr){
			String team = s.trim();
			if(isEquality){
				if(split.indexOf(team) > -1){
					sb.append(team).append("、");
					continue;
				}
			}else{
				if(split.indexOf(team) == -1){
					sb.append(team).append("、");
					continue;
				}
			}

		}
		if(sb.length()>0){
			// "、" is one char, so deleting the last char removes exactly the trailing mark.
			sb.delete(sb.length()-1, sb.length());
		}
		return sb.toString();
	}

	/**
	 * Maps a report type to its summary heading (isSummery true) or its plan heading. Types 6, 4
	 * and 5 each have a pair; any other type returns -1.
	 */
	private int getSummaryLabel(int type ,boolean isSummery){
		int summaryString = -1;
		switch (type) {
			case 6:
				summaryString = isSummery?R.string.today_summary:R.string.tomorrow_plan;
				break;
			case 4:
				summaryString = isSummery?R.string.last_week_summary:R.string.this_week_plan;
				break;
			case 5:
				summaryString = isSummery?R.string.last_month_summary:R.string.this_month_plan;
				break;
			default:
				break;
		}

		return summaryString;
	}

	/**
	 * Clears the container and adds one VoiceView per URL, taking the duration at the same index,
	 * so recycled rows never pile up old clips.
	 */
	private void addVoiceViews(String[] voices,String[] fileSize, LinearLayout voiceLay) {
		if (voiceLay != null)
			voiceLay.removeAllViews();

		for (int i = 0; i < voices.length; i++) {
			final VoiceView voiceView = new VoiceView(getContext());
			voiceView.setVoiceDuration(fileSize[i]);
			voiceView.setVoiceUrl(voices[i]);
			voiceView.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The URL is read back from the view at tap time.
					loadVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}});
			voiceLay.addView(voiceView);
		}

	}

	/**
	 * Plays a clip from the local "tempVoice" cache when a file for the URL exists; otherwise
	 * downloads it there and plays it on success. The player is created once, with the first
	 * tapped icon, and reused. A new ImageViewHolder is built around each tapped icon and passed
	 * to play.
	 */
	private void loadVoice(String url, ImageView iconImg) {
		String localFile = SdCardHelper
				.getExistingFilePath("tempVoice", url);

		if (voicePlayer == null)
			voicePlayer = new VoicePlayer(iconImg);

		voiceHolder = new ImageViewHolder(iconImg);

		if (localFile != null) {
			voicePlayer.play(localFile,
					voiceHolder);
		} else {
			final String voiceUrl = url;
			FileDownloader.download(getContext(), voiceUrl, "tempVoice",
					null, new DownloadSuccessListener() {
						@Override
						public void onSuccess(byte[] response,
								String localFileUrl) {

							voicePlayer.play(localFileUrl, voiceHolder);
						}
					},
					null, null, false, null);
		}
	}

	/**
	 * Builds a new FreshVoteListAdapter on every bind. The adapter handles both option taps and
	 * the vote button, and gets this controller as its VoteListListener, so refreshVoteItem and
	 * removeItem can update the list. Once the user has voted, the button is disabled with a fixed
	 * label; otherwise it is enabled and takes the adapter as its listener.
	 */
	private void bindVoteOptions(List<FreshVoteOptionEntity> voteOptionList, NoScrollListView voteOptionView,String voteType
			,int voteMultLimit,boolean isVoted,TextView voteBtn) {

		FreshVoteListAdapter voteListAdapter = new FreshVoteListAdapter(getContext(),voteOptionList,voteType,voteMultLimit,isVoted,this);
		voteOptionView.setAdapter( voteListAdapter);
		voteOptionView.setOnItemClickListener(voteListAdapter);
		if(isVoted){
			voteBtn.setEnabled(false);
			voteBtn.setText("已投票");
		}else{
			voteBtn.setEnabled(true);
			voteBtn.setText("投票");
			voteBtn.setOnClickListener(voteListAdapter);
		}

	}

	/**
	 * Tapping a photo opens the large-image screen with the row's whole URL array and the tapped
	 * position.
	 */
	private void bindPhotoGrid(final String[] photos, final GridView g) {
		g.setAdapter(new EventListPhotoGridViewAdapter(getContext(), photos));

		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterV, View view,
					final int position, long id) {

				Intent intent = new Intent(getContext(), EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photos);
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * Clears the container and adds one AttachView per URL, parsing the size at the same index as
	 * a long; a non-numeric size throws NumberFormatException.
	 */
	private void addAttachmentViews(String[] urls, String[] fSizeArr,
			LinearLayout attachLay) {
		if (attachLay != null)
			attachLay.removeAllViews();

		for (int i = 0; i < urls.length; i++) {
			AttachView attachView = new AttachView(getContext());
			attachView.setAttachUrl(urls[i]);
			attachView.setFileSize(Long.parseLong(fSizeArr[i]));
			attachView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadAttachment(((AttachView) v).getAttachUrl());
				}
			});
			attachLay.addView(attachView);
		}

	}

	/**
	 * Downloads into "tempAttachment" and opens the file when done. The progress dialog is created
	 * lazily on the first progress event and dismissed in both outcomes; a failure also shows a
	 * toast.
	 */
	private void downloadAttachment(final String url) {
		FileDownloader.download(getContext(), url, "tempAttachment", null,
				new DownloadSuccessListener() {
					@Override
					public void onSuccess(byte[] response, String localFileUrl) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						openAttachment(url);
					}
				}, new DownloadFailureListener() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						ToastUtils.showToast(getContext(),
								R.string.download_fail);
					}
				}, new DownloadProgressListener() {
					@Override
					public void onProgress(int progress, int totalRealSize) {

						if (loadingDialog == null)
                            loadingDialog = DialogUtils
                                    .showProgressDialog(getContext(),
                                            false);
					}
				}, false, null);
	}

	private void openAttachment(String url) {
		FileOpenUtils fileOpenUtils = new FileOpenUtils(getContext());
		fileOpenUtils.openFile(getContext(), url);
	}

	/**
	 * An empty avatar URL shows the default avatar drawable. Otherwise ImageLoader fetches the
	 * URL, with the default drawable passed for both fallback arguments.
	 */
	private void loadAvatar(String avatarUrl, ImageView userImg) {

		if (avatarUrl == null || "".equals(avatarUrl)) {
			com.d.a.r.a(getContext()).a(R.drawable.default_avatar)
					.a(R.drawable.default_avatar)
					.b(R.drawable.default_avatar).a(userImg);
		} else {

			ImageLoader.loadImage(getContext(), userImg, avatarUrl,
					R.drawable.default_avatar,
					R.drawable.default_avatar);
		}
	}

	/**
	 * Shows the container with the given id when at least one direct child is visible and hides it
	 * otherwise; a tag group whose title and text are both GONE is hidden as well.
	 */
	private void updateGroupVisibility(View convertView, int id) {
		ViewGroup parent = (ViewGroup) convertView.findViewById(id);

		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);

			if (v.getVisibility() == View.VISIBLE) {
				parent.setVisibility(View.VISIBLE);
				return;
			}
		}

		parent.setVisibility(View.GONE);
	}

	/**
	 * Shows the view when the field is non-null and non-empty and sets it to GONE otherwise, so
	 * recycled rows reset in both directions.
	 */
	private void setVisibilityByField(View v, Map<String, String> item,
			String field) {
		String value = item.get(field);

		if (value != null && !"".equals(value)) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	private void setLikeCount(int likeCount, TextView likeCountTv) {
		// Used for both the comment count and the like count.
		likeCountTv.setText("" + likeCount);
	}

	private void setGoldRewardCount(int goldRewardCount, TextView ri) {
		ri.setText("" + goldRewardCount);
	}

	/**
	 * Asks the server whether the current user may comment on activityId, sending a JSON list that
	 * holds only the ALLOW_COMMENT code. The answer maps each code to a boolean: true opens the
	 * detail screen in "eventMsgParam" mode, false shows a no-privilege toast. The response must
	 * contain the code, because unboxing a missing entry throws NullPointerException.
	 */
	private void checkCommentPrivilege(final String activityId,
			int systemTypeCode, final int commentCount) {
		List<Integer> privileges = new ArrayList<Integer>();
		privileges.add(Privileges.ALLOW_COMMENT.getCode());

		RequestParams rp = new RequestParams();
		rp.put("pCodeList", JsonUtil.toJson(privileges));
		rp.put("objectId", activityId);
		HttpUtils.post("mobileApp/checkPrivilegesOn", rp,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);

						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showToast(getContext(),
									R.string.request_data_wrong);
							return;
						}

						Map<Integer, Boolean> privileges = JsonUtil
								.fromJson(
										response,
										new TypeToken<Map<Integer, Boolean>>() {
										});
						hasPrivilege = privileges.get(Privileges.ALLOW_COMMENT.getCode());

						if (hasPrivilege) {
							openActivityDetail("eventMsgParam", activityId);
						} else {
							ToastUtils.showToast(getContext(),
									R.string.no_privileges);
						}
					}
				});
	}

	/**
	 * A pull-to-refresh collapses every expanded name panel before reloading the first page.
	 */
	@Override
	public void onRefresh() {
		if(expandedItems!=null && !expandedItems.isEmpty())
			expandedItems.clear();
		loadPage(false);
	}

	@Override
	public void onLoadMore() {
		loadPage(true);
	}

	/**
	 * Ends both the refresh and the load-more indicators and stamps the current time as the last
	 * refresh; both success branches and the error-payload branch of loadPage go through here.
	 */
	private void refreshCompleteTime() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateFormatUtil.formatDate(new Date()));
	}

	/**
	 * Loads one page of 20. A refresh asks from offset 0 and resets pageIndex. A load-more asks
	 * from pageIndex + 20 and raises pageIndex only after a successful response, so a failed
	 * request can be retried at the same offset. After two successful load-mores, for example,
	 * pageIndex is 40 and the next load-more asks from 60. The requested offset is stored in the
	 * fragment as its loaded count before the request goes out.
	 */
	private void loadPage(final boolean isMore) {

		int firstResult = 0;

		if (isMore) {
			firstResult = pageIndex + 20;

		} else {
			pageIndex = 0;
		}

		freshFragment.setLoadedCount(firstResult);

		RequestParams rp = new RequestParams();
		rp.put("firstResult", String.valueOf(firstResult));
		rp.put("maxResults", String.valueOf(20));
		rp.put("entityName", this.getEntityName());
		rp.put(
				"fieldNames",
				"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
    	rp.put("criteria", this.getCriteria());

		HttpUtils.post("mobileApp/queryListView", rp,
				new JsonResponseHandler() {

					// This handler reads the raw response bytes itself; the string callback below
					// is left empty.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = new String(responseBody);
						if (JsonUtil.isErrorResponse(response)) {
							ToastUtils.showToast(getContext(),
									R.string.backend_data_request_fail);
							refreshCompleteTime();
							return;
						}

						DynamicListViewJsonEntity result = JsonUtil
								.parseDynamicList(new String(responseBody));

						if (isMore) {
							pageIndex += 20;
							// An empty page only shows a toast; pageIndex has already moved on by
							// 20.
							if (result.getData().size() < 1) {
								ToastUtils.showToast(getContext(),
										R.string.event_list_inform_more_data);

							}

							// New rows are appended to dataList and handed to the adapter;
							// jsonEntity is left as it was.
							dataList.addAll(result.getData());
							adapter.setNewData(dataList);

							refreshCompleteTime();

							// A page with fewer than 20 rows is the last, so pull-up loading is
							// turned off.
							if (result.getData().size() < 20) {
								listView.disableLoadMore();
							}

						} else {
							// A refresh always shows the is_new_already toast, then replaces
							// jsonEntity and dataList with the new first page.
							ToastUtils.showToast(getContext(),
									R.string.is_new_already);
							jsonEntity = result;
							dataList = jsonEntity.getData();
							if (adapter != null) {
								adapter.setNewData(dataList);
							}

							refreshCompleteTime();

							// Load-more is turned back on only when the refreshed page is full
							// with exactly 20 rows, which undoes an earlier disableLoadMore.
							if (result.getData().size() == 20) {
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
	 * Reloads one row by asking for at most one record with the matching activityId, then replaces
	 * the entry with that id in dataList at the same index. refreshVoteItem uses it after a vote.
	 */
	private void refreshSingleItem(final String activityId) {
		RequestParams rp = new RequestParams();
		rp.put("firstResult", String.valueOf(0));
		rp.put("maxResults", String.valueOf(1));
		rp.put("entityName", this.getEntityName());
		rp.put(
				"fieldNames",
				"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		rp.put("criteria", "activityId ='" + activityId + "'");

		HttpUtils.post("mobileApp/queryListView", rp,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (JsonUtil.isErrorResponse(new String(response))) {
							ToastUtils.showToast(getContext(),
									JsonUtil.getErrorMessage(response));
							return;
						}

						DynamicListViewJsonEntity result = JsonUtil
								.parseDynamicList(new String(response));

						if (result.getData() != null
								&& result.getData().size() > 0) {
							Map<String, String> item = result.getData().get(0);

							for (int i = 0; i < dataList.size(); i++) {
								Map<String, String> currentItem = dataList
										.get(i);

								if (activityId.equals(currentItem
										.get("activityId"))) {
									dataList.remove(i);
									dataList.add(i, item);
									adapter.setNewData(dataList);
									break;
								}
							}
						} else {
							// Fixed toast text shown when the row is no longer returned.
							ToastUtils.showToast(getContext(), "投票刷新失败");
						}
					}
				});
	}

	@Override
	public void refreshVoteItem(String activityId){
		refreshSingleItem(activityId);
	}

	@Override
	public void removeItem(String activityId) {
		// Removes the first row with the given activityId from jsonEntity's data and notifies the
		// adapter. The loop stops right after removing, because a for-each that kept going over a
		// list changed under it would throw ConcurrentModificationException on fail-fast lists.
		int index = 0;
		for (Map<String, String> item : jsonEntity.getData()) {
			if (activityId.equals(item.get("activityId"))) {
				jsonEntity.getData().remove(index);
				break;
			}
			index++;
		}

		adapter.notifyDataSetChanged();
	}
}
