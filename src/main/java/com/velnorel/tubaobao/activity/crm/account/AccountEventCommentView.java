/*
 * Renders the comments on a record as a vertical block: createView returns a container at once and
 * adds one item view per row of an asynchronous list query. Each row fills in the author, an
 * optional reply target, the text, the time and the avatar, plus any file attachments, photos and
 * voice clips, each stored in the row as a delimited list. Tapping an attachment downloads it and
 * then opens it. Tapping a photo opens a full-image screen at that position, and tapping a voice
 * clip plays it from a cached file or downloads it first. One VoicePlayer and one progress dialog
 * are shared by every row of an instance.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;
import com.velnorel.tubaobao.utils.DateUtil;
import com.velnorel.tubaobao.utils.DensityUtils;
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
import com.velnorel.tubaobao.widget.multimedia.AttachView;
import com.velnorel.tubaobao.widget.multimedia.VoiceView;

import java.util.Map;

import org.apache.http.Header;

public class AccountEventCommentView {

	private LinearLayout commentContainer;
	private Context context;
	private String criteria;
	private String entityName;
	/**
	 * Sent as the fieldNames parameter joined by "@@@"; each key is read back from the returned
	 * rows by the same name.
	 */
	private String fieldNames = "content@@@createdOn@@@createdBy@@@parentCommentId.createdBy@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@voiceDurations@@@attachmentFileSizes";
	/**
	 * Holds the last parsed response; each row of its data becomes one item view.
	 */
	private DynamicListViewJsonEntity commentEntity;
	/**
	 * Created lazily on the first tap with that tap's icon, then reused for every later clip.
	 */
	private VoicePlayer voicePlayer;
	private ImageViewHolder voiceLoadCallback;
	/**
	 * Shown on the first progress callback and dismissed and nulled on success or failure, so at
	 * most one is open per instance.
	 */
	private Dialog progressDialog;

	public AccountEventCommentView(Context context, String criteria,
			String entityName) {
		this.context = context;
		this.criteria = criteria;
		this.entityName = entityName;
	}

	/**
	 * The returned container is empty apart from the grey strip until the response arrives and
	 * rows are appended to it.
	 */
	public View createView() {
		commentContainer = new LinearLayout(context);
		LinearLayout.LayoutParams commentlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Padding is in raw pixels, while the margins below are converted from dp.
		commentContainer.setPadding(0, 10, 0, 0);
		
		commentlp.topMargin = DensityUtils.dip2px(context, 10.0F);
		commentlp.bottomMargin = DensityUtils.dip2px(context, 10.0F);
		commentContainer.setLayoutParams(commentlp);
		commentContainer.setOrientation(LinearLayout.VERTICAL);
		commentContainer.setBackgroundColor(Color.WHITE);
		
		TextView commentTitleView = new TextView(context);
		// A 20-pixel grey strip with no text sits above the first comment.
		commentTitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,20));
		commentTitleView.setBackgroundColor(0xffdedede);
		commentContainer.addView(commentTitleView);

		RequestParams params = new RequestParams();
		params.put("firstResult", "0");
		params.put("maxResults", "9999");
		params.put("entityName", entityName);
		params.put("fieldNames", fieldNames);
		params.put("criteria", criteria);
		HttpUtils.post("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.logError("AsyncHttpClient", response);
						// Any response not flagged as an error is parsed and looped over directly.
						if (!JsonUtil.isErrorResponse(response)) {
							String dataString = response;
							commentEntity = JsonUtil.parseListViewEntity(dataString);
							int linecount = 0;
							for (final Map<String, String> commentDataMap : commentEntity
									.getData()) {
								View commentView = LayoutInflater.from(context)
										.inflate(
												R.layout.event_phone_content_adapter,
												null);
								String CreatedOn_Data = commentDataMap
										.get("createdOn");
								String CommentName_Data = commentDataMap
										.get("content");
								String myAvatar = commentDataMap
										.get("myAvatar");
								LinearLayout actLayoutContainer = (LinearLayout) commentView
										.findViewById(R.id.event_detail_activity_comment_item_layout);
								TextView linetv = (TextView) commentView
										.findViewById(R.id.event_phone_content_adapter_linetv);
								ImageView head = (ImageView) commentView
										.findViewById(R.id.event_phone_content_adapter_head);
								TextView CreatedOn = (TextView) commentView
										.findViewById(R.id.event_phone_content_adapter_CreatedOn);
								AtAndFaceTextView CommentName = (AtAndFaceTextView) commentView
										.findViewById(R.id.event_phone_content_adapter_Content);
								TextView CreatedBy = (TextView) commentView
										.findViewById(R.id.event_phone_content_adapter_tvCreatedBy);
								TextView parentCommentCreatedBy = (TextView) commentView
										.findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy);
								LinearLayout commentAttachContainer = (LinearLayout) commentView
										.findViewById(R.id.event_detail_activity_comment_attach_gridview);
								
								GridView commentPhotoContainer = (GridView) commentView
										.findViewById(R.id.event_detail_activity_comment_photo_gridview);
								LinearLayout commentVoiceContainer = (LinearLayout) commentView
										.findViewById(R.id.event_detail_activity_comment_voice_gridview);
								// The divider line is hidden on the first row only, so it appears
								// between rows and not above the first.
								if (linecount > 0) {
									linetv.setVisibility(View.VISIBLE);
								} else {
									linetv.setVisibility(View.GONE);
								}
								linecount++;
								CreatedBy
										.setText(!StringUtils
												.isEmpty(commentDataMap
														.get("createdBy")) ? commentDataMap
												.get("createdBy") : "");
								// The reply target falls back to the author, but the label below
								// is filled only when a parent author is present.
								String parentCommentCreatedByData = commentDataMap
										.get("parentCommentId.createdBy") != null
										&& !commentDataMap.get(
												"parentCommentId.createdBy")
												.equals("") ? commentDataMap
										.get("parentCommentId.createdBy")
										: commentDataMap.get("createdBy");
								if (commentDataMap
										.get("parentCommentId.createdBy") != null
										&& !commentDataMap.get(
												"parentCommentId.createdBy")
												.equals("")) {
									parentCommentCreatedBy.setText("回复给"+ parentCommentCreatedByData);
								} else {
									parentCommentCreatedBy.setText("");
								}
								CommentName.setTextColor(context
										.getResources().getColor(
												R.color.deep_dark_gray));
								CommentName
								.setContent(CommentName_Data,
										commentDataMap.get("sharingAt"));

								// 附件加载显示
								String voiceUrlWithDelimiter = StringUtils
										.stripEdges(
												trimDelimiter(commentDataMap
														.get("voiceFileUrl")),
												FileDownloader.ITEM_SEPARATOR);
								String voiceLengthsWithDelimiter = StringUtils
										.stripEdges(
												trimDelimiter(commentDataMap
														.get("voiceDurations")),
												FileDownloader.ITEM_SEPARATOR);
								String attachUrlsWithDelimiter = StringUtils
										.stripEdges(
												trimDelimiter(commentDataMap
														.get("photoFileUrl")),
														FileDownloader.ITEM_SEPARATOR);
								String fileAttachmentUrlsWithDelimiter = StringUtils
										.stripEdges(
												trimDelimiter(commentDataMap
														.get("attachmentFileUrl")),
														FileDownloader.ITEM_SEPARATOR);
								String fileAttachmentSizesWithDelimiter = StringUtils
										.stripEdges(
												trimDelimiter(commentDataMap
														.get("attachmentFileSizes")),
														FileDownloader.ITEM_SEPARATOR);
								if (fileAttachmentUrlsWithDelimiter != null
										&& !"".equals(fileAttachmentUrlsWithDelimiter)) {
									commentAttachContainer
											.setVisibility(View.VISIBLE);
									String[] attachs = fileAttachmentUrlsWithDelimiter
											.split(FileDownloader.SEPARATOR_REGEX);
									// Sizes are indexed in step with the URLs, so the sizes field
									// needs at least as many entries as the URL field.
									String[] sizes = fileAttachmentSizesWithDelimiter
											.split(FileDownloader.SEPARATOR_REGEX);
									addAttachments(attachs, sizes,
											commentAttachContainer);
								} else {
									commentAttachContainer
											.setVisibility(View.GONE);
								}

								// 照片加载显示
								if (attachUrlsWithDelimiter != null
										&& !"".equals(attachUrlsWithDelimiter)) {
									commentPhotoContainer
											.setVisibility(View.VISIBLE);
									String[] attachUrls = attachUrlsWithDelimiter
											.split(FileDownloader.SEPARATOR_REGEX);
									showPhotoGrid(attachUrls,
											commentPhotoContainer);
								} else {
									commentPhotoContainer.setVisibility(View.GONE);
								}

								// 语音显示
								if (voiceUrlWithDelimiter != null
										&& !"".equals(voiceUrlWithDelimiter)) {
									commentVoiceContainer
											.setVisibility(View.VISIBLE);
									String[] voiceUrls = voiceUrlWithDelimiter
											.split(FileDownloader.SEPARATOR_REGEX);
									// Durations are paired by index with the voice URLs, as sizes
									// are with attachment URLs.
									String[] voiceLengths = voiceLengthsWithDelimiter
											.split(FileDownloader.SEPARATOR_REGEX);
									addVoiceViews(voiceUrls, voiceLengths,
											commentVoiceContainer);
								} else {
									commentVoiceContainer.setVisibility(View.GONE);
								}
								// The character at index 10 is passed as the third argument, so a
								// non-empty value must have at least 11 characters.
								if (!CreatedOn_Data.equals("")) {
									DateUtil.setDateTimeText(CreatedOn, CreatedOn_Data,
											CreatedOn_Data.substring(10, 11));
								}
								// An empty or missing avatar path shows the default image without
								// any load.
								if (myAvatar != null && !myAvatar.equals("")) {
									loadAvatar(myAvatar, head);
								} else {
									head.setImageResource(R.drawable.default_avatar);
								}
								commentContainer.addView(commentView);
							}
						} else {
							// An error response adds no rows; the container keeps only the grey
							// strip.
							ToastUtils
									.showToast(context, R.string.request_data_wrong);
						}

					}
				});

		return commentContainer;

	}

	/**
	 * The view is tagged with the path's cache key before loading; the default avatar is given for
	 * both image slots.
	 */
	private void loadAvatar(String storagePath, ImageView head) {
		if (storagePath != null && !"".equals(storagePath)) {
			String originName = FileDownloader.cacheKey(storagePath);
			head.setTag(originName);
			ImageLoader.loadImage(context, head,  storagePath, R.drawable.default_avatar,R.drawable.default_avatar);
		}else {
			head.setImageResource(R.drawable.default_avatar);
		}
	}

	// Strips a leading and a trailing delimiter; the trailing check is made on the shortened copy
	private String trimDelimiter(String str)
	{
		if (str == null) { // the server leaves out a field the comment has no value for
			return "";
		}
		String delimiter = FileDownloader.ITEM_SEPARATOR;
		String trimmed = str;
		if(str.startsWith(delimiter)){
			trimmed = str.substring(delimiter.length());
		}
		// This check is made on the copy already shortened, so a string with a delimiter at both
		// ends loses both, and a lone delimiter leaves an empty string.
		if(trimmed.endsWith(delimiter)){
			trimmed = trimmed.substring(0,trimmed.length() - delimiter.length());
		}
		// Example with delimiter D: "DaDbD" returns "aDb", while a D inside the string is kept.
		return trimmed;
	}
	
	/**
	 * Existing children are removed first, so a repeat call replaces rather than appends; a size
	 * that is not an integer makes parseInt throw.
	 */
	private void addAttachments(String[] attachUrls, String[] attachSizes,
			LinearLayout attachContainer) {
		if (attachContainer != null) {
			attachContainer.removeAllViews();
		}
		for (int i = 0; i < attachUrls.length; i++) {
			final AttachView attachView = new AttachView(this.context);
			attachView.setAttachUrl(attachUrls[i]);
			attachView.setFileSize(Integer.parseInt(attachSizes[i]));
			// Each tap downloads by the URL stored on the tapped view.
			attachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachView view = (AttachView) v;
					downloadAttachment(view.getAttachUrl());
				}
			});
			attachContainer.addView(attachView);
		}
	}

	/**
	 * Saves into the "tempAttachment" area; the progress dialog appears only once progress is
	 * reported.
	 */
	protected void downloadAttachment(final String attachUrl) {
		FileDownloader.download(context,
				attachUrl, "tempAttachment", null,
				new DownloadSuccessListener() {
					@Override
					public void onSuccess(byte[] binaryData, String filePath) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						// Opens by the original URL, not by the file path returned by the
						// download.
						openAttachment(attachUrl);
					}
				}, new DownloadFailureListener() {
					@Override
					public void onFailure(int statusCode, Header[] header,
							byte[] binaryData, Throwable error) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						ToastUtils.showText(context,
								context.getString(R.string.download_fail));
					}

				}, new DownloadProgressListener() {

					@Override
					public void onProgress(int progressBytes, int totalBytes) {
						// Only the first progress callback creates the dialog; later ones leave it
						// as it is.
						if (progressDialog == null) {
							progressDialog = DialogUtils.showProgressDialog(context,
									false);
						}
					}

				}, false, null);
	}

	protected void openAttachment(String attachUrl) {
		FileOpenUtils fo = new FileOpenUtils(context);
		fo.openFile(context, attachUrl);
	}

	/**
	 * The viewer gets the whole URL array plus the tapped position, so it can page through every
	 * photo of the comment.
	 */
	private void showPhotoGrid(final String[] photoUrl, final GridView gridview) {
		gridview.setAdapter(new EventListPhotoGridViewAdapter(context, photoUrl));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				Intent intent = new Intent(context, EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrl);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Clears the container first; durations and URLs are paired by index.
	 */
	private void addVoiceViews(String[] voiceUrls, final String[] voiceLengths,
			LinearLayout voiceContainer) {
		if (voiceContainer != null) {
			voiceContainer.removeAllViews();
		}

		for (int i = 0; i < voiceUrls.length; i++) {
			final VoiceView voiceView = new VoiceView(this.context);
			voiceView.setVoiceDuration(voiceLengths[i]);
			voiceView.setVoiceUrl(voiceUrls[i]);
			voiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playVoice(voiceView.getVoiceUrl(),
							voiceView.getIconImg());
				}
			});
			voiceContainer.addView(voiceView);
		}
	}

	/**
	 * Looks for an already-saved file under "tempVoice" first; only when none is found is the clip
	 * downloaded, then played from the downloaded path.
	 */
	protected void playVoice(String voiceUrl,
			final ImageView imageView) {
		String filePath = SdCardHelper.getExistingFilePath("tempVoice", voiceUrl);
		// The player keeps the icon of the first clip it was built with; each play gets a fresh
		// ImageViewHolder for the tapped icon.
		if (voicePlayer == null) {
			voicePlayer = new VoicePlayer(imageView);
		}

		voiceLoadCallback = new ImageViewHolder(imageView);

		if (filePath != null) {
			voicePlayer.play(filePath, voiceLoadCallback);
		} else {

			// Only a success listener is passed, so a failed download neither plays nor shows
			// anything.
			FileDownloader.download(context, voiceUrl, "tempVoice", null,
					new DownloadSuccessListener() {
						@Override
						public void onSuccess(byte[] binaryData, String filePath) {
							voicePlayer.play(filePath, voiceLoadCallback);
						}
					}, null, null, false, null);
		}

	}
}
