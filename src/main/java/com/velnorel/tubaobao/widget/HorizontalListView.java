/*
 * Wraps a single horizontal LinearLayout inside the scroll view and rebuilds all of its items from
 * the adapter whenever the adapter is set or reports a change or invalidation. Each item view is
 * created fresh, without reuse, and gets its own click handler that reports its position and item
 * id.
 */
package com.velnorel.tubaobao.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表：适配器的各项从左到右排成一行，点一项回调其位置（parent 为 null）
 */
public class HorizontalListView extends HorizontalScrollView {

	private LinearLayout itemsLayout;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener onItemClickListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(itemsLayout);
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregistering the old adapter first stops it from rebuilding this view after it has been
		// replaced.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillItems();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	private void fillItems() {
		itemsLayout.removeAllViews();
		if (adapter == null) {
			return;
		}
		// convertView is always null, so the adapter builds a new view for every item on every
		// rebuild.
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			final View item = adapter.getView(i, null, itemsLayout);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						// The AdapterView argument is null because no AdapterView exists here; the
						// listener field is read at click time, so a listener set later still
						// receives clicks.
						onItemClickListener.onItemClick(null, item, position, adapter.getItemId(position));
					}
				}
			});
			itemsLayout.addView(item);
		}
	}
}
