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
		String path = url.replace('\\', '/');
		nameText.setText(path.substring(path.lastIndexOf('/') + 1));
	}

	// 字节数，显示为 B / KB / MB
	public void setFileSize(int size) {
		if (size < 1024) {
			sizeText.setText(size + "B");
		} else if (size < 1024 * 1024) {
			sizeText.setText(String.format("%.1fKB", size / 1024f));
		} else {
			sizeText.setText(String.format("%.1fMB", size / (1024f * 1024f)));
		}
	}

	public void setDeleteOnClickListener(OnClickListener listener) {
		deleteButton.setOnClickListener(listener);
	}
}
