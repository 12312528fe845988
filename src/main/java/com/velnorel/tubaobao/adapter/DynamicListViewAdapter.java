/*
 * Binds list query rows to views chosen by resource name rather than a fixed view holder. getView
 * inflates a fresh row each time and writes each field into its matching TextView. When sortField
 * is set, it shows or hides the group header, with SortLetterDrawer computing the group label and
 * SortLetterDisplayer deciding visibility. It then wires the row and per-control click listeners
 * and lets ItemViewBinder finish the row. findView caches resource-name lookups in viewIds, which
 * is shared across all rows.
 */
package com.velnorel.tubaobao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.tubaobao.model.DynamicListViewJsonEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表查询结果（queryListView）的适配器。每行由layoutId建出，行中按名字找控件：字段 fieldName 的值
 * 写到 id 为 idPrefix + "tv" + 首字母大写的fieldName 的TextView上（如 "ContactDLV$" 与 contactName
 * 对应 ContactDLV$tvContactName）。sortField 不为空时，行数据按该字段分组（SortLetterDrawer），
 * 名为 sortLetterViewName 的控件只在每组的第一行显示，写上组名。之后回调 ItemViewBinder。
 * 点击行回调 ItemClickListener；点击行内名为 map 键的控件回调其 ItemClickListener，两者都传入该行视图。
 */
public class DynamicListViewAdapter extends BaseAdapter {

	/**
	 * 某行是否显示分组标题。
	 */
	public interface SortLetterDisplayer {
		/**
		 * Both the drawer and the displayer can be replaced; getView asks this once per row.
		 */
		boolean isSortLetterVisible(int position);
	}

	/**
	 * 组的第一行（与上一行组名不同）显示分组标题。
	 */
	public class DefaultSortLetterDisplayer implements SortLetterDisplayer {
		@Override
		public boolean isSortLetterVisible(int position) {
			// Checking position == 0 first avoids reading row -1. For example, group labels A, A,
			// B make rows 0 and 2 show headers.
			return position == 0 || !getSortLetter(position).equals(getSortLetter(position - 1));
		}
	}

	private final Context context;
	private List<Map<String, String>> data;
	private final String idPrefix;
	private final int layoutId;
	private final String sortField;
	private final String sortLetterViewName;
	private ItemViewBinder viewBinder;
	private ItemClickListener itemClickListener;
	private Map<String, ItemClickListener> controlClickListeners;
	/**
	 * Defaults used until setSortLetterDrawer or setSortLetterDisplayer replace them.
	 */
	private SortLetterDrawer sortLetterDrawer = new SortLetterDrawer();
	private SortLetterDisplayer sortLetterDisplayer = new DefaultSortLetterDisplayer();
	/**
	 * Maps id names to resource ids, including 0 for names that do not exist, so each name is
	 * looked up through Resources only once.
	 */
	private final Map<String, Integer> viewIds = new HashMap<String, Integer>();

	public DynamicListViewAdapter(Context context, DynamicListViewJsonEntity entity, String idPrefix,
			int layoutId, String sortField, String sortLetterViewName) {
		this.context = context;
		// A null result becomes an empty list, so getCount returns 0 instead of throwing.
		this.data = entity.getData() != null ? entity.getData() : new ArrayList<Map<String, String>>();
		this.idPrefix = idPrefix;
		this.layoutId = layoutId;
		this.sortField = sortField;
		this.sortLetterViewName = sortLetterViewName;
	}

	public DynamicListViewAdapter(Context context, DynamicListViewJsonEntity entity, String idPrefix,
			int layoutId, String sortField, String sortLetterViewName, ItemViewBinder viewBinder) {
		this(context, entity, idPrefix, layoutId, sortField, sortLetterViewName);
		this.viewBinder = viewBinder;
	}

	public void setOnGetViewListener(ItemViewBinder viewBinder) {
		this.viewBinder = viewBinder;
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * 键为行内控件的 id 名。
	 */
	public void setOnItemControlClickListenerMap(Map<String, ItemClickListener> listeners) {
		this.controlClickListeners = listeners;
	}

	public void setSortLetterDrawer(SortLetterDrawer drawer) {
		this.sortLetterDrawer = drawer;
	}

	public void setSortLetterDisplayer(SortLetterDisplayer displayer) {
		this.sortLetterDisplayer = displayer;
	}

	public void setNewData(List<Map<String, String>> newData) {
		this.data = newData;
		notifyDataSetChanged();
	}

	/**
	 * 第一个组名以 section 开头的行，没有时为 -1。
	 */
	public int getPositionForSection(char section) {
		// The match ignores case, so 'b' finds the first group starting with "B". Date groups
		// start with a digit, so only a digit section can find them.
		char wanted = Character.toUpperCase(section);
		for (int i = 0; i < data.size(); i++) {
			String letter = getSortLetter(i);
			if (letter.length() > 0 && Character.toUpperCase(letter.charAt(0)) == wanted) {
				return i;
			}
		}
		return -1;
	}

	private String getSortLetter(int position) {
		// Without a sortField the value is null, which the default drawer puts in "#", so every
		// row falls into one group.
		String value = sortField == null || sortField.length() == 0 ? null : data.get(position).get(sortField);
		return sortLetterDrawer.getSortLetter(value);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每行新建视图：绑定方只把空字段的控件隐藏，不会再恢复显示
		final View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		final Map<String, String> item = data.get(position);
		for (Map.Entry<String, String> field : item.entrySet()) {
			String key = field.getKey();
			if (key.length() == 0) {
				continue;
			}
			// For example, idPrefix "ContactDLV$" and key contactName look up
			// ContactDLV$tvContactName. Fields with no such TextView are skipped.
			View fieldView = findView(view, idPrefix + "tv" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
			if (fieldView instanceof TextView) {
				((TextView) fieldView).setText(field.getValue());
			}
		}
		// Group headers are handled only when both a sort field and the header view's name are
		// given. A header view missing from the layout is also skipped.
		if (sortField != null && sortField.length() > 0 && sortLetterViewName != null) {
			View letterView = findView(view, sortLetterViewName);
			if (letterView != null) {
				if (sortLetterDisplayer.isSortLetterVisible(position)) {
					sortLetterDrawer.draw(letterView, getSortLetter(position));
					letterView.setVisibility(View.VISIBLE);
				} else {
					letterView.setVisibility(View.GONE);
				}
			}
		}
		// The listeners capture this row's final view and data map, so each row reports its own
		// item.
		if (itemClickListener != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onClick(view, item);
				}
			});
		}
		if (controlClickListeners != null) {
			// Each map key is an id name looked up in the row. Keys with no matching view get no
			// listener.
			for (Map.Entry<String, ItemClickListener> control : controlClickListeners.entrySet()) {
				View controlView = findView(view, control.getKey());
				if (controlView != null) {
					final ItemClickListener listener = control.getValue();
					controlView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onClick(view, item);
						}
					});
				}
			}
		}
		// The binder runs last, so it can overwrite text, visibility or listeners set above.
		if (viewBinder != null) {
			viewBinder.bindView(position, view, parent, item);
		}
		return view;
	}

	private View findView(View row, String idName) {
		Integer id = viewIds.get(idName);
		if (id == null) {
			// getIdentifier returns 0 when the name does not exist, and 0 is then treated as "no
			// view".
			id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
			viewIds.put(idName, id);
		}
		return id == 0 ? null : row.findViewById(id);
	}
}
