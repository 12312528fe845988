/*
 * Lists business cards page by page in a list it owns. The constructor copies the first page, load
 * appends a page and refresh replaces the content. Each row loads the card image through
 * ImageLoader and shows name, job title, account and mobile from the row map. A tap passes that
 * row's map to the item-click listener if one is set.
 */
package com.velnorel.tubaobao.adapter.crm.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.adapter.ItemClickListener;
import com.velnorel.tubaobao.utils.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 名片夹列表：每行为名片图片、联系人姓名、职务、所属客户（accountId为显示名）和手机，点一行回调该行数据
 */
public class CardCaseAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The adapter's own list, so later changes to a caller's page list do not change what is
	 * shown.
	 */
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private ItemClickListener itemClickListener;

	public CardCaseAdapter(Context context, List<Map<String, String>> rows) {
		this.context = context;
		// A null first page leaves the list empty instead of throwing.
		if (rows != null) {
			this.rows.addAll(rows);
		}
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * 追加一页
	 */
	public void load(List<Map<String, String>> page) {
		// The page must not be null, because addAll would throw.
		rows.addAll(page);
		notifyDataSetChanged();
	}

	/**
	 * 换成第一页
	 */
	public void refresh(List<Map<String, String>> page) {
		// Guards the case where the page is this same list: clearing it first would empty it
		// before addAll could copy it.
		if (page != rows) {
			rows.clear();
			rows.addAll(page);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.casecard_list_item, parent, false);
		}
		final Map<String, String> row = rows.get(position);
		ImageView cardImage = (ImageView) convertView.findViewById(R.id.casecard_list_item_card_img);
		// The same transparent drawable is passed for both image fallbacks.
		ImageLoader.loadImage(context, cardImage, row.get("businessCard"), R.drawable.transparent_bg_50,
				R.drawable.transparent_bg_50);
		((TextView) convertView.findViewById(R.id.casecard_list_item_name_tv)).setText(row.get("contactName"));
		((TextView) convertView.findViewById(R.id.casecard_list_item_job_tv)).setText(row.get("jobTitle"));
		((TextView) convertView.findViewById(R.id.casecard_list_item_account_tv)).setText(row.get("accountId"));
		((TextView) convertView.findViewById(R.id.casecard_list_item_phone_tv)).setText(row.get("mobilePhone"));
		// The listener captures this row's map and is set on every bind, so a recycled view
		// reports its current row. itemClickListener is read at click time, so a listener set
		// after binding still works.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onClick(v, row);
				}
			}
		});
		return convertView;
	}
}
