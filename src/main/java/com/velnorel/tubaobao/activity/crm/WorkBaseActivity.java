/*
 * Abstract base activity for composing a work item that carries photos, voice clips, file
 * attachments and "@" share mentions. Subclasses supply the content EditText, progress bar, the
 * three item layouts and the toolbar. Toolbar actions open pickers, the camera, local files or the
 * share screen, and their results come back through onActivityResult. Each chosen item is shown,
 * recorded in a path list and uploaded through FileDownloader.upload. Each returned URL is
 * appended to the matching StringBuffer, followed by FileDownloader.ITEM_SEPARATOR. Delete
 * listeners drop the same index from a layout, its list and its buffer. The flags uploading and
 * canUpload and the counter photoIndex track uploads in progress.
 */
package com.velnorel.tubaobao.activity.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.popup.menu.listener.OperItemClickListener;
import com.chat.emoji.EmojiManager;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.common.LocalFilesActivity;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.crm.event.EventImgFileListActivity;
import com.velnorel.tubaobao.activity.crm.event.EventShareActivity;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.ImageViewHolder;
import com.velnorel.tubaobao.utils.SdCardHelper;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.ViewTouchUtils;
import com.velnorel.tubaobao.utils.VoicePlayer;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.DownloadSuccessListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.TransferSuccessListener;
import com.velnorel.tubaobao.widget.WorkToolbar;
import com.velnorel.tubaobao.widget.multimedia.AttachView;
import com.velnorel.tubaobao.widget.multimedia.PhotoView;
import com.velnorel.tubaobao.widget.multimedia.VoiceView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * @Description：工作微应用父类
 * @File：WorkBaseActivity.java
 * 
 */
public abstract class WorkBaseActivity extends BaseActivity implements
		WorkToolbar.WorkToolbarListener {

	private InputMethodManager inputMethodManager;
	/**
	 * Local paths of chosen photos. DeleteClickListener removes the same index from this list, the
	 * photo layout and photoBuffer, so all three are expected to stay in step.
	 */
	protected ArrayList<String> photoPaths;
	private ArrayList<String> attachPaths;
	private ArrayList<String> voicePaths;
	/**
	 * Uploaded URLs, each followed by FileDownloader.ITEM_SEPARATOR; the attach and voice buffers
	 * use the same format.
	 */
	protected StringBuffer photoBuffer;
	protected StringBuffer attachBuffer;
	protected StringBuffer voiceBuffer;
	protected String shareType;
	protected ArrayList<String> userIds;
	protected ArrayList<String> displayNames;
	protected ArrayList<String> bizUnitIds;
	protected ArrayList<String> bizUnitNames;
	private ArrayList<String> popupItems;
	/**
	 * Set from the share screen's result; it becomes an empty string when nothing is returned.
	 */
	protected String shareAllUser;
	/**
	 * Target file of the camera capture. It is kept across recreation because the camera result
	 * arrives after this activity may have been rebuilt.
	 */
	private Uri cameraUri;
	private String photoPath;
	private VoicePlayer voicePlayer;
	private ImageViewHolder voiceAnimator;
	/**
	 * While true, an upload failure shows a toast and resets the flags.
	 */
	private boolean uploading;
	protected String tags;
	/**
	 * Counts photos finished in the current batch. Upload success compares it with
	 * photoPaths.size() to tell when the last photo is done.
	 */
	private int photoIndex=1;
	/**
	 * Cleared while a photo upload is pending and set again on batch completion or on failure.
	 */
	protected boolean canUpload = true;

	/**
	 * @param savedInstanceState
	 * @Description: 初始化列表
	 * @see com.velnorel.tubaobao.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		photoPaths = new ArrayList<String>();
		attachPaths = new ArrayList<String>();
		voicePaths = new ArrayList<String>();
		photoBuffer = new StringBuffer();
		attachBuffer = new StringBuffer();
		voiceBuffer = new StringBuffer();
		// Restores the URI saved in onSaveInstanceState, so the camera result (request 0) can
		// still find the photo.
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}

	}

	/**
	 * 回调函数，添加录音文件
	 * 
	 * @see com.velnorel.tubaobao.widget.WorkToolbar.WorkToolbarListener#attachVoice(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void attachVoice(String voiceFilePath, String duration) {
		uploadVoice(voiceFilePath, duration);
	}

	/**
	 * 
	 * @see com.velnorel.tubaobao.widget.WorkToolbar.WorkToolbarListener#onToolbarAction(android.view.View,
	 *      int)
	 */
	@Override
	public void onToolbarAction(View view, int action) {
		// Action 3 only warns once three voice clips exist; unknown codes do nothing but still
		// hide the keyboard below.
		switch (action) {
		case 7:
			onAttachImage();
			break;

		case 9:
			onAttachVoice();
			break;

		case 5:
			openLocalFiles();
			break;

		case 2:
			showAttachMenu(view);
			break;

		case 4: // 分享
			Intent intent = new Intent(this, EventShareActivity.class);
			intent.putExtra("shareType", shareType);
			intent.putExtra("userIdsList", userIds);
			intent.putExtra("bizUnitIdsList", bizUnitIds);
			intent.putExtra("displayNameList", displayNames);
			intent.putExtra("bizUnitNameList", bizUnitNames);
			// The result is handled in onActivityResult when request 1019 returns result code
			// 1100.
			startActivityForResult(intent, 1019);
			ActivityTransitionUtils.applyEnterTransition(this);
			break;
		case 3:
			if (voicePaths.size() >= 3) {
				Toast.makeText(this, R.string.attach_is_full, Toast.LENGTH_SHORT).show();
			}
			break;
		}

		hideKeyboard();
	}

	/**
	 * @Description: 上传录音文件
	 * @param filename
	 * @param duration
	 */
	private void uploadVoice(String filename, String duration) {
		// Voice clips are read from the temp folder under the app directory.
		String localFilePath = SdCardHelper.getAppDir() + File.separator
				+ "temp" + File.separator + filename;
		if (localFilePath == null || "".equals(localFilePath)) {
			return;
		}
		// 语音文件上传
		if (voicePaths.size() < 3) {
			// 先在本地显示
			uploading = true;
			// addVoiceView both shows the clip and starts its upload; the path is counted at once,
			// so a fourth clip is refused even while earlier ones upload.
			addVoiceView(getVoiceLayout(), localFilePath, duration,
					"localVoicePath");
		} else {
			ToastUtils.showToast(WorkBaseActivity.this, R.string.attach_is_full);
		}

	}

	/**
	 * @Description: 打开附件上传菜单
	 */
	private void showAttachMenu(View view) {
		// Rebuilt on every open; the click handler compares the chosen text with the same two
		// strings.
		popupItems = new ArrayList<String>();
		popupItems.add(getString(R.string.event_activity_upload_localpic));
		popupItems.add(getString(R.string.event_activity_upload_take_pic));
		PopupMenuHelper.show(view.getContext(), view, popupItems, null,
				new OperItemClickListener() {

					@Override
					public void onOperItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						String selectItem = popupItems.get(position);
						if (selectItem.equals(getString(R.string.event_activity_upload_localpic))) {
							Intent intent = new Intent();
							intent.setClass(WorkBaseActivity.this, EventImgFileListActivity.class);
							intent.putStringArrayListExtra("photolists", photoPaths);
							intent.putExtra("photobuffer", photoBuffer.toString());
							// The picker's answer, result code 1112, is handled in
							// onActivityResult without checking the request code.
							startActivityForResult(intent, 1111);
						} else if (selectItem
								.equals(getString(R.string.event_activity_upload_take_pic))) {
							// Photos go to DCIM/WisPhoto with a timestamped name such as
							// wis_<millis>.jpg.
							File rootFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/WisPhoto");
							if (!rootFolder.isDirectory()) {
								rootFolder.mkdirs();
							}
							File fileName = new File(rootFolder, "wis_" + System.currentTimeMillis() + ".jpg");
							// Stored in the field because the camera result does not carry it
							// back; request 0 reads it.
							cameraUri = Uri.fromFile(fileName);
							Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							in.putExtra("orientation", 0);
							in.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
							startActivityForResult(in, 0);
						}
					}
				});
	}

	/**
	 * @Description: 上传进度
	 */
	public void setUploadProgress(int upProgress, int max) {
		// Receives a percentage and the total byte count. The bar uses a 0–100 scale and is
		// updated only while the first argument is below the second.
		if (upProgress < max) {
			getProgressBar().setMax(100);
			getProgressBar().setVisibility(View.VISIBLE);
			getProgressBar().setProgress(upProgress);
		}
	}

	/**
	 * @Description: 点击工具栏以外区域时收起弹层
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// While the toolbar popup is showing, every event except ACTION_UP is consumed, so views
		// below never receive it.
		if (getToolbar().isPopupShowing()
				&& MotionEvent.ACTION_UP != ev.getAction()) {
			return true;
		}

		// A press outside the toolbar while the popup is visible closes the popup and consumes the
		// press, so the tap does not also act on the view beneath.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& !ViewTouchUtils.isInsideView(getToolbar(), ev)
				&& getToolbar().isPopupVisible()) {
			// 如果点击工具栏以外的地方，取消层的显示
			getToolbar().hidePopup();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 本地文件
	 */
	private void openLocalFiles() {

		Intent intent = new Intent(WorkBaseActivity.this,
				LocalFilesActivity.class);
		// The chosen file comes back with result code 1004, handled regardless of the request
		// code.
		intent.putExtra("attachParam", "eventAttach");
		startActivityForResult(intent, 1);
		ActivityTransitionUtils.applyEnterTransition(this);

	}

	/**
	 * @Description: 请求成功回调
	 * @see com.velnorel.tubaobao.activity.BaseActivity#onActivityResult(int,
	 *      int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 照相返回
		if (requestCode == 0
				&& resultCode == Activity.RESULT_OK) {
			// A file: URI gives the path directly and is broadcast to the media scanner; any other
			// scheme is resolved by reading column 1 of the content resolver row.
			String schemeStr = cameraUri.getScheme();
			Intent intent = null;
			// 解析path
			if ("file".equals(schemeStr)) {
				photoPath = cameraUri.getPath();
				intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraUri);
				sendBroadcast(intent);
			} else {
				Cursor cursor = getContentResolver().query(cameraUri, null, null, null, null);
				cursor.moveToFirst();
				photoPath = cursor.getString(1);
			}

			// 将选择的大图片显示
			intent = new Intent(WorkBaseActivity.this, EventBigImgsActivity.class);
			String[] photoPaths = { photoPath };
			intent.putExtra("photoUrls", photoPaths);
			intent.putExtra("state", "newTake");
			// The preview screen answers 1114 to confirm; only then is the photo added and
			// uploaded.
			startActivityForResult(intent, 1113);
		} else if (requestCode == 1113
				&& resultCode == 1114) {
			boolean isOriginal = data.getBooleanExtra("isOriginal", false);
			// Continues numbering after photos already present. With two existing photos,
			// photoIndex becomes 3; after the add, size is 3, so the first success ends the batch.
			if (photoPaths.size()>0){
				photoIndex=photoPaths.size()+1;
			}
			if (photoPath == null || "".equals(photoPath)) {
				return;
			}
			// The size is taken from the original file, even when the compressed copy is what gets
			// uploaded.
			final int fileSize = Long.valueOf(new File(photoPath).length()).intValue();
			photoPaths.add(photoPath);
			if(isOriginal){
				canUpload = false;
				uploading = true;
				uploadFile(photoPath, "photo", true, fileSize, -1);
			}else {
				// Compression is asynchronous, so the upload starts only in the callback.
				ImageUtils.compressImage(photoPath, new File(photoPath).getName(), new ImageUtils.ImageCallback() {
					
					@Override
					public void onImageReady(String imagePath) {
						canUpload = false;
						uploading = true;
						uploadFile(imagePath, "photo", true, fileSize, -1);
					}
				});
			}
		} else if (resultCode == 1112) {

			// The picker result replaces the whole selection: list, buffer, views and counter are
			// reset before the new files are processed.
			boolean isOriginal = data.getBooleanExtra("isOriginal", false);
			photoPaths.clear();
			photoBuffer.delete(0, photoBuffer.length());
			photoIndex=1;
			getPhotoLayout().removeViews(0,
					getPhotoLayout().getChildCount());

			ArrayList<String> filelist = data
					.getStringArrayListExtra("files");

			// An empty selection hides the photo section, which is the grandparent of the photo
			// layout.
			if (filelist.size() > 0) {
				// The loading dialog is dismissed by the first progress callback, by batch
				// completion or by a failure.
				DialogUtils.showLoadingWithTimeout(this).show();
				(((LinearLayout) getPhotoLayout().getParent()
						.getParent())).setVisibility(View.VISIBLE);

				for (int i = 0; i < filelist.size(); i++) {
					String filepath = filelist.get(i);
					if (filepath == null || "".equals(filepath)) { // 如果地址为空处理
						continue;
					}
					// 如果文件不存在处理
					File localFile = new File(filepath);
					// Added before the existence check, so the batch size counts every non-empty
					// path.
					photoPaths.add(filepath);
					// A path with no local file is shown through its URL and written straight to
					// photoBuffer without uploading, and photoIndex is advanced. Example: two
					// local files give photoIndex 1 and size 2; the first success raises
					// photoIndex to 2, and the second ends the batch.
					if (!localFile.exists()){
							addPhotoView(getPhotoLayout(), filepath,
									"fileUri");
							photoBuffer.append(filepath).append(FileDownloader.ITEM_SEPARATOR);
							photoIndex++;
					} else {
						canUpload = false;
						uploading = true;
						final int fileSize = Long.valueOf(new File(filepath).length()).intValue();
					
						if(isOriginal){
							uploadFile(filepath, "photo", true, fileSize, -1);
						}else {
							ImageUtils.compressImage(filepath, new File(filepath).getName(), new ImageUtils.ImageCallback() {
								
								@Override
								public void onImageReady(String imagePath) {
									uploadFile(imagePath, "photo", true, fileSize, -1);
								}
							});
						}
					}

				}
			} else {
				(((LinearLayout) getPhotoLayout().getParent()
						.getParent())).setVisibility(View.GONE);
			}

		}

		// 本地文件返回
		if (resultCode == 1004) {
			// Duplicates are detected by exact path against attachments already added, including
			// ones still uploading.
			String filepath = data.getStringExtra("filepath");
			if (filepath == null || "".equals(filepath)) { // 如果地址为空处理
				return;
			} else if (attachPaths.contains(filepath)) {
				ToastUtils.showToast(WorkBaseActivity.this,
						R.string.attach_is_repeat_upload);
				return;
			}
			File localFile = new File(filepath);
			// 最大为50M
			if (localFile.length() >= (50 * 1024 * 1024)) {
				// The limit is 50 × 1024 × 1024 = 52,428,800 bytes; a file of exactly that size is
				// also refused.
				ToastUtils.showToast(WorkBaseActivity.this,
						R.string.file_size_is_not_greater_than_50MB);
				return;
			}

			// 不能上传空的文件
			if (localFile.length() < 1) {
				ToastUtils.showToast(WorkBaseActivity.this,
						R.string.not_upload_an_empty_file);
				return;
			}

			// The size travels as a string and is parsed back to an int in addAttachView.
			String filesize = String.valueOf(Long.valueOf(localFile.length())
					.intValue());

			// 先在本地显示
			addAttachView(getAttachLayout(), filepath, filesize,
					"localAttachPath");
		}
		// 分享对象结果回调
		if (requestCode == 1019
				&& resultCode == 1100) {

			// Names from before the change are kept so additions and removals can be worked out
			// against the new selection.
			List<String> removeShareUsers = new ArrayList<String>();
			List<String> removeBizUnitIds = new ArrayList<String>();
			List<String> addShareUsers = new ArrayList<String>();
			List<String> addBizUnitIds = new ArrayList<String>();
			if (displayNames != null) {
				removeShareUsers.addAll(displayNames);
			}
			if (bizUnitNames != null) {
				removeBizUnitIds.addAll(bizUnitNames);
			}
			StringBuffer newShareUsers = new StringBuffer();
			newShareUsers.delete(0, newShareUsers.length());
			// 取得选择人名
			userIds = data
					.getStringArrayListExtra("userIdsList");
			displayNames = data
					.getStringArrayListExtra("displayNameList");

			// A non-empty value adds a single "@value " token.
			shareAllUser = data.getStringExtra("shareAllUser");
			if (shareAllUser != null && !"".equals(shareAllUser)) {

				newShareUsers.append("@" + shareAllUser+" ");
			}else{
				shareAllUser="";
			}
			// 新加的分享对象
			if (displayNames != null) {
				addShareUsers.addAll(displayNames);
			}
			if (!(removeShareUsers == null)) {
				// Only names that are new get appended. With old [A, B] and new [B, C], only "@C "
				// is added.
				addShareUsers.removeAll(removeShareUsers);
			}
			if (addShareUsers.size() > 0) {
				for (String user : addShareUsers) {
					newShareUsers.append("@" + user+" ");
				}

			}
			// 选择后最新的分享对象
			bizUnitIds = data
					.getStringArrayListExtra("bizUnitIdsList");
			bizUnitNames = data
					.getStringArrayListExtra("bizUnitNameList");

			if (bizUnitNames != null) {
				addBizUnitIds.addAll(bizUnitNames);
			}
			if (!(removeBizUnitIds == null)) {
				addBizUnitIds.removeAll(removeBizUnitIds);
			}
			if (addBizUnitIds.size() > 0) {
				for (String bizunit : addBizUnitIds) {
					newShareUsers.append("@" + bizunit+" ");
				}

			}
			String oldContent = getContentEdit().getText().toString();
			String newContent = oldContent + newShareUsers.toString();

			// 在EditText显示
			removeShareUsers.removeAll(displayNames);
			for (int i = 0; i < removeShareUsers.size(); i++) {
				newContent = newContent.replace(
						("@"
								+ removeShareUsers.get(i)+" "), "");
			}

			removeBizUnitIds.removeAll(bizUnitNames);
			for (int i = 0; i < removeBizUnitIds.size(); i++) {
				newContent = newContent.replace(
						("@"
								+ removeBizUnitIds.get(i)+" "), "");
			}

			// The text is passed through EmojiManager so emoji codes render as images before being
			// set.
			CharSequence spanStr = EmojiManager.getInstance()
					.replaceEmoji(this, newContent);
			getContentEdit().setText(spanStr);
			// Puts the cursor after the last character.
			getContentEdit().setSelection(getContentEdit().getText().length());
		}
		// 标签结果回调
		if (requestCode == 2004
				&& resultCode == 2005) {

			// Request 2004 with result 2005 carries the chosen tags.
			String tags = data.getStringExtra("tags");
			setTags(tags);
		}
	}

	/**
	 * @Description: 设置标签
	 * @param tags
	 */
	protected void setTags(String tags) {
		// Only stores the value; subclasses may override to display it.
		this.tags=tags;
		
		
	}
	/**
	 * @Description: 添加照片
	 * @param layout
	 * @param path
	 * @param fromState
	 */
	protected void addPhotoView(LinearLayout layout, String path,
			String fromState) {
		// "localFilePath" decodes a bitmap sampled for 480×800, and "fileUri" loads by URL. Any
		// other value leaves the view without an image.
		PhotoView photoview = new PhotoView(this);
		if (fromState.equals("localFilePath")) {
			photoview.setImageBitmap(ImageUtils.decodeSampledBitmap(path, 480,
					800));
		} else if (fromState.equals("fileUri")) {
			photoview.setImageUrl(path);
		}

		// The delete listener always works on the photo layout, not on the layout argument.
		photoview.setOnDeleteClickListener(new DeleteClickListener(
				getPhotoLayout(), photoPaths, photoBuffer,
				(LinearLayout) getPhotoLayout().getParent().getParent(), null));

		layout.addView(photoview);
	}

	protected void addAttachView(LinearLayout layout, String path,
			String fileSize, String fromState) {
		// Recorded before uploading, so the duplicate check in onActivityResult sees it
		// immediately.
		attachPaths.add(path);
		AttachView vattachview = new AttachView(this);
		vattachview.setDeleteVisible(true);
		int filesize = Integer.parseInt(fileSize);
		vattachview.setAttachUrl(path);
		vattachview.setFileSize(filesize);

		// Only local attachments are uploaded; other states just display the entry.
		if (fromState.equals("localAttachPath")) {
			// 上传服务器
			uploading = true;
			uploadFile(path, "file", false, filesize, -1);
		}

		vattachview.setDeleteOnClickListener(new DeleteClickListener(layout,
				attachPaths, attachBuffer, (LinearLayout) layout.getParent()
						.getParent(), null));
		layout.addView(vattachview);
	}

	/**
	 * @param duration
	 * @Description: 添加语音附件
	 * @param layout
	 * @param voicePath
	 * @param fromState
	 */
	protected void addVoiceView(LinearLayout layout, String voicePath,
			String duration, String fromState) {
		// Added before the upload finishes, so the three-clip limit counts pending clips.
		voicePaths.add(voicePath);
		VoiceView voiceView = new VoiceView(this);
		voiceView.setVoiceDuration(duration);

		File localFile = new File(voicePath);
		int filesize = Long.valueOf(localFile.length()).intValue();
		// The duration must be an integer string, or parseInt throws.
		int voiceDuration = Integer.parseInt(duration);
		// Every voice view starts an upload, whatever fromState is.
		uploadFile(voicePath, "voice", false, filesize, voiceDuration);

		// fromState decides whether a click plays the file directly or downloads it first.
		View.OnClickListener listener = new VoicePlayClickListener(voicePath,
				voiceView.getIconImg(), fromState);
		voiceView.setOnClickListener(listener);
		voiceView
				.setDeleteOnClickListener(new DeleteClickListener(
						getVoiceLayout(), voicePaths, voiceBuffer,
						(LinearLayout) getVoiceLayout().getParent().getParent(),
						null));
		layout.addView(voiceView);
	}

	/**
	 * @Description: 播放语音
	 * @param path
	 */
	private void downloadVoice(String path) {
		// A clip already cached under "tempVoice" is played at once; otherwise it is downloaded
		// and played from the saved path.
		String filePath = SdCardHelper.getExistingFilePath("tempVoice", path);
		if (filePath != null) {
			voicePlayer.play(filePath, voiceAnimator);
			return;
		}
		FileDownloader.download(this, path, "tempVoice", null,
				new DownloadSuccessListener() {

					@Override
					public void onSuccess(byte[] fileData, String filepath) {
						voicePlayer.play(filepath, voiceAnimator);

					}
				}, null, null, false, null);
	}

	/**
	 * Each click creates a new player and animator bound to this clip's icon and stores them in
	 * the shared fields that downloadVoice reads.
	 */
	class VoicePlayClickListener implements View.OnClickListener {

		private String path = null;
		private ImageView icon;
		private String type = null;

		public VoicePlayClickListener(String path, ImageView voiceIconView,
				String type) {

			this.path = path;
			this.icon = voiceIconView;
			this.type = type;
		}

		@Override
		public void onClick(View v) {

			voicePlayer = new VoicePlayer(icon);
			voiceAnimator = new ImageViewHolder(icon);
			if (type.equals("localVoicePath")) {
				voicePlayer.play(path, voiceAnimator);
			} else {

				downloadVoice(path);
			}

		}

	}

	class DeleteClickListener implements View.OnClickListener {
		private ArrayList<String> attachList;
		private LinearLayout layout;
		private LinearLayout parentLayout;
		private StringBuffer buffer;

		DeleteClickListener(LinearLayout layout, ArrayList<String> attachList,
				StringBuffer buffer, LinearLayout parentLayout,
				ImageView iconImageView) {
			super();
			this.layout = layout;
			this.attachList = attachList;
			this.buffer = buffer;
			this.parentLayout = parentLayout;
		}

		@Override
		public void onClick(View view) {
			// The delete control sits two levels below the item view, so its grandparent is the
			// child of layout to remove.
			View parent = (View) view.getParent().getParent();
			int index = layout.indexOfChild(parent);
			layout.removeViewAt(index);
			// Removes by position, keeping the list aligned with the layout children.
			attachList.remove(index);
			// Deleting the last item hides the whole section.
			if (attachList.size() == 0) {
				parentLayout.setVisibility(View.GONE);
			}

			// Drops the buffer entry at the same index as the removed view.
			removeAttachAt(index, buffer);

		}

	}

	/**
	 * @Description: 删除附件
	 * @param index
	 * @param resultPaths
	 */
	private void removeAttachAt(int index, StringBuffer resultPaths) {
		// Rebuilds the buffer without one entry. With entries a, b, c and index 1, the result is a
		// then c, each followed by the separator; an index past the end removes nothing.
		String[] pathString = resultPaths.toString().split(
				FileDownloader.ITEM_REGEX);
		resultPaths.delete(0, resultPaths.length());
		for (int i = 0; i < pathString.length; i++) {
			if (i != index) {
				resultPaths.append(pathString[i]).append(
						FileDownloader.ITEM_SEPARATOR);
			}
		}
	}

	/**
	 * On success the URL goes to the buffer chosen by type. Photos also get a view here and
	 * advance photoIndex until the batch count is reached.
	 */
	private void uploadFile(final String path, final String type,
			boolean isShared, final int fileSize, final int voiceDuration) {

		FileDownloader.upload(this, path, new TransferSuccessListener() {

			@Override
			public void onSuccess(String filepath, String url) {
				if (type.equals("photo")) {
					appendToBuffer((LinearLayout) (getPhotoLayout().getParent()
							.getParent()), url, photoBuffer);
					addPhotoView(getPhotoLayout(), url, "fileUri");
					Log.i("TAG", photoIndex+"======="+photoPaths.size());
					// Ends the batch when photoIndex reaches the number of paths: it re-enables
					// uploads, toasts, dismisses the dialog and clears uploading.
					if (photoIndex<photoPaths.size()){
						photoIndex++;
					}else {
						canUpload = true;
						ToastUtils.showToastMessage(WorkBaseActivity.this, getString(R.string.upload_success));
						DialogUtils.dismissLoadingDialog();
						uploading = false;
					}
				
				} else if (type.equals("voice")) {
					// Voice and file views already exist, so only the URL is recorded.
					appendToBuffer(
							(LinearLayout) (getVoiceLayout().getParent()
									.getParent()), url, voiceBuffer);
				} else if (type.equals("file")) {
					appendToBuffer(
							(LinearLayout) (getAttachLayout().getParent()
									.getParent()), url, attachBuffer);
				}
			}

		}, new DownloadFailureListener() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				// The progress bar is hidden on any failure, even when uploading is false.
				getProgressBar().setVisibility(View.GONE);
				// Failure feedback appears only while uploading is set: by onPause, or when a photo,
				// a recorded clip or a picked file starts uploading.
				if (uploading) {
					ToastUtils.showToastMessage(WorkBaseActivity.this, getString(R.string.upload_fail));
					DialogUtils.dismissLoadingDialog();
					uploading = false;
					canUpload = true;
				}
			}
		}, new DownloadProgressListener() {
			@Override
			public void onProgress(final int bytesWritten, final int totalSize) {
				// Multiplied as a long so large files do not overflow int; 5,000,000 of 20,000,000
				// bytes gives 25.
				int upProgress = (int) (bytesWritten * 100L / totalSize);
				setUploadProgress(upProgress, totalSize);
				DialogUtils.dismissLoadingDialog();
			}
		}, isShared, fileSize, voiceDuration);
	}

	private void appendToBuffer(LinearLayout layout, String result,
			StringBuffer resultPaths) {
		// An empty URL is ignored, leaving the section and the progress bar as they were.
		if (null == result || result.equals("")) {
			return;
		}
		layout.setVisibility(View.VISIBLE);
		getProgressBar().setVisibility(View.GONE);
		resultPaths.append(result).append(FileDownloader.ITEM_SEPARATOR);

	}

	/**
	 * @Description: 隐藏键盘
	 */
	private void hideKeyboard() {
		// Returns early when the window's softInputMode equals 2.
		if (getWindow().getAttributes().softInputMode == 2)
			return;

		// Hides the keyboard only when some view holds focus.
		if (getCurrentFocus() != null
				&& inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {

		}
	}

	/**
	 * @Description: 附件菜单，默认不处理
	 */
	protected void onAttachImage() {
	}

	/**
	 * @Description: 录音，默认不处理
	 */
	protected void onAttachVoice() {
	}

	/**
	 * @Description: 获得EditText实例
	 * @return
	 */
	protected abstract EditText getContentEdit();

	/**
	 * @Description: 获得ProgressBar实例
	 * @return
	 */
	protected abstract ProgressBar getProgressBar();

	/**
	 * @Description: 获得AttachLayout实例
	 * @return
	 */
	protected abstract LinearLayout getAttachLayout();

	/**
	 * @Description: 获得VoiceLayout实例
	 * @return
	 */
	protected abstract LinearLayout getVoiceLayout();

	/**
	 * @Description: 获得PhotoLayout实例
	 * @return
	 */
	protected abstract LinearLayout getPhotoLayout();

	/**
	 * @Description: 获得Toolbar实例
	 * @return
	 */
	protected abstract WorkToolbar getToolbar();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a camera result after recreation still has its target.
		outState.putParcelable("cameraUri", cameraUri);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uploading = true;
		// Closes the toolbar popup so it is not left open behind another screen.
		getToolbar().hidePopup();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the share selection held by this activity.
		userIds = null;
	}

}
