/*
 * Reads at most one row through the content resolver; the cursor is closed in finally on every
 * exit after the query.
 */
package com.velnorel.tubaobao.utils.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 由 Uri 得到本地文件路径：file:// 取其路径，content:// 查媒体库的文件路径列；得不到时返回 null
 */
public class FilePathResolver {

	public static String resolve(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equals(uri.getScheme())) {
			return null;
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		// A null cursor means the provider returned nothing to read.
		if (cursor == null) {
			return null;
		}
		try {
			int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			// Null when the cursor has no rows or lacks the DATA column (index -1).
			return cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : null;
		} finally {
			cursor.close();
		}
	}
}
