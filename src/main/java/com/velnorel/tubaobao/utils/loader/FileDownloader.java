package com.velnorel.tubaobao.utils.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.SdCardHelper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

/**
 * Downloads files from the server (with the login session) into a folder of the app dir, uploads
 * local files to it, and the separators of the values the server joins into one string.
 */
public class FileDownloader {

	// 多个值以"|||"连接，拆分用的正则
	public static final String SEPARATOR_REGEX = "\\|\\|\\|";
	public static final String ITEM_REGEX = SEPARATOR_REGEX;
	public static final String URL_SEPARATOR_REGEX = SEPARATOR_REGEX;
	// 多个值之间的分隔符
	public static final String ITEM_SEPARATOR = "|||";
	public static final String URL_SEPARATOR = ITEM_SEPARATOR;
	// 位置字段的值："地址$$坐标"，及拆分用的正则
	public static final String LOCATION_SEPARATOR = "$$";
	public static final String LOCATION_SPLIT_REGEX = "\\$\\$";

	// 上传文件的服务端路径，回复 {"fileUrl": 文件地址} 或 {"error": 原因}
	private static final String UPLOAD_PATH = "mobileApp/uploadFile";

	// 登录会话号：客户端的 cookie 里还没有会话时，下载请求以它作会话 cookie
	private static String sessionKey;

	public static void setSessionKey(String key) {
		sessionKey = key;
	}

	/**
	 * The name a file of url is kept under in the app dir (the last part of the url), also used
	 * to tag an image view with the image it waits for.
	 */
	public static String cacheKey(String url) {
		String path = url.replace('\\', '/');
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getCacheKey(String url) {
		return cacheKey(url);
	}

	/**
	 * The url of the server image name scaled to size (e.g. "w90": 90 pixels wide), sent with the
	 * client's version and device token.
	 */
	public static String getImageUrl(String versionName, String deviceToken, String name, String size) {
		return HttpUtils.getAbsoluteUrl(name) + "?size=" + Uri.encode(size) + "&versionName="
				+ Uri.encode(versionName) + "&deviceToken=" + Uri.encode(deviceToken);
	}

	// 交给相机等外部应用写入的文件地址（FileProvider，清单中的 authority）
	public static Uri toContentUri(Context context, File file) {
		return FileProvider.getUriForFile(context, "com.velnorel.tubaobao.FileProvider", file);
	}

	/**
	 * Saves url into SdCardHelper's dirName as fileName (null: the last part of the url) and
	 * reports the bytes and the saved path. With useCache an existing file is reported without
	 * downloading (data is then null). headers may be null; so may the failure and progress
	 * listeners.
	 */
	public static void download(Context context, String url, final String dirName, String fileName,
			final DownloadSuccessListener successListener,
			final DownloadFailureListener failureListener,
			final DownloadProgressListener progressListener, boolean useCache, Header[] headers) {
		final String name = fileName != null ? fileName
				: url.substring(url.replace('\\', '/').lastIndexOf('/') + 1);
		if (useCache) {
			String existing = SdCardHelper.getExistingFilePath(dirName, name);
			if (existing != null) {
				successListener.onSuccess(null, existing);
				return;
			}
		}
		if (headers == null && sessionKey != null && HttpUtils.getCookieStore().getCookies().isEmpty()) {
			headers = new Header[] { new BasicHeader("Cookie", "JSESSIONID=" + sessionKey) };
		}
		HttpUtils.getClient().get(context, HttpUtils.getAbsoluteUrl(url), headers, null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] data) {
						successListener.onSuccess(data, SdCardHelper.saveBinaryFile(dirName, name, data));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
						if (failureListener != null) {
							failureListener.onFailure(statusCode, headers, data, error);
						}
					}

					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						if (progressListener != null) {
							progressListener.onProgress((int) bytesWritten, (int) totalSize);
						}
					}
				});
	}

	/**
	 * Sends the file at path to the server with its size in bytes and, for a voice clip, its
	 * length in seconds (-1 for other files); isShared marks a file others may see (photos). The
	 * server keeps size and length with the file and answers its url. Progress is reported as
	 * bytes sent of the total; a failure or an error answer goes to failureListener (may be
	 * null, as may progressListener).
	 */
	public static void upload(Context context, final String path,
			final TransferSuccessListener successListener,
			final DownloadFailureListener failureListener,
			final DownloadProgressListener progressListener, boolean isShared, int fileSize,
			int voiceDuration) {
		RequestParams params = new RequestParams();
		try {
			params.put("file", new File(path));
		} catch (FileNotFoundException e) {
			if (failureListener != null) {
				failureListener.onFailure(0, null, null, e);
			}
			return;
		}
		params.put("fileSize", fileSize);
		params.put("voiceDuration", voiceDuration);
		params.put("isShared", String.valueOf(isShared));
		HttpUtils.getClient().post(context, HttpUtils.getAbsoluteUrl(UPLOAD_PATH), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] data) {
						String json = data == null ? "" : new String(data, StandardCharsets.UTF_8);
						String url = JsonUtil.getValue(json, "fileUrl");
						if (JsonUtil.hasError(json) || url == null) {
							onFailure(statusCode, headers, data,
									new IllegalStateException("upload refused: " + json));
							return;
						}
						successListener.onSuccess(path, url);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
						if (failureListener != null) {
							failureListener.onFailure(statusCode, headers, data, error);
						}
					}

					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						if (progressListener != null && totalSize > 0) {
							progressListener.onProgress((int) bytesWritten, (int) totalSize);
						}
					}
				});
	}
}
