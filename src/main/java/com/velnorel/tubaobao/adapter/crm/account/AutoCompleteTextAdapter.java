/*
 * Supplies an auto-complete box with account suggestions fetched from the server's lookup search,
 * not filtered locally. performFiltering posts a search to the main thread and returns whatever
 * records are held at that moment. A keystroke therefore first shows the previous reply's
 * suggestions, until the new reply replaces records and calls notifyDataSetChanged. A reply is
 * dropped if its text is no longer the latest search. Choosing a suggestion writes the account
 * name into the box.
 */
package com.velnorel.tubaobao.adapter.crm.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.model.ResultFieldBean;
import com.velnorel.tubaobao.model.ResultRecordBean;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItem;
import com.velnorel.tubaobao.model.crm.lookup.LookupListItemField;
import com.velnorel.tubaobao.utils.HttpUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人所属客户名称的自动完成：按输入的文字向服务器查找客户（联系人的accountId引用），
 * 应答到达后刷新候选。每行显示客户名称，隐藏的第二个文本为该客户全部字段的 ResultRecordBean JSON
 * （主键字段记为accountId），供选中后回填表单
 */
public class AutoCompleteTextAdapter extends BaseAdapter implements Filterable {

	/**
	 * Sent as maxResults with firstResult 0, so each search asks for only the first page of ten.
	 */
	private static final int MAX_RESULTS = 10;

	private Context context;
	/**
	 * Read on the filter thread and replaced, never changed in place, when a reply arrives. Any
	 * reader therefore sees one whole list.
	 */
	private volatile List<ResultRecordBean> records = new ArrayList<ResultRecordBean>();
	/**
	 * Bound to the main looper so that searches started from the filter's worker thread are sent
	 * from the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/** 最近一次查找的文字，较早查找的应答到达时丢弃 */
	private String lastSearchText;

	public AutoCompleteTextAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.auto_complete_textview_item, parent, false);
		}
		ResultRecordBean record = records.get(position);
		((TextView) convertView.findViewById(R.id.auto_complete_textview_label)).setText(getAccountName(record));
		((TextView) convertView.findViewById(R.id.auto_complete_textview_all_fields_data))
				.setText(JsonUtil.toJson(record));
		return convertView;
	}

	/**
	 * Returns the value of the first field named accountName, cast to String, or an empty string
	 * when there is none.
	 */
	private static String getAccountName(ResultRecordBean record) {
		for (ResultFieldBean field : record.getFields()) {
			if ("accountName".equals(field.getFieldName())) {
				return (String) field.getValue();
			}
		}
		return "";
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {
				// 在过滤线程上调用：请求放到主线程发出，候选在应答到达后刷新
				if (constraint != null) {
					final String searchText = constraint.toString();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							search(searchText);
						}
					});
				}
				FilterResults results = new FilterResults();
				// Read once into a local, so count and values come from the same list even if a
				// reply swaps records meanwhile.
				List<ResultRecordBean> current = records;
				results.values = current;
				results.count = current.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only redraws; the rows come from records, not from the results object.
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// Converts the chosen record to its account name, which is the text put into the
				// box.
				return getAccountName((ResultRecordBean) resultValue);
			}
		};
	}

	private void search(final String searchText) {
		// Set before sending so an older reply arriving late fails the check in onSuccess.
		// Example: "ab" is sent, then "abc"; the reply for "ab" now compares unequal and is
		// ignored.
		lastSearchText = searchText;
		RequestParams params = new RequestParams();
		params.put("entityName", "Contact");
		params.put("fieldName", "accountId");
		params.put("lookupEntity", "Account");
		params.put("lookupShowFields", "accountName");
		params.put("firstResult", "0");
		params.put("maxResults", String.valueOf(MAX_RESULTS));
		params.put("searchText", searchText);
		HttpUtils.post("mobileApp/lookupShowListSearch", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Invalid JSON or an error payload returns early and leaves the previous
				// suggestions as they were.
				if (!searchText.equals(lastSearchText) || !JsonUtil.isValidJson(response)
						|| JsonUtil.hasError(response)) {
					return;
				}
				List<LookupListItem> items = JsonUtil.fromJson(response, new TypeToken<List<LookupListItem>>() {
				});
				List<ResultRecordBean> newRecords = new ArrayList<ResultRecordBean>();
				// A null parse result gives an empty list, which clears the suggestions.
				if (items != null) {
					for (LookupListItem item : items) {
						newRecords.add(toRecord(item));
					}
				}
				records = newRecords;
				notifyDataSetChanged();
			}
		});
	}

	private static ResultRecordBean toRecord(LookupListItem item) {
		ResultRecordBean record = new ResultRecordBean();
		if (item.getFields() != null) {
			for (LookupListItemField field : item.getFields()) {
				// The primary-key field is renamed accountId so the form can read the chosen
				// account's id under that name. All other fields keep their own names.
				String name = field.getIsEntityPrimaryKey() ? "accountId" : field.getFieldName();
				record.getFields().add(new ResultFieldBean(name, field.getFieldValue()));
			}
		}
		return record;
	}
}
