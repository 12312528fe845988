/*
 * Downloads the file at down_url on the IntentService worker thread and saves it in the app's
 * external files directory as app_name plus ".apk". It then starts the package installer on that
 * file through a FileProvider content URI. A failed download is only logged and returns before the
 * installer starts, and the streams and connection are closed on either path.
 */
package com.velnorel.tubaobao.setting;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包（extras app_name, down_url），完成后打开安装界面
 */
public class UpdateService extends IntentService {

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String appName = intent.getStringExtra("app_name");
		String downUrl = intent.getStringExtra("down_url");
		// With a null app_name, Java string joining names the file "null.apk".
		File apk = new File(getExternalFilesDir(null), appName + ".apk");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(downUrl).openConnection();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream, and each pass writes only the n bytes just read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// Closed here so the file is complete before the installer opens it; the closeQuietly
			// calls in finally repeat the close and swallow any exception.
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		Uri uri = FileProvider.getUriForFile(this, "com.velnorel.tubaobao.FileProvider", apk);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK is needed to start an activity from a service context, and the read grant lets
		// the installer open the content URI.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(install);
	}

	/**
	 * Does nothing for null and ignores any exception from close, so cleanup in finally cannot
	 * throw over the outcome of the try block.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ignored) {
		}
	}
}
