/*
 * Photo field that lays out photos in a flow layout ahead of an add button and keeps the field's
 * value as text in a hidden TextView. setValue writes that text and updates the change flag, and
 * getValue and getIdValue read it back. setIdValue adds a photo loaded from a URL and records the
 * URL in a separator-joined buffer and a list. Tapping a photo opens a full-screen viewer at that
 * photo, built from the buffer. The buffer and list are kept apart from the hidden field's text,
 * so changing one does not change the other.
 */
package com.velnorel.tubaobao.layout.components.customizable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.crm.event.EventBigImgsActivity;
import com.velnorel.tubaobao.model.PictureUrl;
import com.velnorel.tubaobao.utils.DensityUtils;
import com.velnorel.tubaobao.utils.ImageUtils;
import com.velnorel.tubaobao.utils.loader.FileDownloader;
import com.velnorel.tubaobao.widget.FlowLayout;
import com.velnorel.tubaobao.widget.multimedia.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义布局下的输入显示组件：图像显示与图像输入组件
 */
public class PictureComponent extends MobileBaseLayoutComponent {
    private Context _context;
    /**
     * Holds the photo views, with the add button kept as the last child.
     */
    protected FlowLayout _flowLayout;
    private LinearLayout _photoShowLay;
    private TextView _pictureUrlField;
    private HorizontalScrollView _scrollView;

    private ProgressBar _progressBar;
    /**
     * Each added photo's path followed by FileDownloader.ITEM_SEPARATOR, in the order added; the
     * viewer splits this string to get its URL array.
     */
    private StringBuffer photoBuffer = new StringBuffer();
    /**
     * The same paths as photoBuffer, kept as a list; both start empty for each instance.
     */
    private ArrayList<String> photoList = new ArrayList<String>();

    // 控件属性
    private String _lookupEntity;

    private ImageView _photoAddImg;

    public PictureComponent(Context context, String entityName, String fieldName,
                            String fieldLabel, List<PictureUrl> picUrlList, boolean isAlreadyExitst,
                            boolean isInSearchModel, Boolean readonly, Boolean required,
                            ScrollView scrollView, String hint) {
        super(context, entityName, fieldName, fieldLabel, readonly, required, hint);
        initChildrenView(context, entityName, readonly, picUrlList, isAlreadyExitst, isInSearchModel, scrollView);
        _layout.addView(_labelText);
        _layout.addView(_photoShowLay);
        // Read-only rows hide the add button, so only the photos already present are shown.
        if (readonly) {
            _photoAddImg.setVisibility(View.GONE); // 就不显示照片添加按钮了
            _flowLayout.setFocusable(false);
        }

        // 添加一个默认隐藏的TextView，用来保存图片url字符串，getValue从中取值
        _pictureUrlField = new TextView(context);
        // Holds the field's value; hidden so it stores the text without taking up space in the
        // row.
        _pictureUrlField.setVisibility(View.GONE);
        _layout.addView(_pictureUrlField);
        photoList.clear();
        photoBuffer.delete(0, photoBuffer.length());
    }


    @Override
    protected void setInputStyle(Context _context2, LinearLayout layout) {
        // 设置整个条目的高度 是多少 dp
        int allHeight = DensityUtils.dip2px(_context2, 72);
        // The row takes weight 2 and is at least 72 dp high, and the label is set to the same 72
        // dp height.
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
        _layout.setLayoutParams(newParams);
        _layout.setMinimumHeight(allHeight);
        _labelText.setHeight(allHeight);
    }

    /**
     * 初始化布局样式
     */
    private void initChildrenView(Context context, String lookupEntityName,
                                  Boolean readonly, List<PictureUrl> picUrlList, boolean isAlreadyExitst,
                                  final boolean isInSearchModel, ScrollView scrollView) {
        buildFieldLabelTV(context);
        _lookupEntity = lookupEntityName;
        _context = context;

        // 详情显示页面布局
        _photoShowLay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.picture_input_field_layout, null);
        _flowLayout = (FlowLayout) _photoShowLay.findViewById(R.id.picture_input_field_layout_photo_lay);
        _photoAddImg = (ImageView) _photoShowLay.findViewById(R.id.picture_input_field_layout_photo_container_add);
        _progressBar = (ProgressBar) _photoShowLay.findViewById(R.id.picture_input_field_layout_progressbar);

        // The photo area takes weight 1.5 when read-only and 2.0 when editable, which sets its
        // share of the row next to the label.
        if (readonly) {
            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f);
            _photoShowLay.setLayoutParams(newParams);
        } else {
            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
            _photoShowLay.setLayoutParams(newParams);
        }
        _photoShowLay.setBackgroundColor(Color.WHITE);

        // _scrollView is looked up only when a ScrollView is passed in; otherwise it stays null.
        if (scrollView != null)
            _scrollView = (HorizontalScrollView) _photoShowLay
                    .findViewById(R.id.picture_input_field_layout_photo_inner_scroll);

    }

    public FlowLayout getFlowLayout() {
        return _flowLayout;
    }

    public LinearLayout getPhotoShowLay() {
        return _photoShowLay;
    }

    public ImageView getPhotoAddImg() {
        return _photoAddImg;
    }

    public ProgressBar getProgressBar() {
        return _progressBar;
    }

    public TextView getPictureUrlField() {
        return _pictureUrlField;
    }

    public String getLookupEntity() {
        return _lookupEntity;
    }

    @Override
    public void requestFocus() {

    }

    @Override
    public String getValue() {
        // 获得图片url字符串
        String fieldValue = _pictureUrlField.getText().toString();
        return fieldValue;
    }

    /**
     * 这个方法用来在子组件赋值
     */
    @Override
    public void setValue(String fieldValue) {
        _pictureUrlField.setText(fieldValue);

        // A null value clears the change flag; otherwise the flag is set exactly when the text
        // differs from the initial value.
        if (fieldValue != null && !fieldValue.equals(getInitialValue())) {
            setIsChangeValue(true);
        } else {
            setIsChangeValue(false);
        }
    }

    public String getIdValue() {
        return _pictureUrlField.getText().toString();
    }

    /**
     * 根据获得到的ImageUrl来进行子组件赋值
     */
    public void setIdValue(String fileUrl) {
        // Passes "fileUri" so the photo is loaded from its URL instead of being decoded from a
        // local file.
        addPhotoToContainer(_flowLayout, fileUrl, "fileUri");
    }

    @Override
    public void setHint(String hint) {

    }

    /**
     * 把照片添加到容器里
     */
    private void addPhotoToContainer(FlowLayout container, String photoData,
                                    String photoType) {
        // The path is recorded before the view is built, so it is already in the viewer's array
        // when the photo is tapped. The new view is inserted at childCount - 1, just before the
        // add button, so the container must already hold at least that button.
        photoBuffer.append(photoData + FileDownloader.ITEM_SEPARATOR);
        photoList.add(photoData);
        PhotoView photoView = new PhotoView(_context);
        // Local files are decoded down-sampled to 480 by 800; any other type string leaves the
        // view without an image.
        if (photoType.equals("localFilePath")) {
            photoView.setImageBitmap(ImageUtils.decodeSampledBitmap(photoData,
                    480, 800));
        } else if (photoType.equals("fileUri")) {
            photoView.setImageUrl(photoData);
        }
        photoView.setOnClickListener(new FlowContainerItemSeeBigImgsOnClickListener(
                photoData));
        //添加至容器，且添加至+按钮的左边
        container.addView(photoView, container.getChildCount() - 1);
    }

    /**
     * Returns the live buffer, so anything a caller appends to it also reaches the viewer.
     */
    public StringBuffer getInitPhotoBuffer() {
        return photoBuffer;
    }

    public ArrayList<String> getInitPhotoList() {
        return photoList;
    }

    class FlowContainerItemSeeBigImgsOnClickListener implements
            View.OnClickListener {
        private String photoPath;

        FlowContainerItemSeeBigImgsOnClickListener(String photoPath) {
            this.photoPath = photoPath;
        }

        @Override
        public void onClick(View view) {
            // Stays 0 when no URL matches, so the viewer then opens at the first photo.
            int targetPosFlag = 0;
            // Matches by the file name after the last "/", and the loop keeps the last match; e.g.
            // with entries "a/x.jpg" and "b/y.jpg", tapping "b/y.jpg" gives position 1, while two
            // photos both named x.jpg each open at the later one.
            String fileName = photoPath.substring(photoPath.lastIndexOf("/") + 1);
            final String[] photoUrls = photoBuffer
                    .toString().split(FileDownloader.SEPARATOR_REGEX);
            for (int i = 0; i < photoUrls.length; i++) {
                if (photoUrls[i].endsWith(fileName)) {
                    targetPosFlag = i;
                }
            }
            Intent intent = new Intent(_context, EventBigImgsActivity.class);
            intent.putExtra("position", targetPosFlag);
            intent.putExtra("photoUrls", photoUrls);
            _context.startActivity(intent);

        }
    }


}
