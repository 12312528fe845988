/*
 * Builds platform AlertDialogs whose content is either a ListView of labels or a column of icon
 * rows. Each one dismisses itself before handing the clicked entry to the caller's listener. The
 * sort, record and create menus first flatten their models into a list of labels and then go
 * through show or showWithSelection. The record and create menus also set the clicked label as the
 * clicked view's tag before forwarding the click.
 */
package com.velnorel.tubaobao.widget.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.popup.menu.listener.OperCancelClickListener;
import com.popup.menu.listener.OperItemClickListener;
import com.velnorel.tubaobao.model.CreateEventItemInfo;
import com.velnorel.tubaobao.model.RecordMenu;
import com.velnorel.tubaobao.widget.GoogleIconTextView;
import com.velnorel.tubaobao.widget.morewindow.MoreWindowItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项菜单：在锚点所在的窗口上弹出一列文字选项（可带标题），点一项即关闭并回调其位置
 */
public class PopupMenuHelper {

	public static void show(Context context, View anchor, ArrayList<String> items, String title,
			OperItemClickListener listener) {
		// A null selection picks the plain one-line item layout and leaves the list without a
		// choice mode.
		showWithSelection(context, anchor, items, title, null, listener);
	}

	/**
	 * 同show，文字等于selected的选项显示为已选中（selected为null时不带选中标记）
	 */
	public static void showWithSelection(Context context, View anchor, ArrayList<String> items, String title,
			String selected, final OperItemClickListener listener) {
		ListView listView = new ListView(context);
		// With a selection, the single-choice item layout gives each row a check mark that
		// setItemChecked can turn on.
		listView.setAdapter(new ArrayAdapter<String>(context, selected == null ? android.R.layout.simple_list_item_1
				: android.R.layout.simple_list_item_single_choice, items));
		if (selected != null) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// indexOf matches by equals, so the text must match exactly. With duplicate labels the
			// first one is checked, and with no match nothing is checked.
			int index = items.indexOf(selected);
			if (index >= 0) {
				listView.setItemChecked(index, true);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(listView);
		if (title != null) {
			builder.setTitle(title);
		}
		// The dialog is created before the item listener is set so that the final local can be
		// captured and dismissed from inside the listener.
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissing before the callback means the menu is already closed if the listener
				// opens another dialog or throws.
				dialog.dismiss();
				if (listener != null) {
					listener.onOperItemClick(parent, view, position, id);
				}
			}
		});
		dialog.show();
	}

	/**
	 * 同show，另有"取消"按钮（点后关闭并回调cancelListener）；返回已显示的对话框，调用方可再设置
	 * 返回键取消时的处理
	 */
	public static Dialog showOperMenu(Context context, View anchor, ArrayList<String> items, String title,
			final OperItemClickListener listener, final OperCancelClickListener cancelListener) {
		ListView listView = new ListView(context);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(listView);
		if (title != null) {
			builder.setTitle(title);
		}
		// AlertDialog closes itself when a button is pressed, so this handler only forwards the
		// cancel. The view argument passed on is null.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (cancelListener != null) {
					cancelListener.OnOperCancelClick(null);
				}
			}
		});
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (listener != null) {
					listener.onOperItemClick(parent, view, position, id);
				}
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * 带图标的新建菜单：每项一行（图标+文字），点一项即关闭，并以标签为该项tag的视图回调listener
	 */
	public static void show(Context context, View anchor, ArrayList<MoreWindowItem> items,
			final View.OnClickListener listener) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
		// Converts 12 dp to pixels. At density 2.0 this is 24 px, used on every side of each row
		// and between the icon and its label.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		for (MoreWindowItem item : items) {
			LinearLayout row = new LinearLayout(context);
			row.setPadding(padding, padding, padding, padding);
			// The row itself is what the click handler passes to the listener, so the listener
			// reads this tag through v.getTag().
			row.setTag(item.getTag());
			// Mirrors the item's checked flag into the row's selected state.
			row.setSelected(item.isChecked());
			GoogleIconTextView icon = new GoogleIconTextView(context);
			icon.setIconValue(item.getIcon());
			icon.setPadding(0, 0, padding, 0);
			TextView label = new TextView(context);
			label.setText(item.getLabel());
			row.addView(icon);
			row.addView(label);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
			layout.addView(row);
		}
		dialog.show();
	}

	/**
	 * 排序菜单：列出各排序项的文字（a），等于selected的一项显示为已选中
	 */
	public static void showSortMenu(Context context, View anchor, String title, String selected,
			ArrayList<com.b.b.a.a_2> sortItems, OperItemClickListener listener) {
		ArrayList<String> labels = new ArrayList<String>();
		for (com.b.b.a.a_2 item : sortItems) {
			// Labels keep the order of sortItems, so the callback position also indexes sortItems.
			labels.add(item.a);
		}
		showWithSelection(context, anchor, labels, title, selected, listener);
	}

	/**
	 * 记录的"新建"菜单：列出非分组标题的菜单项，点一项时以带该项文字为tag的视图回调listener
	 */
	public static void showRecordMenu(Context context, View anchor, List<RecordMenu> menus,
			final View.OnClickListener listener) {
		final ArrayList<String> labels = new ArrayList<String>();
		for (RecordMenu menu : menus) {
			// Parent entries are skipped, so the callback position indexes labels and not menus.
			// For example, with menus [parent, A, B], clicking row 1 gives "B".
			if (!menu.isParent()) {
				labels.add(menu.getMenuLabel());
			}
		}
		show(context, anchor, labels, null, new OperItemClickListener() {
			@Override
			public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is set on the list row view that was clicked, so the listener gets the
				// label from it and not from a model object.
				view.setTag(labels.get(position));
				listener.onClick(view);
			}
		});
	}

	/**
	 * 新建事件菜单：列出各项的文字，点一项时以带该项文字为tag的视图回调listener
	 */
	public static void showCreateMenu(Context context, View anchor, List<CreateEventItemInfo> items,
			final View.OnClickListener listener) {
		final ArrayList<String> labels = new ArrayList<String>();
		for (CreateEventItemInfo item : items) {
			// Every item is listed, so the position lines up with both labels and items.
			labels.add(item.getMenuLabel());
		}
		show(context, anchor, labels, null, new OperItemClickListener() {
			@Override
			public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setTag(labels.get(position));
				listener.onClick(view);
			}
		});
	}
}
