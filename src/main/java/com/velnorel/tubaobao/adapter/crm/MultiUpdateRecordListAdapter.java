/*
 * Shows rows of label/value pairs, each with a radio button, and keeps at most one row selected.
 * The title map drives every row: each key is looked up in the row map, and the title map's value
 * for that key becomes the label. The selected index lives in checkedPosition, which is set from
 * outside and read back through getCheckedData.
 */
package com.velnorel.tubaobao.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiUpdateRecordListAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<HashMap<String, String>> mDataList;
	private Map<String,String> mTitleMap;
	/**
	 * -1 means nothing is selected; any other value is an index into mDataList.
	 */
	private int checkedPosition = -1;
	
	public MultiUpdateRecordListAdapter(Context mContext,
			List<HashMap<String, String>> mDataList,
			Map<String, String> mTitleMap) {
		super();
		this.mContext = mContext;
		this.mDataList = mDataList;
		this.mTitleMap = mTitleMap;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mDataList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	
	/**
	 * Does not redraw. The radio buttons show the new index only after the list is rebound, for
	 * example through notifyDataSetChanged.
	 */
	public void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}

	public HashMap<String,String> getCheckedData(){
		
		HashMap<String,String> map = new HashMap<String, String>();
		
		// Returns a new empty map when nothing is selected; otherwise it returns the row map from
		// the list itself, so edits to it change the adapter's data.
		if(checkedPosition==-1)
			return map;
		else
			return mDataList.get(checkedPosition);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MultiUpdateRecordViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.multi_update_record_list_item_checkbox, parent, false);
			holder = new MultiUpdateRecordViewHolder();
			
			// 初始化主容器
			holder.contentLayout = (LinearLayout) convertView.
					findViewById(R.id.dmulti_update_record_list_item_checkbox_list_layout);
			
			holder.checkRadio = (RadioButton) convertView
					.findViewById(R.id.dmulti_update_record_list_item_checkbox_check_radio_btn);
			
			// 设置Tag
			convertView.setTag(holder);
		} else {
			holder = (MultiUpdateRecordViewHolder) convertView.getTag();
		}
		
		HashMap<String,String> rowMap = mDataList.get(position);
		
		// Pairs are rebuilt on each bind, since a recycled view still holds the previous row's
		// pairs.
		holder.contentLayout.removeAllViews();
		
		for(String title :mTitleMap.keySet()){
			String value=rowMap.get(title);
			initFilterTextView(mTitleMap.get(title),value,holder.contentLayout);
		}
		
		// Set on every bind so a recycled button never keeps another row's checked state.
		holder.checkRadio.setChecked(checkedPosition==position);
		
		return convertView;
	}
	
	/**
	 * 动态添加Textview
	 * @param wfEntityContacttv
	 * @param wfEntityContactn 
	 */
	private void initFilterTextView(String wfEntityContacttv,String wfEntityContactn,LinearLayout dynamicLayout) {
		
		// Inflates one label/value pair per title on each bind and appends it to the row's
		// container.
		View  filterTextTxtView = LayoutInflater.from(mContext).inflate(
				R.layout.multi_update_record_list_item_checkbox_text_build_layout, null);
		
    	TextView tvType = (TextView) filterTextTxtView.findViewById(R.id.multi_update_record_list_item_checkbox_text_label_tv);
    	TextView tvName = (TextView) filterTextTxtView.findViewById(R.id.multi_update_record_list_item_checkbox_text_value_tv);
		
    	tvType.setText(wfEntityContacttv);
    	tvName.setText(wfEntityContactn);

    	dynamicLayout.addView(filterTextTxtView);
	}

	private class MultiUpdateRecordViewHolder {
		LinearLayout contentLayout;
		RadioButton checkRadio;
	}

}
