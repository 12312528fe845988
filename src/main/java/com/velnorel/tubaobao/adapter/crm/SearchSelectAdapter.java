/*
 * Adapts a list of strings to single-choice list cells, filling one text view per item. Cells are
 * reused through a holder kept in each view's tag.
 */
package com.velnorel.tubaobao.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import java.util.List;

/**
 * 类 名  : SearchSelectAdapter.java
 * 功 能  : 单选数据
 */
public class SearchSelectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Held by reference, and getCount and getView read it directly, so changes to the caller's
     * list appear once the list is redrawn.
     */
    private List<String> Datas;
    private Context context;

    public SearchSelectAdapter(Context context, List<String> list) {
        this.context = context;
        Datas = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return Datas.size();
    }

    @Override
    public String getItem(int position) {
        return Datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchSelectViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_cell_select_single, null);
            holder = new SearchSelectViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SearchSelectViewHolder) convertView.getTag();
        }
        holder.infoText.setText(Datas.get(position));
        return convertView;
    }


    static class SearchSelectViewHolder {
        TextView infoText;

        /**
         * Looks up the text view once when the cell is inflated, so rebinding skips findViewById.
         */
        public SearchSelectViewHolder(View convertView) {
            this.infoText = (TextView) convertView.findViewById(R.id.tv_select_info);
        }
    }
}
