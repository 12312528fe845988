/*
 * Shows an account's attachments, taking each row's name, uploader, date and size from parallel
 * lists at the same index. The row count comes from names, so the creators, sizes and urls lists
 * must be at least that long or binding throws. Sizes are formatted into a readable unit by the
 * platform Formatter. Tapping a row opens the download screen with that row's file address and
 * file name.
 */
package com.velnorel.tubaobao.adapter.crm.account;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.common.FileFragmentDownloadActivity;

import java.util.ArrayList;

/**
 * 客户附件列表：每行为文件名、上传人、上传日期（MM-dd）和文件大小，各列由调用方以平行列表传入。
 * 点一行打开下载页，下载该附件（文件地址）并保存为文件名。
 * 调用方只在createdOn不为空时才加日期，日期列表可能比文件名短，缺的日期留空。
 */
public class AccountHomePageActivityFileListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> names;
	private ArrayList<String> urls;
	private ArrayList<String> creators;
	private ArrayList<String> dates;
	private ArrayList<Integer> sizes;

	/**
	 * ids、types、objectIds 与行一一对应，列表中不显示。
	 */
	public AccountHomePageActivityFileListAdapter(Context context, ArrayList<String> names,
			ArrayList<String> urls, ArrayList<String> ids, ArrayList<String> creators,
			ArrayList<String> dates, ArrayList<Integer> sizes, ArrayList<String> types,
			ArrayList<String> objectIds) {
		this.context = context;
		this.names = names;
		this.urls = urls;
		this.creators = creators;
		this.dates = dates;
		this.sizes = sizes;
	}

	@Override
	public int getCount() {
		// Only names decides the row count. The other lists are indexed by the same position
		// without their own length check, except dates.
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.account_home_page_activity_file_listview_item_layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.account_home_page_file_item_name))
				.setText(names.get(position));
		((TextView) convertView.findViewById(R.id.account_home_page_file_item_creator))
				.setText(creators.get(position));
		((TextView) convertView.findViewById(R.id.account_home_page_file_item_date))
				.setText(position < dates.size() ? dates.get(position) : "");
		((TextView) convertView.findViewById(R.id.account_home_page_file_item_size))
				.setText(Formatter.formatFileSize(context, sizes.get(position)));
		// A new listener is set on every bind and captures the final position. A recycled view
		// therefore always opens the file of the row it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FileFragmentDownloadActivity.class);
				// These extra keys carry the address to fetch and the name to save under. They are
				// read by FileFragmentDownloadActivity.
				intent.putExtra("downloadFileUrl", urls.get(position));
				intent.putExtra("downloadFileName", names.get(position));
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
