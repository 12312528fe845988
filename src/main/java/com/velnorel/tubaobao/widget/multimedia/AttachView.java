/*
 * Inflates a file row into itself and fills its name, size and type icon from values the caller
 * passes. It keeps the url it was given and exposes the delete button only through its visibility
 * and click listener.
 */
package com.velnorel.tubaobao.widget.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

/**
 * 附件中的一个文件：文件名、大小和删除按钮（删除按钮在本视图下两层）
 */
public class AttachView extends LinearLayout {

	private TextView nameText;
	private TextView sizeText;
	private ImageView deleteButton;
	private String attachUrl;

	public AttachView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.multimedia_attach_view, this, true);
		nameText = (TextView) findViewById(R.id.multimedia_attach_name);
		sizeText = (TextView) findViewById(R.id.multimedia_attach_size);
		deleteButton = (ImageView) findViewById(R.id.multimedia_attach_delete);
	}

	public void setDeleteVisible(boolean visible) {
		deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// 本地路径或服务器地址，显示其中的文件名
	public void setAttachUrl(String url) {
		attachUrl = url;
		// Backslashes become slashes so Windows-style paths split too; "C:\a\b.pdf" shows "b.pdf",
		// and a name with no slash is shown whole.
		String path = url.replace('\\', '/');
		nameText.setText(path.substring(path.lastIndexOf('/') + 1));
	}

	public String getAttachUrl() {
		return attachUrl;
	}

	// 字节数，显示为 B / KB / MB
	public void setFileSize(long size) {
		if (size < 1024) {
			sizeText.setText(size + "B");
		} else if (size < 1024 * 1024) {
			// One decimal place: 1536 bytes shows 1.5KB and 3145728 shows 3.0MB; format uses the
			// default locale, so the decimal separator may be a comma.
			sizeText.setText(String.format("%.1fKB", size / 1024f));
		} else {
			sizeText.setText(String.format("%.1fMB", size / (1024f * 1024f)));
		}
	}

	public void setFileName(String name) {
		nameText.setText(name);
	}

	// 大小未知时传""
	public void setFileSize(String size) {
		sizeText.setText(size);
	}

	// 文件名前的类型图标
	public void setFileIcon(int resId) {
		nameText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	// 按扩展名取类型图标：图片、音视频、其他文件
	public static int getIconForFileName(String fileName) {
		String name = fileName == null ? "" : fileName.toLowerCase();
		// Matched against the final extension of the lowercased name; null is treated as having no
		// extension and gets the generic icon.
		if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) {
			return android.R.drawable.ic_menu_gallery;
		} else if (name.matches(".*\\.(mp3|amr|wav|aac|mp4|3gp|avi|mov)$")) {
			return android.R.drawable.ic_media_play;
		}
		return android.R.drawable.ic_menu_agenda;
	}

	public void setDeleteOnClickListener(OnClickListener listener) {
		deleteButton.setOnClickListener(listener);
	}
}
