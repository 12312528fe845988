/*
 * Lists saved drafts, each row showing an entity label, a modification time and up to four values
 * taken from the draft's content. getView fills a recycled row through a view holder, then picks
 * what goes in the content area. It shows the record name when there is one, otherwise values
 * parsed from the main data's JSON, otherwise values from the first detail map. Values that look
 * like image paths become a three-column photo grid whose taps open a full-size viewer, and other
 * values become small gray text views. A row click goes to the listener set through
 * setOnItemClickListener, if there is one.
 */
package com.velnorel.tubaobao.adapter.crm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.r;
import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.WiseApplication;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.tubaobao.model.generic.DraftRecordData;
import com.velnorel.tubaobao.model.generic.DraftRecordEntity;
import com.velnorel.tubaobao.utils.NoScrollGridView;
import com.velnorel.tubaobao.utils.LogUtils;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.utils.loader.ImageLoader;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.JsonUtil;
import com.velnorel.tubaobao.utils.FileOpenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftRecordAdapter extends BaseAdapter {
    private Context _context;
    /**
     * Backing list. load appends into this same object, so after refresh it is the caller's list
     * that grows.
     */
    private List<DraftRecordEntity> _list;

    /**
     * Null until setOnItemClickListener is called, and rows bound while it is null get no click
     * handler.
     */
    private DraftRecordItemClickListener _onItemClickListener;

    public DraftRecordAdapter(Context context, List<DraftRecordEntity> list) {
        _context = context;
        _list = list;
        _onItemClickListener = null;
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public DraftRecordEntity getItem(int position) {
        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends the given items to the current list in place and redraws; the passed list itself is
     * not kept.
     */
    public void load(List<DraftRecordEntity> list) {
        _list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Swaps in the given list by reference rather than copying it, so later changes the caller
     * makes appear on the next redraw.
     */
    public void refresh(List<DraftRecordEntity> list) {
        _list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DraftRecordViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the layout_ attributes on the row's root are not
            // applied.
            convertView = LayoutInflater.from(_context).inflate(
                    R.layout.draft_record_listview_item, null);
            holder = new DraftRecordViewHolder();

            // 初始化主容器
            holder.contentLayout = (LinearLayout) convertView
                    .findViewById(R.id.draft_record_item_layout_content_list_layout);
            // 初始化修改时间与实体标签
            holder.modifiedOnText = (TextView) convertView
                    .findViewById(R.id.draft_record_item_layout_modifiedOn);
            holder.entityLabelText = (TextView) convertView
                    .findViewById(R.id.draft_record_item_layout_entityLabel);
            // 设置Tag
            convertView.setTag(holder);
        } else {
            holder = (DraftRecordViewHolder) convertView.getTag();
        }

        final DraftRecordEntity entity = getItem(position);

        String entityLabel = entity.getEntityLabel();
        String modifiedOn = entity.getModifiedOn();

        // A null label or time is shown as empty text, so a recycled row never keeps the previous
        // draft's value.
        if (entityLabel != null) {
            holder.entityLabelText.setText(entityLabel);
        } else {
            holder.entityLabelText.setText("");
        }

        if (modifiedOn != null) {
            holder.modifiedOnText.setText(modifiedOn);
        } else {
            holder.modifiedOnText.setText("");
        }

        // Cleared on every bind, because the value views added for the row this view showed last
        // would otherwise stay.
        holder.contentLayout.removeAllViews();

        // A non-empty record name takes priority: it is shown alone and the draft's data is not
        // inspected.
        if (entity.getRecordName() != null
                && !"".equals(entity.getRecordName())) {
            TextView fieldValueText;
            fieldValueText = buildFieldValueTV(entity.getRecordName());
            holder.contentLayout.addView(fieldValueText);
        } else {

            DraftRecordData parentDraft = entity.getMainData();
            List<Map<String, String>> listDraft = entity.getDetailData();

            // Main data is used only when its JSON text is non-empty; otherwise the first detail
            // row is tried.
            if (parentDraft != null
                    && parentDraft.getEntityData() != null
                    && !"".equals(parentDraft.getEntityData())) {

                String jsonData = parentDraft.getEntityData();

                LogUtils.logDebug("entityData", jsonData);

                try {

                    // The text is parsed and then turned back into a string for JsonUtil.toMap.
                    // Invalid JSON ends in the catch block and leaves the row with no values.
                    JSONObject o = new JSONObject(new String(jsonData));

                    LogUtils
                            .logDebug("entityData", o.toString());

                    Map<String, String> mapEntity = JsonUtil.toMap(o.toString());

                    // 展示类型字段列表
                    List<String> keyList = new ArrayList<String>();

                    // Counts the value views already added; the break check below uses it to cap
                    // how many are shown.
                    int temp = 0;

                    // 字段 -- 值字段
                    for (String fieldName : mapEntity.keySet()) {

                        // A field is shown only when its value is non-empty, its key does not end
                        // in -value, and the map has no sibling key named key + -dValue. Example:
                        // with keys status and status-dValue both present, status is skipped,
                        // while status-dValue itself passes if its value is non-empty.
                        if (mapEntity.get(fieldName) != null && !"".equals(mapEntity.get(fieldName)) && !fieldName.endsWith("-value") && !mapEntity.containsKey(fieldName + "-dValue")) {
                            String fieldValue = mapEntity.get(fieldName);

                            LogUtils.logDebug("fieldValue",
                                    fieldValue.toString());
                            TextView fieldValueText;

                            // Entries equal to this fixed literal are skipped before the counter
                            // moves, so they do not use up any display slot.
                            if ("--未选择--".equals(fieldValue)) {
                                continue;
                            }
                            // A value that starts with / and contains .png or .jpg (lowercase only
                            // in this branch) is drawn as a photo grid instead of text.
                            if (fieldValue.startsWith("/")
                                    && (fieldValue.contains(".png") || fieldValue
                                    .contains(".jpg"))) {
                                View pictureView = buildPictureFieldValueTV(fieldValue);
                                holder.contentLayout.addView(pictureView);
                            } else {
                                fieldValueText = buildFieldValueTV(fieldValue);
                                holder.contentLayout.addView(fieldValueText);
                            }
                            // The check runs after adding and before incrementing. temp is 0, 1
                            // and 2 for the first three views and 3 on the fourth, so the loop
                            // stops after four value views.
                            if (temp > 2) {
                                break;
                            }
                            temp = temp + 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (listDraft != null && listDraft.size() > 0) {

                // Only the first detail map is shown; any further detail rows are ignored.
                Map cellMap = listDraft.get(0);

                int temp = 0;

                // 字段 -- 值字段
                for (Object keyObj : cellMap.keySet()) {

                    String key = keyObj.toString();

                    if (cellMap.get(key) != null
                            && !"".equals(cellMap.get(key))
                            && !key.endsWith("-value")
                            && !cellMap.containsKey(key + "-dValue")) {

                        String fieldValue = (String) cellMap.get(key);
                        TextView fieldValueText;

                        if ("--未选择--".equals(fieldValue)) {
                            continue;
                        }
                        // The picture test here also accepts uppercase .PNG and .JPG.
                        if (fieldValue.startsWith("/")
                                && (fieldValue.contains(".png")
                                || fieldValue.contains(".jpg") || fieldValue.contains(".PNG") || fieldValue.contains(".JPG"))) {
                            View pictureView = buildPictureFieldValueTV(fieldValue);
                            holder.contentLayout.addView(pictureView);
                        } else {
                            fieldValueText = buildFieldValueTV(fieldValue);
                            holder.contentLayout.addView(fieldValueText);
                        }
                        // Same limit as the main-data loop: at most four value views.
                        if (temp > 2) {
                            break;
                        }
                        temp = temp + 1;
                    }
                }
            }
        }
        //如果注册监听
        if (_onItemClickListener != null) {
            // Reassigned on each bind, so a recycled row reports the entity it now displays.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    _onItemClickListener.onItemClick2(v, entity);
                }
            });
        }

        return convertView;
    }

    /**
     * Caches the three views looked up once per inflated row and stored as that row's tag.
     */
    private class DraftRecordViewHolder {
        private LinearLayout contentLayout;

        private TextView modifiedOnText;
        private TextView entityLabelText;
    }

    /**
     * 动态生成文本
     *
     * @param fieldValue
     * @return TextView
     */
    private TextView buildFieldValueTV(String fieldValue) {

        // Text is 14sp and gray, capped at three lines with an ellipsis at the end.
        TextView textViewTV = new TextView(_context);
        textViewTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textViewTV.setTextColor(_context.getResources().getColor(
                R.color.gray));
        textViewTV.setMaxLines(3);
        textViewTV.setEllipsize(TextUtils.TruncateAt.END);
        textViewTV.setText(fieldValue);

        RelativeLayout.LayoutParams textValuelp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // One dp in pixels, multiplied into a 6 dp left margin and 2 dp on the other sides. If it
        // comes back as 3 pixels, the margins are 18 and 6 pixels.
        int sideMargin = DensityUtils.dpToPx(_context, 1);

        textValuelp.setMargins(sideMargin * 6, sideMargin * 2,
                sideMargin * 2, sideMargin * 2);
        textViewTV.setLayoutParams(textValuelp);

        return textViewTV;
    }

    /**
     * 显示用户头像统一入口
     *
     * @param mAvatarName
     * @param userHead
     */
    private void showAvatarImg(String mAvatarName, ImageView userHead) {
        // With a non-empty name, the image URL is built from the application's image bucket domain
        // and organization id. A null or empty name takes the branch that works only with the
        // default_avatar drawable.
        if (mAvatarName != null && !"".equals(mAvatarName)) {
            String imgURL = FileDownloader.getImageUrl(
                    WiseApplication.getImgBucketDomain(),
                    WiseApplication.getOrganizationId(), mAvatarName, "w90");

            ImageLoader
                    .loadImage(_context, userHead, imgURL, R.drawable.default_avatar,
                            R.drawable.default_avatar);
        } else {
            r.a(_context).a(R.drawable.default_avatar).a(R.drawable.default_avatar).b(
                    R.drawable.default_avatar).a(userHead);
        }

    }

    /**
     * 设置自定义监听事件
     *
     * @param listener
     */
    public void setOnItemClickListener(DraftRecordItemClickListener listener) {
        // Only affects rows bound after this call; rows already on screen pick it up on their next
        // getView.
        _onItemClickListener = listener;
    }

    /**
     * View点击回调监听
     *
     */
    public interface DraftRecordItemClickListener {
        void onItemClick2(View v, DraftRecordEntity entity);

    }

    /**
     * Opens the named file through a new FileOpenUtils bound to this adapter's context.
     */
    private void selectFileOpenMode(String fileNames) {
        new FileOpenUtils(_context).openFile(_context, fileNames);
    }

    /**
     * 动态生成图片
     *
     * @param fieldValue
     * @return 图片View
     */
    private View buildPictureFieldValueTV(String fieldValue) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The side margins are 10 raw pixels, while the top margin is 10 dp converted to pixels.
        params.leftMargin = 10;
        params.rightMargin = 10;
        params.topMargin = DensityUtils.dpToPx(_context, 10);

        NoScrollGridView gridView = new NoScrollGridView(_context);
        int num = 3;
        int horizontalSpacing = DensityUtils
                .dpToPx(_context, 5);
        int verticalSpacing = DensityUtils
                .dpToPx(_context, 5);

        gridView.setNumColumns(num);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setLayoutParams(params);

        // A blank value leaves the grid without an adapter, so it is added with no cells.
        if (fieldValue != null && !"".equals(fieldValue.trim())) {
            // One field can hold several image paths joined by FileDownloader's separator, and
            // each piece becomes one grid cell.
            String[] photoUrls = fieldValue.split(FileDownloader.SEPARATOR_REGEX);
            showMultiplePhoto(photoUrls, gridView);
        }
        return gridView;
    }

    /**
     * 动态网络获取图片列表
     *
     * @param photoUrls
     *            图片数组
     * @param gridView
     *            图片容器
     */
    private void showMultiplePhoto(final String[] photoUrls, GridView gridView) {

        // A new adapter over the split paths is attached each time a row is bound.
        gridView.setAdapter(new EventListPhotoGridViewAdapter(_context, photoUrls));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The viewer receives the tapped index and the whole path array, so it can open on
                // the chosen image among the others.
                Intent intent = new Intent(_context,
                        EventBigImgsActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("photoUrls", photoUrls);

                _context.startActivity(intent);
            }

        });
    }
}
