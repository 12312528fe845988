/*
 * Opens an attachment with an outside app chosen by MIME type. openFile first treats url as a
 * local path and otherwise uses the path SdCardHelper maps that url to. It shares the file through
 * a FileProvider content URI with a read grant, and shows a toast when neither file exists or no
 * app can take the type. The static helpers map an attachment path to its full server URL and to
 * FileDownloader.cacheKey of it.
 */
package com.velnorel.tubaobao.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.velnorel.tubaobao.utils.loader.FileDownloader;

import java.io.File;
import java.util.Locale;

/**
 * 按文件类型用系统中的应用打开附件。附件先由FileDownloader下载到"tempAttachment"目录，
 * 这里按附件地址找到下载的文件（本地文件路径则直接打开该文件）。
 */
public class FileOpenUtils {

	private static final String FILE_PROVIDER_AUTHORITY = "com.velnorel.tubaobao.FileProvider";

	private Context context;

	public FileOpenUtils(Context context) {
		this.context = context;
	}

	/**
	 * Opens the local file at url, or else the copy of the server file url that was downloaded
	 * into "tempAttachment", with an app for its type (from the file extension).
	 */
	public void openFile(Context context, String url) {
		// A server path names no file on the device, so isFile fails and the downloaded copy is
		// tried.
		File file = new File(url);
		if (!file.isFile()) {
			file = new File(SdCardHelper.getTempAttachmentPath(url));
		}
		if (!file.isFile()) {
			ToastUtils.showToast(context, "文件不存在");
			return;
		}
		// getUriForFile throws IllegalArgumentException when the file lies outside the roots set
		// up for this authority.
		Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, getMimeType(file.getName()));
		// NEW_TASK allows a non-activity context to start the viewer, and the grant lets the
		// chosen app read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// The context passed to this method is used here, not the one given to the
			// constructor.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtils.showToast(context, "没有可以打开此文件的应用");
		}
	}

	// 按扩展名取MIME类型，未知类型为"*/*"
	private static String getMimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String type = dot < 0 ? null : MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
		return type == null ? "*/*" : type;
	}

	// 附件在服务器上的完整下载地址
	public static String getDownloadUrl(String filePath) {
		return HttpUtils.getAbsoluteUrl(filePath);
	}

	// 附件地址中的文件名（最后一段）
	public static String getDownloadFileName(String filePath) {
		return FileDownloader.cacheKey(filePath);
	}
}
