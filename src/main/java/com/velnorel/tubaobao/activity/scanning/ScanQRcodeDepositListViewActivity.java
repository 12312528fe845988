/*
 * Lists deposit records found by a scan, one card per record. initData unpacks the intent bundle,
 * then calls addDepositItem for each data map. addDepositItem walks the entity's section rows and
 * cells and adds a label/value line for every non-empty field, after formatCellValue normalizes
 * dates and locations. It then appends the card to contentLayout. Tapping a card opens the generic
 * entity page for that deposit, passing its id, a state flag and, when the scan came from the
 * deposit flow, a marker.
 */
package com.velnorel.tubaobao.activity.scanning;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.tubaobao.R;
import com.velnorel.tubaobao.activity.BaseActivity;
import com.velnorel.tubaobao.activity.customizable.GenericHomePageActivity;
import com.velnorel.tubaobao.layout.components.customizable.Cell;
import com.velnorel.tubaobao.layout.components.customizable.Row;
import com.velnorel.tubaobao.model.CustomizableListViewJsonEntity;
import com.velnorel.tubaobao.utils.DateFormatUtil;
import com.velnorel.tubaobao.utils.loader.FileDownloader;

import java.util.Date;
import java.util.Map;

/**
 * 扫描二维码下定界面（划分多个Item显示）
 */
public class ScanQRcodeDepositListViewActivity extends BaseActivity {

	/** 返回按钮 */
	private ImageView backButton;
	// 通用的ListView的JSON实体
	private CustomizableListViewJsonEntity depositEntity;
	// 存放下定内容
	private LinearLayout contentLayout;
	// 新保存的相应的下定ID
	private String xbkId;
	// 对应的订单Id
	private String skId;
	// 从那个操作界面发起的扫码操作
	private String scanAction = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_qrcode_deposit_list_view_activity);
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.scan_qrcode_deposit_list_view_activity_title_back_btn);
		contentLayout = (LinearLayout) findViewById(R.id.scan_qrcode_deposit_list_view_activity_under_deposit_content_lay);
	}

	private void initData() {
		// The bundle must carry the entity under "depositClvjEntity": its data list decides how
		// many cards are built, and its section decides which fields each card shows.
		Bundle bundle = getIntent().getExtras();
		this.depositEntity = (CustomizableListViewJsonEntity) bundle.get("depositClvjEntity");
		xbkId = bundle.getString("xbkIdValue");
		skId = bundle.getString("skIdValue");
		this.scanAction = bundle.getString("scanFromAction");
		// Cards are added in list order, so records appear in the order the entity holds them; an
		// empty list leaves contentLayout empty.
		for (Map<String, String> map : depositEntity.getDataList()) {
			addDepositItem(map);
		}
	}

	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 添加一个下定内容Item
	 */
	private void addDepositItem(Map<String, String> map) {
		// Inflated without a parent, so the root's own layout_ attributes are not applied;
		// contentLayout gives it default params when it is added below.
		View view = LayoutInflater.from(this).inflate(R.layout.scan_qrcode_result_hint_activity_under_deposit_item_build_layout, null);
		LinearLayout contentItemLayout = view.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_layout);
		// 遍历外观的字段
		for (Row r : depositEntity.getSection().getRows()) {
			for (Cell c : r.getCells()) {
				// Fields are looked up by the cell's name, so a cell whose name is absent from the
				// map is skipped, the same as an empty value.
				String value = map.get(c.getName());
				if (value != null && !"".equals(value)) { // 不为空才显示
					View contentView = LayoutInflater.from(this).inflate(R.layout.scan_qrcode_result_hint_activity_under_deposit_item_cell_build_layout, null);
					TextView label = contentView.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_label_tv);
					TextView valueValue = contentView.findViewById(R.id.scan_qrcode_result_hint_activity_under_deposit_item_value_tv);
					// 格式化
					value = formatCellValue(c, value);
					label.setText(c.getLabel());
					valueValue.setText(value);
					contentItemLayout.addView(contentView);
				}
			}
		}
		contentLayout.addView(view);

		// Both keys are read once here and captured by the listener, so each card opens its own
		// record.
		final String djId = map.get("c__djId"); // 主键ID：下定ID
		final String statusValue = map.get("c__zhuangtai-value"); // 下定状态
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                Intent intent = new Intent(ScanQRcodeDepositListViewActivity.this, GenericHomePageActivity.class);
                intent.putExtra("entityName", "e__dj");
                intent.putExtra("entityId", djId);
                // 下定状态
                if (statusValue != null && "0".equals(statusValue)) {
                    intent.putExtra("djjsStateValue", false);
                } else {
                    intent.putExtra("djjsStateValue", true);
                }
                if ("dingjin".equals(scanAction)) {
                    // 从订单下定发起的扫码操作
                    intent.putExtra("isScanCodeWithUnderDeposit", true);
                }
                startActivity(intent);
			}
		});
	}

	/**
	 * 格式化字段值
	 */
	private String formatCellValue(Cell c, String value) {
		// A date cell holds either an epoch-millisecond timestamp or a formatted string. A value
		// without "-" is taken as a timestamp, and the cell length (1 to 6) picks how many parts
		// are shown, from year down to seconds.
		if ("date".equalsIgnoreCase(c.getType()) || c.getType().equalsIgnoreCase("datetime")) { // 日期
			if (value != null && !"".equals(value.trim()) && value.indexOf("-") == -1) {
				// 时间戳：按长度格式化，长度未知时为空
				Date date = new Date(Long.valueOf(value));
				String formatted = "";
				if (c.getLength() == 1) { // 年
					formatted = DateFormatUtil.formatYear(date);
				} else if (c.getLength() == 2) { // 年月
					formatted = DateFormatUtil.formatYearMonth(date);
				} else if (c.getLength() == 3) { // 年月日
					formatted = DateFormatUtil.formatDate(date);
				} else if (c.getLength() == 4) { // 年月日时
					formatted = DateFormatUtil.formatDateHour(date);
				} else if (c.getLength() == 5) { // 年月日时分
					formatted = DateFormatUtil.formatDateMinute(date);
				} else if (c.getLength() == 6) { // 年月日时分秒
					formatted = DateFormatUtil.formatDateTime(date);
				}
				value = formatted;
			} else {
				// Formatted strings are cut to a prefix of 4, 7, 10, 13, 16 or 19 characters,
				// matching year through seconds in a yyyy-MM-dd HH:mm:ss layout. Shorter values
				// and other lengths are kept whole.
				if (c.getLength() == 1) { // 年
					value = value.length() > 4 ? value.substring(0, 4) : value;
				} else if (c.getLength() == 2) { // 年月
					value = value.length() > 7 ? value.substring(0, 7) : value;
				} else if (c.getLength() == 3) { // 年月日
					value = value.length() > 10 ? value.substring(0, 10) : value;
				} else if (c.getLength() == 4) { // 年月日时
					value = value.length() > 13 ? value.substring(0, 13) : value;
				} else if (c.getLength() == 5) { // 年月日时分
					value = value.length() > 16 ? value.substring(0, 16) : value;
				} else if (c.getLength() == 6) { // 年月日时分秒
					value = value.length() > 19 ? value.substring(0, 19) : value;
				}
			}
		} else if ("location".equalsIgnoreCase(c.getType())) { // 所在地区
			if (value != null && !"".equals(value.trim())) {
				// 分隔后取第一段
				String[] values = value.split(FileDownloader.LOCATION_SPLIT_REGEX);
				value = values[0];
			}
		}
		return value;
	}

}
