/*
 * Wraps a PopupWindow around a ListView of strings that drops down beneath an anchor view. The
 * constructor inflates the layout, binds the inner adapter over the caller's list and sizes the
 * window to the widest row. show then places the window at the stored offsets. A row click goes to
 * the optional listener from setOnItemClickListener and then closes the window.
 */
package com.velnorel.tubaobao.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnorel.tubaobao.R;

import java.util.List;

public class PopMenu implements OnItemClickListener {
    /**定义popupwindow*/
    private PopupWindow popupWindow;
    /**定义popupwindow的ListView视图组件*/
    private ListView listView;
    /**ListView的适配器*/
    private PopMenuAdapter adapter;
    /**定义一个列表用于存放动态传递进来的参数*/
    private List<String> items;
    /**定义一个listview中的条目点击的接口*/
    private OnItemClickListener itemClickListener;

    /**
     * Offsets passed to showAsDropDown, relative to the anchor's bottom-left corner.
     */
    private int offsetX;
    private int offsetY;
    private Context context;

    private LayoutInflater inflater;

    /**
     * 初始化弹窗，auth不为-1时设置弹窗背景
     **/
    public PopMenu(Context context, List<String> items,int auth, int offsetX, int offsetY) {
        this.context = context;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.items = items;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popmenu_view, null);
        // Any auth other than -1 applies the shaped background; -1 keeps the layout's own
        // background.
        if(auth != -1){
            contentView.setBackgroundResource(R.drawable.popup_menu_bg_shape);
        }
        listView = (ListView) contentView.findViewById(R.id.pupmenu_view_listView);
        adapter = new PopMenuAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Width is measured only here, after the adapter is attached, so items added to the list
        // later do not widen the window.
        popupWindow = new PopupWindow(contentView, measureContentWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background lets the window react to outside touches on older platform
        // versions; transparent keeps the content's own look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//注意点击效果

    }

    /**根据内容计算宽度*/
    public int measureContentWidth() {
        int width = 0;
        // Each row is inflated fresh and measured with unspecified specs to get its natural width;
        // the widest wins and 30 px is added. Example: rows of 90 and 120 give 150; an empty list
        // gives 30.
        for(int i=0;i<adapter.getCount();i++){
            View view = adapter.getView(i, null,null);
            view.measure(0, 0);
            if(view.getMeasuredWidth() > width)
                width = view.getMeasuredWidth();
        }
        return width+30;
    }

    /**内部类自定义个Adapter*/
    private final class PopMenuAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            // Holder pattern: new rows cache their TextView in the tag so recycled rows skip
            // findViewById.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.popmenu_item_view, null);
                holder = new ItemHolder();
                convertView.setTag(holder);
                holder.textView = (TextView) convertView.findViewById(R.id.popmenu_item_view_popmenuitem_tv);
            }else{
                holder = (ItemHolder) convertView.getTag();
            }
            holder.textView.setText(items.get(position));
            return convertView;
        }

        private final class ItemHolder{
            TextView textView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)//当ListView的条目被点击的时候，关闭弹窗
    {
        // The external listener runs first; the window closes even when no listener is set.
        if(itemClickListener != null)
            itemClickListener.onItemClick(parent, view, position, id);//这个方法调用之前的接口
        dismiss();
    }

    /**
     * 设置列表条目点击监听
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    /**
     * 在view下方显示popupWindow
     */
    public void show(View view)
    {

        popupWindow.showAsDropDown(view, offsetX, offsetY);//显示的时候是隔着parentView，位置基于parentView以及x偏移和y偏移
        // These flags are set after showing, so update is needed to apply them to the window
        // already on screen.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    public void dismiss(){

        popupWindow.dismiss();
    }

}
