/*
 * An attachment field for a form: it shows attachment items in a flow layout, keeps their URLs,
 * uploads local files, and offers preview or download for each item. setIdValue loads the starting
 * items, either by asking the server for the attachment records of an object or by splitting a
 * joined URL string. addAttaachment adds items picked later. Every item adds an entry to
 * attachmentList, to attachmentBuffter and an AttachView to the flow layout; a local file's URL
 * reaches the buffer only after its upload callback. The delete listener undoes all three.
 * getValue reads a hidden text view, which each successful upload sets to that upload's URL.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.FileFragmentDownloadActivity;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.model.DetailEditAttachInfoEntity;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.FileOpenUtils;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.DownloadSuccessListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.TransferSuccessListener;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;
import com.velnorel.tubaobao.widget.FlowLayout;
import com.velnorel.tubaobao.widget.multimedia.AttachView;
import com.velnorel.tubaobao.widget.popup.PopupMenuHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Attachment input component.
 * 
 */
public class AttachmentComponent extends MobileBaseLayoutComponent {
	/**
	 * Set in initChildrenView and used to build item views, show toasts and start activities.
	 */
	private Context _context;
	private LinearLayout _attachmentShowLay;
	private ImageView _attachmentAddImg;
	protected FlowLayout _flowLayout;
	private String _lookupEntity;
	private ProgressBar _progressBar;

	/**
	 * Rebuilt each time the popup opens; the menu callback looks up the chosen text by position in
	 * this list.
	 */
	private ArrayList<String> downloadAndPreviewItemsList ;

	/**
	 * Hidden view holding the field value: setValue writes it, getValue and getIdValue read it.
	 */
	private TextView _attachmentUrlField;
	/**
	 * Each URL is followed by FileDownloader.SEPARATOR. attachmentList and the flow layout items
	 * share one index; a local file reaches this buffer only once its upload succeeds.
	 */
	private StringBuffer attachmentBuffter = new StringBuffer();  //附件的缓存数据（文件的url）
	/**
	 * Each entry is either a server URL or, for uploads, the local file path that was picked.
	 */
	private ArrayList<String> attachmentList = new ArrayList<String>();  //单个的附件文件数据
	/**
	 * Maps a local file path to the URL its upload returned, so deleting that item can find the
	 * URL in the buffer.
	 */
	private Map<String, String> uploadedUrls = new HashMap<String, String>();

	/**
	 * Unified Constructor.
	 *
	 * @param context
	 *            the Activity context.
	 * @param entityName
	 *            the entity's name.
	 * @param fieldName
	 *            the relation field's name.
	 * @param fieldLabel
	 *            the relation's field label.
	 * @param isInline
	 *            the inline style flag.
	 * @param readonly
	 *            whether or not the field is readonly.
	 * @param required
	 *            whether or not the field is required.
	 * @param mainScrollView
	 *            the main scroll view.
	 * @param fieldHint
	 *            the field's hint.
	 */
	public AttachmentComponent(Context context, String entityName,
							   String fieldName, String fieldLabel, boolean isInline,Boolean readonly, Boolean required, ScrollView mainScrollView,
							   String fieldHint) {
		super(context, entityName, fieldName, fieldLabel, readonly, required,
				fieldHint);

		// initChildrenView must run first, since it builds the label and the attachment layout
		// that the next two lines add.
		initChildrenView(context, entityName, readonly, isInline, mainScrollView);
		_layout.addView(_labelText);
		_layout.addView(_attachmentShowLay);

		// Read-only fields lose the add button; items added by setIdValue also get no delete
		// listener in that case.
		if (readonly) {
			_attachmentAddImg.setVisibility(View.GONE);
			_flowLayout.setFocusable(false);
		}

		_attachmentUrlField = new TextView(context);
		_attachmentUrlField.setVisibility(View.GONE);
		_layout.addView(_attachmentUrlField);
		attachmentList.clear();
		attachmentBuffter.delete(0, attachmentBuffter.length());

	}

	@Override
	protected void setInputStyle(Context context, LinearLayout layout) {
		// The row is 72 dp tall, converted to pixels for the layout, its minimum height and the
		// label height.
		int dpValue = 72; // height in dips
		int d = DensityUtils.dpToPx(context, dpValue);

		LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				d, 2);

		_layout.setLayoutParams(inputLayoutParams);

		_layout.setMinimumHeight(d);
		_labelText.setHeight(d);
	}

	private void initChildrenView(Context context, String entityName,
								  Boolean readonly, boolean isInline, ScrollView mainScrollView) {

		// Initializing the field label view.
		buildFieldLabelTV(context);
		_context = context;
		_lookupEntity = entityName;

		// Initializing the input view.
		_attachmentShowLay = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.attachment_input_field_layout, null);

		_flowLayout = (FlowLayout) _attachmentShowLay
				.findViewById(R.id.attachment_input_field_layout_file_lay);

		_attachmentAddImg = (ImageView) _attachmentShowLay
				.findViewById(R.id.attachment_input_field_layout_photo_container_add);
		_progressBar = (ProgressBar) _attachmentShowLay.findViewById(R.id.attachment_input_field_layout_progressbar);
		// Read-only fields get layout weight 1.5 and editable fields get 2.
		if(readonly){
			LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.5f);
			_attachmentShowLay.setLayoutParams(inputLayoutParams);
		}else{
			LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 2);
			_attachmentShowLay.setLayoutParams(inputLayoutParams);
		}

		_attachmentShowLay.setBackgroundColor(Color.WHITE);

	}

	public ImageView getAttachmentAddImg() {
		return _attachmentAddImg;
	}

	public String getLookupEntity() {
		return _lookupEntity;
	}

	public FlowLayout getFlowLayout() {
		return _flowLayout;
	}

	public LinearLayout getAttachmentShowLay() {
		return _attachmentShowLay;
	}

	public ProgressBar getProgressBar() {
		return _progressBar;
	}

	public TextView getAttachmentUrlField() {
		return _attachmentUrlField;
	}

	@Override
	public void requestFocus() {

	}

	@Override
	public String getValue() {
		return _attachmentUrlField.getText().toString();
	}

	@Override
	public void setValue(String value) {

		// Only the hidden text is set here; the shown items are not rebuilt from the value.
		_attachmentUrlField.setText(value);

		//判断初始化编辑页面获取的数据和保存的数据是否相同
		if (value != null && !value.equals(getInitialValue())) {
			setIsChangeValue(true);
		} else {
			setIsChangeValue(false);
		}
	}

	@Override
	public void setHint(String hint) {

	}


	public String getIdValue(){
		return _attachmentUrlField.getText().toString();
	}
	/** 初始化设置id.
	 * */
	public void setIdValue(String idValue,boolean isAtlas) {

		// With isAtlas false, idValue is taken as the object id for a server query; with true, it
		// is itself a separator-joined list of URLs.
		if(!isAtlas){
			// 初始化附件数据集
			initAttachmentToContainer(_flowLayout, idValue);
		}else{
			//如果是图片的url --相册集合
			String[] str_id = idValue.split(FileDownloader.SEPARATOR_REGEX);

			for(int i =0;i< str_id.length;i++){
				attachmentList.add(str_id[i]);
				attachmentBuffter.append(str_id[i]+FileDownloader.ITEM_SEPARATOR);
				// The display name is the text after the last underscore, e.g.
				// "files/12_report.pdf" gives "report.pdf"; with no underscore the whole URL is
				// used.
				String[] str_name = str_id[i].split("_");
				String nameD = str_name[str_name.length -1];

				AttachView attachView = new AttachView(_context);
				attachView.setFileName(nameD);
				// No size is known for a plain URL, so it shows empty.
				attachView.setFileSize("");
				attachView.setFileIcon(AttachView.getIconForFileName(nameD));
				if(!getReadonly()){
					attachView.setDeleteOnClickListener(new FlowContainerItemDeleteOnClickListener(_flowLayout,attachmentList,attachmentBuffter,_attachmentShowLay,_attachmentAddImg));
				}
				// Inserting at childCount - 1 keeps the current last child at the end; for an
				// empty layout the index is -1, which Android treats as append.
				_flowLayout.addView(attachView,_flowLayout.getChildCount() - 1);

				// A final copy, because the anonymous listener can only capture final locals.
				final String filePath = str_id[i];
				attachView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setDownloadAndPreview(view,filePath);
					}
				});
			}
		}
	}

	/** 获取初始化设置id.
	 * */
	public StringBuffer getInitAttachmentBuffter(){
		// Returns the live buffer, not a copy, so callers read and change the component's own
		// state.
		return attachmentBuffter;
	}

	/** 获取初始化设置id.
	 * */
	public ArrayList<String> getInitAttachmentList(){
		return attachmentList;
	}

	/**
	 *  设置初始化附件列表数据.
	 * */
	private void initAttachmentToContainer(final FlowLayout flowLayout, String id) {
		// Asks for up to 50 attachment records, starting from the first.
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 50);
		params.put("entityName", "Attachment");
		// Filters by object id and this field's name; quoteLiteral doubles single quotes, so
		// O'Neil becomes O''Neil inside the literal.
		String criteria = String.format("(1=1) and objectId = '%s' and fieldName = '%s'", quoteLiteral(id), quoteLiteral(getFieldName()));
		params.put("criteria", criteria);
		// The three columns are joined with "@@@" in one parameter.
		params.put("fieldNames", "attachmentFileName@@@attachmentFileUrl@@@attachmentFileSize");

		String Url = "mobileApp/queryListView";

		HttpUtils.post(Url, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Log.d("response:", response);
				// On invalid JSON no items are added and a failure toast is shown.
				if (JsonUtil.isValidJson(response)) {
					Gson gson = new Gson();
					DetailEditAttachInfoEntity attachEntity = gson.fromJson(
							response,
							new TypeToken<DetailEditAttachInfoEntity>() {
							}.getType());
					List<Map<String, String>> listMap = attachEntity.getData();
					for (Map<String, String> lists : listMap) {
						attachmentList.add(lists.get("attachmentFileUrl"));
						attachmentBuffter.append(lists.get("attachmentFileUrl") + FileDownloader.ITEM_SEPARATOR);
						String nameD = lists.get("attachmentFileName");
						// The size is parsed as a long and cut to an int; Long.valueOf throws
						// NumberFormatException if the value is missing or not numeric.
						int sizeD =  Long.valueOf(lists.get("attachmentFileSize")).intValue();
						AttachView attachView = new AttachView(_context);
						attachView.setFileName(nameD);
						attachView.setFileSize(sizeD);
						attachView.setFileIcon(AttachView.getIconForFileName(nameD));
						if(!getReadonly()){
							attachView.setDeleteOnClickListener(new FlowContainerItemDeleteOnClickListener(_flowLayout,attachmentList,attachmentBuffter,_attachmentShowLay,_attachmentAddImg));
						}
						flowLayout.addView(attachView,flowLayout.getChildCount() - 1);
						final String filePath = lists.get("attachmentFileUrl");
						attachView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								setDownloadAndPreview(view,filePath);
							}
						});
					}
				} else {
					ToastUtils.showToast(_context, R.string.backend_data_request_fail);
				}

			}

		});
	}

	/**
	 * Null stays null, which String.format then prints as "null".
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/** 增加附件到view.
	 * */
	public void addAttaachment(String filePath,String flag,String fileSize){
		// flag is "localFilePath" for a file to upload or "fileUri" for an item that already has a
		// URL; fileSize is read only for "fileUri".
		addAttaachToContainer(_flowLayout, filePath, flag,fileSize);
	}

	/**下载附件后按文件类型打开.
	 * */
	private void setDownLoadAccessory(final String accesoryFileUrl){
		// Downloads to "tempAttachment" and, on success, opens the file by its URL; failures and
		// progress are ignored.
		FileDownloader.download(_context, accesoryFileUrl, "tempAttachment", null,
				new DownloadSuccessListener() {
					@Override
					public void onSuccess(byte[] binaryData, String mimeType) {

						selectFileOpenMode(accesoryFileUrl);
					}
				}, new DownloadFailureListener() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {

					}
				}, new DownloadProgressListener() {

					@Override
					public void onProgress(int cur, int total) {

					}

				}, false, null);
	}

	/**
	 * 根据不同的文件格式打开不同的方式
	 * */
	private void selectFileOpenMode(String url) {
		FileOpenUtils fileOpenUtils = new FileOpenUtils(_context);
		fileOpenUtils.openFile(_context,url);
	}

	/**
	 * 提示文件上传（后）文件信息.
	 */
	private void addAttaachToContainer(FlowLayout flowLayout, final String filePath, String flag,String fileSize) {
		int sizeD = 0 ;
		File file = new File(filePath);
		String nameD = file.getName();
		// An empty local file, or one that does not exist (length 0), is refused with a toast
		// before any state changes.
		if(file.length()<1 && "localFilePath".equals(flag)){
			ToastUtils.show(_context, "不能上传空的文件");
			return ;
		}else{
			// The path is recorded for every flag, so list and view indexes stay matched with the
			// view added below.
			attachmentList.add(filePath);
		}

		AttachView attachView = new AttachView(_context);

		if("localFilePath".equals(flag)){
			// Starts the upload; the buffer gets the URL only in the success callback.
			sizeD = Long.valueOf(file.length()).intValue();
			setFileTransfer(filePath,"file",false,sizeD,-1);
		}else if("fileUri".equals(flag)){
			// A "fileUri" item already has its URL, so it goes into the buffer now; fileSize must
			// be numeric text.
			sizeD = Long.valueOf(fileSize).intValue();
			attachmentBuffter.append(filePath+FileDownloader.ITEM_SEPARATOR);
		}
		attachView.setFileSize(sizeD);
		attachView.setFileName(nameD);
		attachView.setFileIcon(AttachView.getIconForFileName(nameD));
		/* 添加删除事件 */
		attachView.setDeleteOnClickListener(new FlowContainerItemDeleteOnClickListener(_flowLayout,attachmentList,attachmentBuffter,_attachmentShowLay,_attachmentAddImg));

		flowLayout.addView(attachView,flowLayout.getChildCount() - 1);
	}

	/**文件上传
	 * */
	private void setFileTransfer(final String filePath,final String flag,boolean isAtlas,int total,int seqNum) {

		// Uploads as a single file: not an album, with sequence number -1.
		FileDownloader.upload(_context, filePath, new TransferSuccessListener() {

			@Override
			public void onSuccess(String content, String url) {
				if(flag.equals("file")){
					// If the item was deleted while uploading, its path is gone from the list, so
					// only the progress bar is hidden and the URL is dropped.
					if(!attachmentList.contains(filePath)){
						_progressBar.setVisibility(View.GONE);
					}else{
						if(url != null && !url.equals("")){
							uploadedUrls.put(filePath, url);
						}
						FileTransferSuccessShow(_attachmentShowLay, url, attachmentBuffter);
					}
				}

				// The success toast shows in both cases.
				ToastUtils.show(_context, _context.getString(R.string.upload_success));
			}

		}, new DownloadFailureListener() {

			@Override
			public void onFailure(int httpCode, Header[] headers, byte[] errResponse,
								  Throwable e) {
				_progressBar.setVisibility(View.GONE);
				ToastUtils.show(_context, _context.getString(R.string.upload_fail));
			}

		}, new DownloadProgressListener() {

			@Override
			public void onProgress(int cur, int total) {
				// Multiplying by 100L avoids int overflow on large files, e.g. cur 512 and total
				// 2048 give 25; a total of 0 gives 0.
				int percentage = total > 0 ? (int) (cur * 100L / total) : 0;
				// The second argument is the byte total, not 100.
				updateTransferProgress(percentage,total);
			}
		},isAtlas,total,seqNum);
	}

	public void updateTransferProgress(int percentage, int total) {

		// The bar updates only while percentage is below the given total; with a byte total of
		// 2048 and 25 percent it shows 25.
		if(percentage < total){
			_progressBar.setMax(100);
			_progressBar.setVisibility(View.VISIBLE);
			_progressBar.setProgress(percentage);
		}
	}

	/**
	 * A null or empty URL changes nothing, and the progress bar stays as it was.
	 */
	private void FileTransferSuccessShow(LinearLayout showLayout, String url, StringBuffer fileStrBufer) {

		if (url != null && !url.equals("")) {
			showLayout.setVisibility(View.VISIBLE);

			_progressBar.setVisibility(View.GONE);

			fileStrBufer.append(url + FileDownloader.ITEM_SEPARATOR);

			// The value holds only this URL and its separator, and setValue also updates the
			// change flag.
			setValue(url + FileDownloader.ITEM_SEPARATOR);

		}
	}

	class FlowContainerItemDeleteOnClickListener implements View.OnClickListener {
		private FlowLayout attachContainer;
		private ArrayList<String> attachList ;
		private StringBuffer fileStrBufer;

		FlowContainerItemDeleteOnClickListener(FlowLayout attachContainer, ArrayList<String> attachList,
											   StringBuffer fileStrBufer, LinearLayout showLayout, ImageView addView) {
			this.attachContainer = attachContainer;
			this.attachList = attachList;
			this.fileStrBufer = fileStrBufer;
		}

		@Override
		public void onClick(View v) {
			// The tapped delete control sits two levels below the item view that is a direct child
			// of the flow layout.
			View viewOnClick = (View) v.getParent().getParent();
			int index = attachContainer.indexOfChild(viewOnClick);

			// The same index removes the view and the list entry. The buffer entry is found by its
			// value, so entries still uploading or failed do not shift it.
			attachContainer.removeViewAt(index);
			// Removing by the same index keeps attachmentList aligned with the flow layout
			// children.
			String removed = attachList.remove(index);
			// For an uploaded local file, the buffer holds the server URL, not the path, so the
			// path is swapped for it.
			if(uploadedUrls.containsKey(removed)){
				removed = uploadedUrls.remove(removed);
			}
			// Only the first matching entry is removed; if none matches, such as a pending or
			// failed upload, the buffer stays unchanged.
			String[] bufferItems = fileStrBufer.toString().split(FileDownloader.SEPARATOR_REGEX);
			for(int i=0;i<bufferItems.length;i++){
				if(bufferItems[i].equals(removed)){
					removeBufferData(i,fileStrBufer);
					break;
				}
			}

		}

	}

	/**
	 * 删除缓存.
	 * */
	private void removeBufferData(int index, StringBuffer fileStrBufer) {
		// Rebuilds the buffer without the entry at index, e.g. entries a, b, c with index 1 leave
		// a and c, each still followed by the separator.
		String[] str_id = fileStrBufer.toString().split(FileDownloader.SEPARATOR_REGEX);
		fileStrBufer.delete(0, fileStrBufer.length());
		for(int i=0;i<str_id.length;i++){
			if(i == index ){
				continue;
			}
			fileStrBufer.append(str_id[i]+FileDownloader.ITEM_SEPARATOR);
		}

	}

	class FlowContainerItemSeeBigImgsOnClickListener implements View.OnClickListener {
		private String photoPath;

		FlowContainerItemSeeBigImgsOnClickListener(String photoPath) {
			this.photoPath = photoPath;
		}

		@Override
		public void onClick(View v) {

			// The name is the text after the last "/", matched against the ends of the buffered
			// URLs.
			String photoName = photoPath.substring(photoPath.lastIndexOf("/") + 1);

			String[] imgsUrls = attachmentBuffter.toString().split(FileDownloader.SEPARATOR_REGEX);

			int position = 0;
			for(int i = 0;i<imgsUrls.length;i++){
				// There is no break, so the last matching URL sets the position; with no match the
				// viewer opens at 0.
				if(imgsUrls[i].endsWith(photoName)){
					position = i;
				}
			}

			Intent intent = new Intent(_context, EventBigImgsActivity.class);
			intent.putExtra("position",position);
			// All buffered URLs are passed, so the viewer can page through every attachment.
			intent.putExtra("photoUrls",imgsUrls);
			_context.startActivity(intent);
		}

	}
	/*
     * 文件下载的预览
     **/
	private void setDownloadAndPreview(View attachView, final String filePath) {
		//①提示下载
		//②在线预览
		downloadAndPreviewItemsList = new ArrayList<String>();
		downloadAndPreviewItemsList.add("预览");
		downloadAndPreviewItemsList.add("下载");

		PopupMenuHelper.show(attachView.getContext(), attachView, downloadAndPreviewItemsList, null, new OperItemClickListener() {
			@Override
			public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {

				String text = downloadAndPreviewItemsList.get(position);
				if (text.equals("预览")) {
					// Preview downloads the file first and then opens it by type.
					setDownLoadAccessory(filePath);

				}else if(text.equals("下载")){

					Intent intent = new Intent();
					intent.setClass(_context, FileFragmentDownloadActivity.class);
					// FileOpenUtils derives the download URL and file name from the stored path
					// for the download activity.
					String url = FileOpenUtils.getDownloadUrl(filePath);
					String fileName = FileOpenUtils.getDownloadFileName(filePath);
					intent.putExtra("downloadFileUrl", url);
					intent.putExtra("downloadFileName",fileName);
					intent.putExtra("type", "file");
					_context.startActivity(intent);

				}
			}
		});

	}
}
