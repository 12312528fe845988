/*
 * Gets the bytes transferred so far and the total, both as int.
 */
package com.velnorel.tubaobao.utils.loader;

public interface DownloadProgressListener {
	void onProgress(int bytesRead, int totalBytes);
}
