package com.velnorel.tubaobao.utils.file;

import android.net.Uri;

import java.io.File;

/**
 * 本地文件路径：普通路径（如 /sdcard/a.jpg）或 file:// 形式的地址
 */
public class FileUtils {

	public static final int PATH_PLAIN = 0;
	public static final int PATH_FILE_URI = 1;

	// 0 为普通路径，1 为 file:// 地址
	public static int getPathType(String path) {
		// The prefix match is case-sensitive.
		return path.startsWith("file://") ? PATH_FILE_URI : PATH_PLAIN;
	}

	public static File toFile(String path) {
		if (getPathType(path) == PATH_FILE_URI) {
			return new File(Uri.parse(path).getPath());
		}
		return new File(path);
	}
}
