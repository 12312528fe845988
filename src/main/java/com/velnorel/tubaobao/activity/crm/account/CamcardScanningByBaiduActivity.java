/*
 * Lets the user pick a business-card image with the system picker. The image is copied into the
 * cache, previewed downsampled and uploaded. The returned URL is then put as businessCard into the
 * initial data of the combined account-and-contact create page, opened in card mode. The flow runs
 * one way: onClick starts the picker, onActivityResult calls uploadCard, and a successful upload
 * calls openCreatePage, which also closes this page.
 */
package com.velnorel.tubaobao.activity.crm.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.model.SerializableMap;
import com.velnorel.tubaobao.utils.ActivityTransitionUtils;
import com.velnorel.tubaobao.utils.DialogUtils;
import com.velnorel.tubaobao.utils.ToastUtils;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.TransferSuccessListener;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫名片：选一张名片图片，上传到服务器后打开"新建客户和联系人"页（名片模式），名片图片的地址作为
 * 联系人的businessCard随表单保存。没有文字识别，名片上的信息由用户照着填写
 */
public class CamcardScanningByBaiduActivity extends BaseActivity {

	private static final int REQUEST_PICK_CARD = 5001;

	private ImageView cardImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camcard_scanning_activity);
		cardImageView = (ImageView) findViewById(R.id.camcard_scanning_activity_card_img);
		findViewById(R.id.camcard_scanning_activity_back_img).setOnClickListener(this);
		findViewById(R.id.camcard_scanning_activity_pick_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camcard_scanning_activity_back_img:
			finish();
			ActivityTransitionUtils.applyExitTransition(this);
			break;
		case R.id.camcard_scanning_activity_pick_btn:
			// The picker may return any image type, and its Uri arrives in onActivityResult under
			// REQUEST_PICK_CARD.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_CARD);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a Uri, leaves the page unchanged.
		if (requestCode == REQUEST_PICK_CARD && resultCode == RESULT_OK && data != null && data.getData() != null) {
			uploadCard(data.getData());
		}
	}

	private void uploadCard(Uri cardUri) {
		// The content is copied to a cache file so the upload and the preview can work from a
		// plain file path; the timestamp keeps successive picks from sharing a name.
		File cardFile = new File(getCacheDir(), "business_card_" + System.currentTimeMillis() + ".jpg");
		try {
			// openInputStream can return null; copy turns that into an IOException, so both cases
			// show the same read-failure toast.
			copy(getContentResolver().openInputStream(cardUri), cardFile);
		} catch (IOException e) {
			ToastUtils.showToast(this, R.string.g3a_card_read_fail);
			return;
		}
		// The preview is decoded with subsampling so a large photo is not loaded at full size.
		cardImageView.setImageBitmap(decodeSampled(cardFile.getAbsolutePath()));
		DialogUtils.showLoadingDialog(this).show();
		FileDownloader.upload(this, cardFile.getAbsolutePath(), new TransferSuccessListener() {
			@Override
			public void onSuccess(String filePath, String url) {
				// The loading dialog is dismissed on both success and failure before anything else
				// happens.
				DialogUtils.dismissLoadingDialog();
				openCreatePage(url);
			}
		}, new DownloadFailureListener() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.dismissLoadingDialog();
				ToastUtils.showToast(CamcardScanningByBaiduActivity.this, R.string.g3a_card_upload_fail);
			}
		}, null, true, (int) cardFile.length(), -1);
	}

	/**
	 * This first pass reads only the dimensions, then doubles the sample size while half of the
	 * larger image side still reaches the screen's larger side.
	 */
	private Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int target = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		int sample = 1;
		// For example, a 4000-pixel image on a screen whose larger side is 1920: 4000/2=2000 is at
		// least 1920, so sample becomes 2; 4000/4=1000 is below 1920, so the loop stops at 2.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= target) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private static void copy(InputStream in, File target) throws IOException {
		if (in == null) {
			throw new IOException("no content");
		}
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// Copying stops when read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void openCreatePage(String cardUrl) {
		Map<String, String> initData = new HashMap<String, String>();
		initData.put("businessCard", cardUrl);
		SerializableMap serializableMap = new SerializableMap();
		serializableMap.setMap(initData);
		Intent intent = new Intent(this, AccountContactCompositeCreateActivity.class);
		intent.putExtra("pageStatus", "NEWPAGE");
		intent.putExtra("isScanCard", true);
		// The create page is told to prefill its form from initData; the flag is passed as the
		// string "true".
		intent.putExtra("initFormWithDataFlag", "true");
		intent.putExtra("initData", serializableMap);
		startActivity(intent);
		// This page closes as the create page opens, so going back from the form skips the card
		// picker.
		finish();
		ActivityTransitionUtils.applyEnterTransition(this);
	}
}
