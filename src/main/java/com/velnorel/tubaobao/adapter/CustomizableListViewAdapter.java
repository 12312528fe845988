/*
 * Builds every list row in code from one shared section layout (rows of one or two cells) and a
 * map of string values per item, then adds a selection check icon, a remover icon, an audit-flow
 * status block and, for one entity, an extra button, depending on flags. Selection is held in a
 * map from id to flag plus an ordered id list, and setIsSelected keeps both up to date; a click on
 * the check icon toggles the state and calls notifyDataSetChanged so every row is rebuilt. getView
 * ignores the recycled view, builds a fresh RelativeLayout on each call, and stacks rows
 * vertically with BELOW rules that point at ids taken from IdGenerator. Picture and attachment
 * cells open an image viewer or download and then open the file when tapped.
 */
package com.velnorel.tubaobao.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.activity.customizable.AddWuLiuDanActivity;
import com.velnorel.tubaobao.layout.components.customizable.Cell;
import com.velnorel.tubaobao.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.tubaobao.layout.components.customizable.Row;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.FileOpenUtils;
import com.velnorel.tubaobao.utils.NoScrollGridView;
import com.velnorel.tubaobao.utils.StringUtils;
import com.velnorel.tubaobao.utils.loader.DownloadFailureListener;
import com.velnorel.tubaobao.utils.loader.DownloadProgressListener;
import com.velnorel.tubaobao.utils.loader.DownloadSuccessListener;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.id.IdGenerator;
import com.velnorel.tubaobao.widget.multimedia.AttachView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Each item is one map from field name to string value in the entity's data list; getCount,
 * getItem and getView read that list from the entity on each call instead of keeping a copy, so
 * they follow whatever list setDataList last stored.
 */
public class CustomizableListViewAdapter extends BaseAdapter {
    /**
     * Set as the tag of the hidden TextView that holds the row's id, so code that has a row view
     * can find that TextView by tag and read the id without the adapter.
     */
    public static final String LISTVIEW_ID_FIELD_TAG = "listview_id_field_tag";

    /**
     * Used to create every view and to start the image, attachment and button activities.
     */
    private Context _context;
    private CustomizableListViewJsonEntity _clvjEntity;
    /**
     * Key in each item map that holds the row id; selection state, the hidden id text and the
     * button's intent extra all read this key.
     */
    private String _idFieldName;
    private String _entityName;
    private ItemClickListener _onItemClickListener;
    private ItemClickListener _onItemRemoveListener;
    private ItemViewBinder _onGetViewListener;
    /**
     * The Boolean flags are unboxed in getView and the attachment and picture builders, so a null
     * passed to a constructor throws NullPointerException once rows are built.
     */
    private Boolean _showItemRemoverFlag;
    private Boolean _showFieldLabelFlag;
    /**
     * Selection mode: when true, getView adds the check icon at the right edge of every row.
     */
    private Boolean _isOptional;
    /**
     * Drawing state per id; an id with no key here is treated as unselected because lookups go
     * through Boolean.TRUE.equals.
     */
    private Map<String, Boolean> _isSelected;
    /**
     * Selected ids in the order they were picked, read by getSelectedIdList and
     * getSelectedIdsListString.
     */
    private List<String> _selectedIdList;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm");

    /**
     * @param context
     * @param clvjEntity
     * @param onItemClickListener           列表中点击某项的回调接口(不要求实现，可取null)
     * @param onGetViewListener             获取子项View时的回调接口(不要求实现，可取null)
     * @param isOptional                    是否显示移除项的图标
     */
    public CustomizableListViewAdapter(Context context, CustomizableListViewJsonEntity clvjEntity, ItemClickListener onItemClickListener, ItemViewBinder onGetViewListener, Boolean isOptional, Boolean showFieldLabel) {
        this._context = context;
        this._clvjEntity = clvjEntity;
        this._idFieldName = clvjEntity.getIdFieldName();
        this._entityName = clvjEntity.getEntityName();
        this._onItemClickListener = onItemClickListener;
        this._onGetViewListener = onGetViewListener;
        this._showItemRemoverFlag = isOptional;
        this._showFieldLabelFlag = showFieldLabel;
        // In this constructor the isOptional argument sets the remover-icon flag, while selection
        // mode starts off and can be turned on later with setIsOptional.
        this._isOptional = false;
        // Both constructors end by marking every id in the entity's data list as unselected, so
        // the entity and its data list must be non-null.
        this._isSelected = new HashMap<String, Boolean>();
        // 初始化选中项id的集合
        this._selectedIdList = new ArrayList<String>();
        // 初始化，对ListView中的数据进行默认都为非选中状态设置
        setIsSelected(true, clvjEntity.getDataList(), null, false);
    }

    /**
     * @param context
     * @param clvjEntity
     * @param onItemClickListener			列表中点击某项的回调接口(不要求实现，可取null)
     * @param onGetViewListener				获取子项View时的回调接口(不要求实现，可取null)
     * @param showItemRemoverFlag			是否显示移除项的图标
     */
    public CustomizableListViewAdapter(Context context, CustomizableListViewJsonEntity clvjEntity, ItemClickListener onItemClickListener, ItemViewBinder onGetViewListener, Boolean showItemRemoverFlag, Boolean showFieldLabelFlag, Boolean isOptional) {
        // 初始化变量值的设置
        this._context = context;
        this._clvjEntity = clvjEntity;
        this._idFieldName = clvjEntity.getIdFieldName();
        this._entityName = clvjEntity.getEntityName();
        this._onItemClickListener = onItemClickListener;
        this._onGetViewListener = onGetViewListener;
        this._showItemRemoverFlag = showItemRemoverFlag;
        this._showFieldLabelFlag = showFieldLabelFlag;
        // Unlike the other constructor, this one takes the remover-icon flag and the
        // selection-mode flag as separate arguments.
        this._isOptional = isOptional;
        this._isSelected = new HashMap<String, Boolean>();
        // 初始化选中项id的集合
        this._selectedIdList = new ArrayList<String>();
        // 初始化，对ListView中的数据进行默认都为非选中状态设置
        setIsSelected(true, clvjEntity.getDataList(), null, false);
    }

    /**
     * 设置选中项状态的控制方法
     * @param isInitializing    是否为初始化，如果为true，则对ListView中的数据进行默认的非选中状态（即false）
     * @param listViewDatas     ListView数据的集合（仅在初始化时使用）
     * @param selectedId        被点击的item的id，不为空时切换该项的选中状态
     * @param isAdding          isInitializing为true值时，无效
     *                          isInitializing为false值时，如果为true：先清空选中项集合；未指定selectedId时全部选中
     *                                                  如果为false：未指定selectedId时全部取消选中
     */
    public void setIsSelected(boolean isInitializing, List<Map<String, String>> listViewDatas, String selectedId, boolean isAdding) {
        // The initializing path needs a non-null listViewDatas and puts false for each id in it;
        // rows that share an id end up as a single key.
        if (isInitializing) {
            for (int i = 0; i < listViewDatas.size(); i++) {
                // A missing id field gives a null key, which HashMap accepts.
                _isSelected.put(listViewDatas.get(i).get(_idFieldName), false);
            }
            // 对集合中的数据执行清除操作
            _selectedIdList.clear();
        } else {
            // 先清空已选中项集合
            if (isAdding) {
                // The list is cleared whenever isAdding is true, before either the toggle branch
                // or the select-all branch runs.
                _selectedIdList.clear();
            }
            // 获取listview的数据集，并遍历
            List<Map<String, String>> dataList = _clvjEntity.getDataList();
            // The non-initializing path ignores listViewDatas, which is why the check-icon click
            // can pass null, and walks the entity's current data list.
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, String> data = dataList.get(i);
                // 获取_isSelected的主键值
                String idValue = data.get(_idFieldName);
                // Example: with ids a, b, c and nothing selected, selectedId "b" marks b true and
                // appends it to the list; calling again with "b" marks it false and removes it.
                if (!StringUtils.isEmpty(selectedId)) {
                    // 指定了id时，切换该项的选中状态
                    if (selectedId.equals(idValue)) {
                        // An id that is not yet a key in _isSelected, e.g. of a row added through
                        // setDataList, counts as unselected.
                        if (Boolean.TRUE.equals(_isSelected.get(idValue))) {
                            _isSelected.put(idValue, false);
                            // List.remove(Object) drops only the first match; if two rows share
                            // the toggled id, the first match selects it and the second match
                            // deselects it again, so the state ends where it started.
                            _selectedIdList.remove(idValue);
                        } else {
                            _isSelected.put(idValue, true);
                            _selectedIdList.add(idValue);
                        }
                    }
                } else {
                    // 未指定id时，全选或全不选
                    if (isAdding) {
                        // Select all appends each row's id in data order after the list was
                        // cleared above, so a shared id appears once per row.
                        _isSelected.put(idValue, true);
                        _selectedIdList.add(idValue);
                    } else {
                        // Deselect all does not clear the list first, so each row removes one
                        // occurrence of its id.
                        _isSelected.put(idValue, false);
                        _selectedIdList.remove(idValue);
                    }
                }
            }
        }
    }

    /**
     * 获取选中项集合接口
     * @return
     */
    public List<String> getSelectedIdList() {
        // Returns the adapter's own list, so changes the caller makes to it change the selection
        // that getSelectedIdsListString reports.
        return _selectedIdList;
    }

    /**
     * 获取选中项id的拼接字符串方法
     * @return
     */
    public String getSelectedIdsListString() {
        // Joins the ids in selection order with commas: a list of a, b, c gives "a,b,c", one id
        // gives just that id, and an empty list gives an empty string.
        StringBuffer selectedIds = new StringBuffer();
        for (int i = 0; i < _selectedIdList.size(); i++) {
            if (i != 0) {
                selectedIds.append(",");
            }
            selectedIds.append(_selectedIdList.get(i));
        }
        return selectedIds.toString();
    }

    /**
     * Passing refresh as false lets a caller change the mode and rebuild the rows later with its
     * own notifyDataSetChanged.
     */
    public void setIsOptional(boolean isOptional, boolean refresh) {
        this._isOptional = isOptional;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * getView checks this listener while it builds a row, so rows built before it is set keep a
     * remover icon with no click handler until the next rebuild.
     */
    public void setOnItemRemoveListener(ItemClickListener onItemRemoveListener) {
        this._onItemRemoveListener = onItemRemoveListener;
    }

    /**
     * Stores the new list in the shared entity and rebuilds the rows; ids of new rows get no key
     * in the selection map and the selected id list is left unchanged.
     */
    public void setDataList(List<Map<String, String>> dataList) {
        _clvjEntity.setDataList(dataList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _clvjEntity.getDataList().size();
    }

    @Override
    public Object getItem(int position) {
        return _clvjEntity.getDataList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, since items carry no numeric id.
        return position;
    }

    public String getEntityName() {
        return _entityName;
    }

    /**
     * Builds a new view tree on each call and never reuses the recycled view; the steps run in
     * order: hidden id, check icon, cell rows, extra button, audit block, separator, remover icon,
     * click listener, and the binder callback last so it receives the complete view.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        RelativeLayout itemLinearlLayout = new RelativeLayout(_context);
        // Every item uses the same section, so all rows have the same cell structure and differ
        // only in values.
        final CustomizableLayoutSection section = _clvjEntity.getSection();
        // 获取该行数据
        final Map<String, String> item = (Map<String, String>) getItem(position);
        // 要隐藏掉的主键id域的视图容器
        LinearLayout hideIdValueParent = new LinearLayout(_context);
        RelativeLayout hideIdValueParentLinearlLayout = new RelativeLayout(_context);
        // 要隐藏掉的主键id的TextView
        TextView hideIdValue = new TextView(_context);
        hideIdValue.setTag(LISTVIEW_ID_FIELD_TAG);
        // A missing id is shown as an empty string, so the hidden TextView always carries text.
        hideIdValue.setText(item.get(_idFieldName) == null ? "" : item.get(_idFieldName));
        hideIdValueParentLinearlLayout.addView(hideIdValue);
        // The container is GONE, so the id is kept in the view tree without taking up space or
        // being seen.
        hideIdValueParent.setVisibility(View.GONE);
        hideIdValueParent.addView(hideIdValueParentLinearlLayout);
        itemLinearlLayout.addView(hideIdValueParent);
        // 1dp对应的像素值
        int margin = DensityUtils.dip2px(_context, 1);
        // 可选模式下，添加选中状态的勾选图标
        if (_isOptional) {
            // The check icon is 120 raw pixels wide and as tall as the row, aligned right and
            // centred vertically; the resource image set first is replaced by the checked or
            // unchecked drawable picked from the selection map.
            ImageView addremoveOperationImg = new ImageView(_context);
            // 设置布局调参器
            final RelativeLayout.LayoutParams removerImgParam = new RelativeLayout.LayoutParams(120, RelativeLayout.LayoutParams.MATCH_PARENT);
            // 设置背景图片
            addremoveOperationImg.setImageResource(R.drawable.editable_layout_activity_remover);
            // 根据选中状态设置图标
            if (Boolean.TRUE.equals(_isSelected.get(item.get(_idFieldName)))) {
                com.c.a.a.a_2 checked = new com.c.a.a.a_2(_context, com.c.a.a.b.a_2.fa_check_square_o);
                checked.c(R.color.dark_gray_noalpha).a(26).setAlpha(222);
                addremoveOperationImg.setImageDrawable(checked);
            } else {
                com.c.a.a.a_2 notChecked = new com.c.a.a.a_2(_context, com.c.a.a.b.a_2.fa_square_o);
                notChecked.c(R.color.dark_gray_noalpha).a(26).setAlpha(222);
                addremoveOperationImg.setImageDrawable(notChecked);
            }
            addremoveOperationImg.setPadding(7,7,7,7);
            // 03. 设置布局的图片，并赋予布局调参器
            removerImgParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            removerImgParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            addremoveOperationImg.setLayoutParams(removerImgParam);
            // 04. 点击切换选中状态
            addremoveOperationImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles this row's id through the non-initializing path and rebuilds every
                    // row, so the icon is redrawn from the updated map instead of being changed in
                    // place.
                    setIsSelected(false, null, item.get(_idFieldName), false);
                    notifyDataSetChanged();
                }
            });
            // 05. View加载
            itemLinearlLayout.addView(addremoveOperationImg);
        }
        // Holds the id of the last row added, or -1 while none is; the next row, the audit block
        // and the closing separator all anchor below it.
        int tempMarginId = -1;
        // The label lets the single-cell case stop the whole row loop, not only the switch.
        rows:
        for (Row row : section.getRows()) {
            // Rows with no cells create no view and leave tempMarginId unchanged.
            if(row.getCells().size()>0){
                {
                    // 生成当前这一行的id
                    int currentRowId = IdGenerator.nextId();
                    // tempMarginId为上一行的id，为-1时表示当前为第一行
                    boolean isFirst;
                    // Only the first drawn row aligns to the parent's top; each later row sits
                    // BELOW the previous one, so the rows stack in section order.
                    if (tempMarginId == -1) {
                        isFirst = true;
                    } else {
                        isFirst = false;
                    }
                    // 生成每一行的布局容器
                    LinearLayout rowLinearlLayout = new LinearLayout(_context);
                    rowLinearlLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // The generated id is what the next row's BELOW rule, the audit block and the
                    // separator point to, so it must be unique within the item.
                    rowLinearlLayout.setId(currentRowId);
                    RelativeLayout.LayoutParams rowLinearlLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (isFirst) {
                        rowLinearlLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    } else {
                        rowLinearlLayoutParam.addRule(RelativeLayout.BELOW, tempMarginId);
                    }
                    rowLinearlLayout.setLayoutParams(rowLinearlLayoutParam);
                    // 判断每一行中有几个子项单元，并进行对应操作
                    //有两个子项的情况(只为有可见权限的单元格生成布局构造)
                    switch (row.getCells().size()) {
                        case 2:
                            // secondTwoEmpty stays true until the first readable cell placed has a
                            // non-blank value, secondOneEmpty does the same for a later readable
                            // cell, and isFirstCell is true until a readable cell has been placed.
                            boolean secondTwoEmpty=true;
                            boolean secondOneEmpty=true;
                            boolean isFirstCell=true;
                            for (Cell cell : row.getCells()) {
                                // Unreadable cells in a two-cell row are skipped entirely and do
                                // not flip isFirstCell, so if cell 0 is unreadable the lone
                                // readable cell counts as the first.
                                if(cell.isReadable()) {
                                    // 辅助值替换真实值文本进行展示
                                    String value = item.get(cell.getName()+"-dValue");
                                    // A display value stored under the name plus "-dValue" wins
                                    // over the raw value, e.g. raw "3" with a display value "Open"
                                    // counts as "Open" for the emptiness check.
                                    if (value == null || "".equals(value.trim())) {
                                        value = item.get(cell.getName());
                                    }
                                    if (value != null && !"".equals(value.trim())) {
                                        if(isFirstCell){
                                            secondTwoEmpty= false;
                                        }else{
                                            secondOneEmpty = false;
                                        }
                                    }
                                    // A divider goes in before the second placed cell only when
                                    // both placed cells have non-blank values; if the first is
                                    // blank, the second sits next to it with no divider.
                                    if (!isFirstCell) {
                                        if(!row.getCells().get(0).isReadable()){
                                            if(!secondOneEmpty){
                                                // 添加对生成成功的cell的分隔线
                                                rowLinearlLayout.addView(buildCellSeparator(margin));
                                            }
                                        }else if(!secondOneEmpty){
                                            if(!secondTwoEmpty){
                                                // 添加对生成成功的cell的分隔线
                                                rowLinearlLayout.addView(buildCellSeparator(margin));
                                            }
                                        }
                                    }

                                    // 每一个单元格的布局构造
                                    RelativeLayout cellRelativeLayout = new RelativeLayout(_context);
                                    WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
                                    int width = wm.getDefaultDisplay().getWidth();
                                    // 获取单元格布局构造的调参器并赋予参数
                                    LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    cellRelativeLayout.setLayoutParams(cellParam);
                                    // 添加每一个单元格的field标签
                                    TextView cellFieldLabelTV = buildFieldLabelTV(margin, cell, isFirst);
                                    // When labels are off the label is still added, only hidden,
                                    // because the value views position themselves RIGHT_OF its id.
                                    if(!_showFieldLabelFlag){
                                        cellFieldLabelTV.setVisibility(View.GONE);
                                    }
                                    cellRelativeLayout.addView(cellFieldLabelTV);
                                    // 添加每一个field的属性值
                                    if(cell.isReadable()){
                                        if ("picture".equalsIgnoreCase(cell.getType())) {
                                            cellRelativeLayout.addView(buildPictureFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                        } else if ("attachment".equalsIgnoreCase(cell.getType())) {
                                            cellRelativeLayout.addView(buildAttachmentFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                        }else {
                                            cellRelativeLayout.addView(buildFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                        }
                                    }else{
                                        cellRelativeLayout.addView(buildFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                    }
                                    // 添加单元格布局到每一行中
                                    rowLinearlLayout.addView(cellRelativeLayout);
                                    isFirstCell=false;
                                }
                            }
                            // With both values blank, or with no readable cell at all, the row is
                            // hidden but still added and still becomes the anchor for the next
                            // row.
                            if(secondTwoEmpty&&secondOneEmpty){
                                rowLinearlLayout.setVisibility(View.GONE);
                            }
                            itemLinearlLayout.addView(rowLinearlLayout);
                            break;
                        case 1:
                            // A single cell takes the full row width (MATCH_PARENT with weight 1)
                            // and uses the same label and value builders as the two-cell case.
                            Cell cell = row.getCells().get(0);
                            // An unreadable single cell ends the loop through break rows, so
                            // tempMarginId keeps the previous row's id and the audit block and
                            // separator attach below that row.
                            if(cell.isReadable()) {
                                RelativeLayout singleCellRelativeLayout = new RelativeLayout(_context);
                                LinearLayout.LayoutParams singleCellParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                singleCellRelativeLayout.setLayoutParams(singleCellParam);
                                // 添加每一个单元格的field标签
                                TextView cellFieldLabelTV = buildFieldLabelTV(margin, cell, isFirst);
                                if(!_showFieldLabelFlag){
                                    cellFieldLabelTV.setVisibility(View.GONE);
                                }
                                singleCellRelativeLayout.addView(cellFieldLabelTV);
                                // 添加每一个field的属性值
                                if(cell.isReadable()) {
                                    if ("picture".equalsIgnoreCase(cell.getType())) {
                                        singleCellRelativeLayout.addView(buildPictureFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                    } else if ("attachment".equalsIgnoreCase(cell.getType())) {
                                        singleCellRelativeLayout.addView(buildAttachmentFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                        }else {
                                        singleCellRelativeLayout.addView(buildFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                    }
                                }else{
                                    singleCellRelativeLayout.addView(buildFieldValueTV(item, margin, cell, cellFieldLabelTV, isFirst));
                                }
                                rowLinearlLayout.addView(singleCellRelativeLayout);
                                // Same display-value-then-raw lookup as the two-cell case; a blank
                                // result hides the row but keeps it as an anchor.
                                String value = item.get(cell.getName()+"-dValue");
                                if (value == null || "".equals(value.trim())) {
                                    value = item.get(cell.getName());
                                }
                                if (value ==null || "".equals(value.trim())) {
                                    rowLinearlLayout.setVisibility(View.GONE);
                                }
                                itemLinearlLayout.addView(rowLinearlLayout);
                            } else {
                                // 单个单元格不可读时，不再生成后续的行
                                break rows;
                            }
                            break;
                    }
                    // Runs for every row that has cells, hidden ones included, so the chain of
                    // BELOW rules has no gaps.
                    tempMarginId = currentRowId;
                }
            }
        }

        // 添加出库按钮
        if ("e__ygckd".equals(_entityName)) {
            // Only items whose entity name equals this exact value get the button; it has a
            // right-align rule and no vertical rule, so it sits at the item's top-right corner
            // over the rows.
            Button tview = buildItemAddWuLiu( margin);
            tview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(_context, AddWuLiuDanActivity.class);
                    // Passes the row id under "ckdId" together with the flag "isAddWuliu" set to
                    // true to the started activity.
                    intent.putExtra("ckdId", item.get(_idFieldName));
                    intent.putExtra("isAddWuliu", true);
                    _context.startActivity(intent);
                }
            });
            itemLinearlLayout.addView(tview);
        }

        // add audit flow result layout if has audit flow
        if (_clvjEntity.getUseAuditFlow()) {
            // The block is placed below the last row, and its root view's id becomes the
            // separator's anchor; if the inflated root has no id, getId returns View.NO_ID, which
            // is -1, and the separator then falls back to the parent's bottom.
            View auditFlowResultLayout = buildAuditFlowResultLayout(item, tempMarginId, margin);
            itemLinearlLayout.addView(auditFlowResultLayout);
            tempMarginId = auditFlowResultLayout.getId();
        }

        // 创建界面中的分隔线
        TextView sectionSeparatorLine = buildSectionSeparator(margin, tempMarginId);
        // Added after the rows and the audit block so it can anchor below whichever of them came
        // last.
        itemLinearlLayout.addView(sectionSeparatorLine);

        // 在界面最后添加是否要触发移除点击监听的ImageView
        if (_showItemRemoverFlag) {
            // The icon is added even without a remove listener, in which case tapping it does
            // nothing.
            ImageView onItemRemoverImgTV = buildItemRemoverImg(margin);
            if (_onItemRemoveListener != null) {
                onItemRemoverImgTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _onItemRemoveListener.onClick(v, item);
                    }
                });
            }
            itemLinearlLayout.addView(onItemRemoverImgTV);
        }

        // 设置子项点击监听
        if (_onItemClickListener != null) {
            // The item listener is set on the whole row, so taps not taken by the check icon,
            // remover icon, button or grids reach it.
            itemLinearlLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _onItemClickListener.onClick(v, item);
                }
            });
        }
        // 回调获取子项View的监听
        if (_onGetViewListener != null) {
            // Called last so the binder can change any part of the finished row before it is
            // returned.
            _onGetViewListener.bindView(position, itemLinearlLayout, parent, item);
        }
        return itemLinearlLayout;
    }

    /**
     * Fills the inflated status block from the item's "state-value", "state", "nextAuditers",
     * "latestAuditer" and "currentFlowStepId" fields and positions it below the given anchor.
     */
    private View buildAuditFlowResultLayout(final Map<String, String> item, int tempMarginId, int margin) {
        RelativeLayout.LayoutParams aflayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        aflayoutParam.addRule(RelativeLayout.BELOW, tempMarginId);
        aflayoutParam.setMargins(margin * 4, margin * 4, margin * 2, margin * 2);

        // default state is waiting to submit
        int state = 4;
        // A blank "state-value" falls back to 4; a non-numeric value throws NumberFormatException
        // from parseInt.
        if (!StringUtils.isEmpty(item.get("state-value"))) {
            state = Integer.parseInt(item.get("state-value"));
        } else {
            state = Integer.parseInt("4");
        }

        // Inflated with no parent, so the layout params are assigned explicitly further down.
        View auditFlowResultLayout = LayoutInflater.from(_context).inflate(R.layout.custom_audit_flow_result_layout, null);

        TextView currentFlowStepNameTV = (TextView) auditFlowResultLayout.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
        TextView nextAuditersNameTV = (TextView) auditFlowResultLayout.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
        TextView nextAuditStateTV = (TextView) auditFlowResultLayout.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
        TextView flowStepLabel = (TextView) auditFlowResultLayout.findViewById(R.id.custom_audit_flow_result_layout_one_text);
        TextView byLabel = (TextView) auditFlowResultLayout.findViewById(R.id.custom_audit_flow_result_layout_two_text);

        // Caps the step name at 80dp and the auditor names at 150dp so that long text does not
        // push the state label out of view.
        currentFlowStepNameTV.setMaxWidth(DensityUtils.dip2px(_context, 80));
        nextAuditersNameTV.setMaxWidth(DensityUtils.dip2px(_context, 150));

        boolean hasNextAuditers = false;
        String nextAuditers = item.get("nextAuditers");
        if (nextAuditers != null && !"".equals(nextAuditers)) {
            hasNextAuditers = true;
        }

        // States 0, 1, -2 and 3 show the current step and next auditors when there are next
        // auditors, with state 0 shown as a fixed text and the others as the item's "state";
        // without next auditors the step is hidden and the latest auditor is shown with " 由 " in
        // front.
        if (state == 0 || state == 1 || state == -2 || state == 3) {
            if (hasNextAuditers) {
                currentFlowStepNameTV.setText(item.get("currentFlowStepId"));
                nextAuditersNameTV.setText(item.get("nextAuditers"));
                nextAuditStateTV.setText(state == 0 ? "待审核" : item.get("state"));
            } else {
                currentFlowStepNameTV.setVisibility(View.GONE);
                flowStepLabel.setVisibility(View.GONE);
                byLabel.setText(" 由 ");

                nextAuditersNameTV.setText(item.get("latestAuditer"));
                nextAuditStateTV.setText(item.get("state"));
            }

        } else {
            // Every other state hides the step; state 4, which includes a blank "state-value",
            // shows fixed owner and waiting texts, while any other value shows the latest auditor
            // and the item's "state".
            currentFlowStepNameTV.setVisibility(View.GONE);
            flowStepLabel.setVisibility(View.GONE);

            byLabel.setText(" 由 ");
            if (state == 4) {
                nextAuditersNameTV.setText("所属用户");
                nextAuditStateTV.setText("待提交");
            } else {
                nextAuditersNameTV.setText(item.get("latestAuditer"));
                nextAuditStateTV.setText(item.get("state"));
            }
        }

        setAuditFlowSatateColor(state, nextAuditStateTV, hasNextAuditers);

        auditFlowResultLayout.setLayoutParams(aflayoutParam);

        return auditFlowResultLayout;
    }

    private void setAuditFlowSatateColor(int state, TextView nextAuditStateTV, boolean hasNextAuditers) {
        // State -1 and state 4 always get their backgrounds, state 1 only when no next auditors
        // exist, and all other states keep the background from the inflated layout.
        switch (state) {
            case -1:
                nextAuditStateTV.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
                break;
            case 1:
                if (!hasNextAuditers) {
                    nextAuditStateTV.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
                }
                break;
            case 4:
                nextAuditStateTV.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
                break;
            default:
                break;
        }
        // The 2dp padding is applied whatever the state.
        int padding = DensityUtils.dip2px(_context, 2);
        nextAuditStateTV.setPadding(padding, padding, padding, padding);
    }

    /**
     * 创建itemRemover图片方法
     * @param margin 单位dp
     * @return
     */
    private ImageView buildItemRemoverImg(int margin) {
        ImageView itemRemoverImg = new ImageView(_context);
        // 设置布局调参器
        final RelativeLayout.LayoutParams removerImgParam = new RelativeLayout.LayoutParams(40 * margin, 40 * margin);
        // 设置背景图片
        itemRemoverImg.setImageResource(R.drawable.editable_layout_activity_remover);
        // Padding is 7 raw pixels, not dp, so it looks smaller on denser screens.
        itemRemoverImg.setPadding(7,7,7,7);
        // 02. 设置布局的图片，并赋予布局调参器
        removerImgParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        removerImgParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        itemRemoverImg.setLayoutParams(removerImgParam);
        return itemRemoverImg;
    }

    /**
     * 创建出库的button
     * @param margin 单位dp
     * @return
     */
    private Button buildItemAddWuLiu(int margin) {
        Button buildItemAddWuLiuBtn = new Button(_context);
        // 设置布局调参器
        final RelativeLayout.LayoutParams removerImgParam = new RelativeLayout.LayoutParams(40 * margin, 22 * margin);
        // 设置背景图片
        buildItemAddWuLiuBtn.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
        // 02. 设置布局规则，并赋予布局调参器
        removerImgParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        buildItemAddWuLiuBtn.setLayoutParams(removerImgParam);
        buildItemAddWuLiuBtn.setText("出库");
        buildItemAddWuLiuBtn.setTextSize(14);
        buildItemAddWuLiuBtn.setTextColor(Color.parseColor("#FFFFFF"));
        return buildItemAddWuLiuBtn;
    }

    /**
     * 获取行间子项单元分隔线方法
     * @param margin 单位dp
     * @return
     */
    private TextView buildCellSeparator(int margin) {
        TextView cellSeparatorV = new TextView(_context);
        // A 1dp-wide vertical line as tall as the row, with dp margins that separate it from the
        // cells on both sides.
        LinearLayout.LayoutParams cellSeparatorParam = new LinearLayout.LayoutParams(1 * margin, LinearLayout.LayoutParams.MATCH_PARENT);
        cellSeparatorParam.setMargins(6 * margin, 4 * margin, 4 * margin, 2 * margin);
        cellSeparatorParam.gravity = Gravity.CENTER;
        cellSeparatorV.setLayoutParams(cellSeparatorParam);
        cellSeparatorV.setBackgroundColor(Color.parseColor("#B1B2B3"));
        return cellSeparatorV;
    }

    /**
     * 获取行内部分隔线方法
     * @param margin        单位dp
     * @param tempMarginId
     * @return
     */
    private TextView buildSectionSeparator(int margin, int tempMarginId) {
        TextView sectionSeparatorLine = new TextView(_context);
        RelativeLayout.LayoutParams sectionSeparatorLineParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1 * margin);
        // With no row to anchor to, the line goes to the item's bottom edge instead.
        if (tempMarginId == -1) {
            sectionSeparatorLineParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        } else {
            sectionSeparatorLineParam.addRule(RelativeLayout.BELOW, tempMarginId);
        }
        sectionSeparatorLineParam.setMargins(4 * margin, 6 * margin, 2 * margin, 1 * margin);
        sectionSeparatorLine.setLayoutParams(sectionSeparatorLineParam);
        sectionSeparatorLine.setBackgroundColor(Color.parseColor("#D1D2D3"));
        return sectionSeparatorLine;
    }

    /**
     * 创建字段的标签
     * @param margin                单位dp
     * @param cell
     * @param isFirst
     * @return
     */
    private TextView buildFieldLabelTV(int margin, Cell cell, boolean isFirst) {
        TextView labelTV = new TextView(_context);
        // The label gets a generated id because the value view uses it for its RIGHT_OF and
        // ALIGN_BASELINE rules.
        labelTV.setId(IdGenerator.nextId());
        // First-row labels are 16sp; the one-argument setTextSize also uses sp, so the special
        // entity and field pair keeps the same size and only gets the colour used for labels on
        // later rows.
        if (isFirst) {
            String entityName = cell.getEntity();
            String fieldName = cell.getName();
            // 装饰公司名称字段使用灰色字体
            if ("e__zsgsjt".equals(entityName)&&"c__zhuangshigongsimingcheng".equals(fieldName)) {
                labelTV.setTextSize(16);
                labelTV.setTextColor(Color.parseColor("#7A666666"));
            } else {
                labelTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                labelTV.setTextColor(Color.parseColor("#DE000000"));
            }
        } else {
            labelTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelTV.setTextColor(Color.parseColor("#7A666666"));
        }
        labelTV.setText(cell.getLabel());
        RelativeLayout.LayoutParams labelTVParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelTVParam.setMargins(4 * margin, 2 * margin, 2 * margin, 2 * margin);
        labelTV.setLayoutParams(labelTVParam);
        return labelTV;
    }

    /**
     * 获取子项中的字段value值的操作(只获取简单值，不包括图片、附件等)
     * @param item
     * @param margin
     * @param cell
     * @param cellFieldLabelTV
     * @param isFirst
     * @return
     */
    private TextView buildFieldValueTV(Map<String, String> item, int margin, Cell cell, TextView cellFieldLabelTV, boolean isFirst) {
        // 每行中每个单元格的value值
        TextView cellFieldValueTV = new TextView(_context);
        // First-row values use the larger dark style, and values on later rows use 14sp with the
        // gray colour resource.
        if (isFirst) {
            cellFieldValueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            cellFieldValueTV.setTextColor(Color.parseColor("#DE000000"));
        } else {
            cellFieldValueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cellFieldValueTV.setTextColor(_context.getResources().getColor(R.color.gray));
        }
        // Only the raw value gets date, location and textarea handling; a non-blank display value
        // is shown as it is.
        String value = item.get(cell.getName()+"-dValue");
        if (value == null || "".equals(value.trim())) {
            value = item.get(cell.getName());
            if (cell.getType().equalsIgnoreCase("date") || cell.getType().equalsIgnoreCase("datetime")) {
                // A raw date value with no '-' is read as epoch milliseconds via Long.valueOf, so
                // a non-numeric value without '-' throws NumberFormatException; the cell length
                // picks the precision, e.g. length 3 uses formatDate, and values outside 1 to 6
                // use the full date-time format.
                if (value != null && !"".equals(value.trim())&&value.indexOf("-")==-1) {
                    Date date = new Date(Long.valueOf(value));

                    if (cell.getLength() == 1) {
                        cellFieldValueTV.setText(DateFormatUtil.formatYear(date));
                    } else if (cell.getLength() == 2) {
                        cellFieldValueTV.setText(DateFormatUtil.formatYearMonth(date));
                    } else if (cell.getLength() == 3) {
                        cellFieldValueTV.setText(DateFormatUtil.formatDate(date));
                    } else if (cell.getLength() == 4) {
                        cellFieldValueTV.setText(DateFormatUtil.formatDateHour(date));
                    } else if (cell.getLength() == 5) {
                        cellFieldValueTV.setText(DateFormatUtil.formatDateMinute(date));
                    } else if (cell.getLength() == 6) {
                        cellFieldValueTV.setText(DateFormatUtil.formatDateTime(date));
                    } else {
                        cellFieldValueTV.setText(DateFormatUtil.formatDateTime(date));
                    }
                } else {
                    // 按日期精度截取字符串
                    if (value != null) {
                        // A text date is cut to a prefix by length: 1 keeps 4 characters, 2 keeps
                        // 7, 3 keeps 10, 4 keeps 13, 5 keeps 16, and 6 or any other length keeps
                        // 19, so a 19-character value with length 3 keeps its first 10; shorter
                        // values pass through untouched.
                        if(cell.getLength()==1){
                            if (value.length() > 4) {
                                value = value.substring(0,4);
                            }
                        }else if(cell.getLength()==2){
                            if (value.length() > 7) {
                                value = value.substring(0,7);
                            }
                        }else if(cell.getLength()==3){
                            if (value.length() > 10) {
                                value = value.substring(0,10);
                            }
                        }else if(cell.getLength()==4){
                            if (value.length() > 13) {
                                value = value.substring(0,13);
                            }
                        }else if(cell.getLength()==5){
                            if (value.length() > 16) {
                                value = value.substring(0,16);
                            }
                        }else if(cell.getLength()==6){
                            if (value.length() > 19) {
                                value = value.substring(0,19);
                            }
                        }else{
                            if (value.length() > 19) {
                                value = value.substring(0,19);
                            }
                        }
                    }
                    cellFieldValueTV.setText(value);
                }
            } else if(cell.getType().equalsIgnoreCase("location")){
                if (value != null && !"".equals(value.trim())) {
                    // Keeps only the part before the first match of the location separator; a
                    // value with no match stays whole.
                    value= value.split(FileDownloader.LOCATION_SPLIT_REGEX)[0];
                }
                cellFieldValueTV.setText(value);
            } else {
                if ("textarea".equalsIgnoreCase(cell.getType())) {
                    // Textarea values show at most three lines and end with an ellipsis when cut.
                    cellFieldValueTV.setMaxLines(3);
                    cellFieldValueTV.setEllipsize(TextUtils.TruncateAt.END);
                }
                cellFieldValueTV.setText(value);
            }
        } else {
            cellFieldValueTV.setText(value);
        }

        // Overrides whatever text was set, so an unreadable cell shows the fixed
        // hidden-by-permission text instead of its value.
        if(!cell.isReadable()){
            cellFieldValueTV.setText("权限内不可见");
        }


        RelativeLayout.LayoutParams cellFieldValueTVParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placing the value RIGHT_OF the label and on its baseline keeps the two on one text line,
        // even when the label is hidden.
        cellFieldValueTVParam.addRule(RelativeLayout.RIGHT_OF, cellFieldLabelTV.getId());
        cellFieldValueTVParam.addRule(RelativeLayout.ALIGN_BASELINE, cellFieldLabelTV.getId());
        cellFieldValueTVParam.setMargins(6 * margin, 2 * margin, 2 * margin, 2 * margin);
        cellFieldValueTV.setLayoutParams(cellFieldValueTVParam);
        return cellFieldValueTV;
    }

    private View buildAttachmentFieldValueTV(Map<String, String> item, int margin, Cell cell, TextView cellFieldLabelTV, boolean isFirst) {

        // The 10 side margins are raw pixels and the top margin is 5dp; these params apply only
        // when field labels are hidden.
        LinearLayout targetLL =new LinearLayout(_context);
        RelativeLayout.LayoutParams targetRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        targetRL.leftMargin = 10;
        targetRL.rightMargin = 10;
        targetRL.topMargin = DensityUtils.dip2px(_context, 5);
        targetLL.setLayoutParams(targetRL);
        targetLL.setOrientation(LinearLayout.VERTICAL);
        String value = item.get(cell.getName());
        String[] urls = null;
        if (value != null && !"".equals(value.trim())) {
            // URLs and sizes are parallel lists split with the same separator, so the sizes field
            // must exist and hold at least as many entries as there are URLs.
            urls = value.split(FileDownloader.SEPARATOR_REGEX);
            String sizesStr = item.get(cell.getName() + "-size");
            String[] sizes = sizesStr.split(FileDownloader.SEPARATOR_REGEX);
            showMultipleAttach(urls, sizes, targetLL);
        }

        // With labels shown, the params are replaced so the attachment list sits to the right of
        // the label instead of taking the full width.
        if (_showFieldLabelFlag) {
            RelativeLayout.LayoutParams cellFieldValueTVParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            cellFieldValueTVParam.addRule(RelativeLayout.RIGHT_OF, cellFieldLabelTV.getId());
            cellFieldValueTVParam.setMargins(6 * margin, margin, margin, margin);
            targetLL.setLayoutParams(cellFieldValueTVParam);
        }
        return targetLL;
    }

    private void showMultipleAttach(String[] urls, String[] sizes, LinearLayout ll) {
        if (ll != null) {
            // Clears the container first, so a call replaces the previous attachments instead of
            // appending.
            ll.removeAllViews();
        }
        for (int i = 0; i < urls.length; i++) {
            AttachView av = new AttachView(_context);
            av.setAttachUrl(urls[i]);
            // Each size must parse as a long, or Long.parseLong throws NumberFormatException while
            // the row is built.
            av.setFileSize(Long.parseLong(sizes[i]));
            av.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AttachView tempAv = (AttachView) view;
                    String url = tempAv.getAttachUrl();
                    // Reads the URL back from the tapped view, so each listener works for
                    // whichever attachment it was attached to.
                    setDownLoadAccessory(url);
                }
            });
            ll.addView(av);

        }
    }
    private void setDownLoadAccessory(String url) {
        // Downloads under the name "tempAttachment" and asks how to open the file only on success;
        // failure and progress callbacks do nothing, so a failed download gives no feedback.
        final String finalUrl = url;
        // 下载附件，成功后选择文件的打开方式
        FileDownloader.download(_context, url, "tempAttachment", null,
                new DownloadSuccessListener() {
                    @Override
                    public void onSuccess(byte[] bytes, String fileName) {
                        // Opens by the original URL, not by the fileName the callback supplies.
                        selectFileOpenMode(finalUrl);
                    }
                },
                new DownloadFailureListener() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    }
                },
                new DownloadProgressListener() {
                    @Override
                    public void onProgress(int currentBytesWritten, int totalBytes) {
                    }
                },
                false, null);
    }

    private void selectFileOpenMode(String url) {
        // A new FileOpenUtils is made for each open and handed both the context and the URL.
        FileOpenUtils fileOpenUtils = new FileOpenUtils(_context);
        fileOpenUtils.openFile(_context, url);
    }



    private View buildPictureFieldValueTV(Map<String, String> item, int margin, Cell cell, TextView cellFieldLabelTV, boolean isFirst) {

        // The grid's 10 side margins are raw pixels and the top margin is 10dp; with labels shown
        // these params are replaced below.
        RelativeLayout.LayoutParams mrl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mrl.leftMargin = 10;
        mrl.rightMargin = 10;
        mrl.topMargin =  DensityUtils.dip2px(_context, 10);

        NoScrollGridView gv = new NoScrollGridView(_context);
        // Three columns with 5dp spacing; NoScrollGridView is placed inside a list row.
        gv.setNumColumns(3);
        gv.setHorizontalSpacing(DensityUtils.dip2px(_context, 5));
        gv.setVerticalSpacing(DensityUtils.dip2px(_context, 5));
        gv.setLayoutParams(mrl);

        String value = item.get(cell.getName());
        String[] photoUrls = null;
        // A blank value leaves the grid with no adapter, so it shows no photos.
        if (value != null && !"".equals(value.trim())) {
            photoUrls = value.split(FileDownloader.SEPARATOR_REGEX);
            showMultiplePhoto(photoUrls, gv);
        }

        if (_showFieldLabelFlag) {
            RelativeLayout.LayoutParams cellFieldValueTVParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            cellFieldValueTVParam.addRule(RelativeLayout.RIGHT_OF, cellFieldLabelTV.getId());
            cellFieldValueTVParam.setMargins(6 * margin, margin, margin, margin);
            gv.setLayoutParams(cellFieldValueTVParam);
        }
        return gv;
    }

    private void showMultiplePhoto(final String[] photoUrls, GridView photoGrid) {
        // One adapter per grid over the split URLs; a tap starts the big-image activity with the
        // tapped position and the full URL array so it can page through all photos.
        photoGrid.setAdapter(new EventListPhotoGridViewAdapter(_context, photoUrls));
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(_context, EventBigImgsActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("photoUrls", photoUrls);
                _context.startActivity(intent);
            }
        });

    }

}
