/*
 * Backs a ListView with a list of string maps, one row per map, showing each map's "name", "type"
 * and "time" values in an inflated row layout. Row views are recycled through a ViewHolder stored
 * as the view's tag, and setData swaps the whole list and refreshes the list view.
 */
package com.velnorel.tubaobao.activity.customizable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import java.util.ArrayList;
import java.util.Map;

class ShippingInfoAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater inflater;
    /**
     * Held by reference, not copied. getCount reads its size directly, so it must not be null.
     */
    private ArrayList<Map<String, String>> data;

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public ShippingInfoAdapter(Context context, ArrayList<Map<String, String>> data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.data.size();
    }

    /**
     * getItem returns this entry; a position out of range throws from ArrayList.get.
     */
    public Map<String, String> getEntry(int position) {
        return this.data.get(position);
    }

    /**
     * Ids are the row positions, so an id names whatever row sits at that index after setData.
     */
    public long getItemId(int position) {
        return position;
    }

    public void setData(ArrayList<Map<String, String>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // A new row view gets its six TextViews looked up once and cached in a holder set as
            // the tag; a recycled view reuses that holder via getTag.
            convertView = inflater.inflate(R.layout.add_wu_liu_dan_item_info_layout, null);
            holder = new ViewHolder();
            holder.numberLabel = (TextView) convertView
                    .findViewById(R.id.add_wu_liu_dan_item_info_number_label_tv);
            holder.numberValue = (TextView) convertView
                    .findViewById(R.id.add_wu_liu_dan_item_info_number_value_tv);
            holder.typeLabel = (TextView) convertView
                    .findViewById(R.id.add_wu_liu_dan_item_info_type_label_tv);
            holder.typeValue = (TextView) convertView
                    .findViewById(R.id.add_wu_liu_dan_item_info_type_value_tv);
            holder.timeLabel = (TextView) convertView
                    .findViewById(R.id.add_wu_liu_dan_item_info_fahuo_time_label_tv);
            holder.timeValue = (TextView) convertView
                    .findViewById(R.id.add_wu_liu_dan_item_info_fahuo_time_value_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null or empty map clears the three value fields so a recycled view does not show the
        // previous row's text. Any exception is printed, and the row is returned as far as it was
        // bound.
        try {
            Map<String, String> map = this.data.get(position);
            if (map != null && map.size() > 0) {
                holder.numberValue.setText(map.get("name"));
                holder.typeValue.setText(map.get("type"));
                holder.timeValue.setText(map.get("time"));
            } else {
                holder.numberValue.setText("");
                holder.typeValue.setText("");
                holder.timeValue.setText("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    /**
     * Only the value fields are written in getView; the label views are cached but keep the text
     * from the layout.
     */
    static class ViewHolder {
        TextView numberLabel;
        TextView numberValue;
        TextView typeLabel;
        TextView typeValue;
        TextView timeLabel;
        TextView timeValue;
    }
}
