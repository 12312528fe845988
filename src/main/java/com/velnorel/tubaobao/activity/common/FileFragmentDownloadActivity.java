/*
 * Starts one download as soon as the screen opens, with the URL and file name taken from the
 * intent. Progress callbacks move the bar, success stores the saved path and shows the open
 * button, and failure shows an error text. savedPath links the download callback to the later open
 * tap.
 */
package com.velnorel.tubaobao.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.utils.FileOpenUtils;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.DownloadSuccessListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;

import org.apache.http.Header;

/**
 * 下载一个附件（downloadFileUrl）到应用目录的download文件夹，保存为downloadFileName，显示进度；
 * 下载完成后显示保存位置，可用其他应用打开
 */
public class FileFragmentDownloadActivity extends BaseActivity {

	/**
	 * Folder name passed to FileDownloader for the saved file.
	 */
	private static final String DOWNLOAD_DIR = "download";

	private ProgressBar progressBar;
	private TextView statusText;
	private Button openButton;
	/**
	 * Stays null until the download succeeds, and the open tap is ignored while it is null.
	 */
	private String savedPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_fragment_download_activity);

		String url = getIntent().getStringExtra("downloadFileUrl");
		String fileName = getIntent().getStringExtra("downloadFileName");

		findViewById(R.id.file_download_back_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.file_download_name_tv)).setText(fileName);
		progressBar = (ProgressBar) findViewById(R.id.file_download_progressbar);
		statusText = (TextView) findViewById(R.id.file_download_status_tv);
		openButton = (Button) findViewById(R.id.file_download_open_btn);
		openButton.setOnClickListener(this);

		statusText.setText("正在下载…");
		FileDownloader.download(this, url, DOWNLOAD_DIR, fileName, new DownloadSuccessListener() {
			@Override
			public void onSuccess(byte[] data, String filePath) {
				savedPath = filePath;
				// The bar is set to full on success even if no progress callback reached 100.
				progressBar.setProgress(100);
				statusText.setText("已保存到 " + filePath);
				// The open button appears only after success; a failure leaves it hidden.
				openButton.setVisibility(View.VISIBLE);
			}
		}, new DownloadFailureListener() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
				statusText.setText(R.string.download_fail);
			}
		}, new DownloadProgressListener() {
			@Override
			public void onProgress(int current, int total) {
				// A total of zero or less is skipped, which avoids dividing by zero when the
				// length is not known.
				if (total > 0) {
					// The long cast keeps current*100 from overflowing int, e.g. 30,000,000 bytes
					// * 100 = 3,000,000,000.
					progressBar.setProgress((int) ((long) current * 100 / total));
				}
			}
		}, false, null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.file_download_back_btn) {
			finish();
		} else if (v.getId() == R.id.file_download_open_btn && savedPath != null) {
			new FileOpenUtils(this).openFile(this, savedPath);
		}
	}
}
