/*
 * Receives Baidu location results and routes the address and coordinates, as strings, to a static
 * method of the screen named by tag. fieldName and layoutId are only read for the customizable
 * layout and detail adapter tags, and are passed on as set, or null if never set. A tag that
 * matches no branch drops the result.
 */
package com.velnorel.tubaobao.utils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.velnorel.tubaobao.activity.CustomizableLayoutActivity;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventEditActivity;
import com.velnorel.tubaobao.activity.scanning.ScanQRcodeResultHintActivity;
import com.velnorel.tubaobao.adapter.CustomizableEditListAdapter;

/**
 * 定位结果监听：把定位到的地址和经纬度交给创建它的页面（由tag区分）。没有定位结果时不处理
 */
public class LocationListenerImpl extends BDAbstractLocationListener {

	private final String tag;
	// 自定义布局页面和明细编辑列表：结果写入的位置字段，及明细行的布局ID
	private String fieldName;
	private Integer layoutId;

	public LocationListenerImpl(String tag) {
		this.tag = tag;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setLayoutId(Integer layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Only null and these three failure types are dropped; a result of any other location type
		// is passed on.
		if (location == null || location.getLocType() == BDLocation.TypeCriteriaException
				|| location.getLocType() == BDLocation.TypeNetWorkException
				|| location.getLocType() == BDLocation.TypeServerError) {
			return;
		}
		String address = location.getAddrStr();
		// String.valueOf gives the double's decimal text, e.g. 31.25 becomes "31.25".
		String latitude = String.valueOf(location.getLatitude());
		String longitude = String.valueOf(location.getLongitude());
		// Tags are compared case-sensitively; the scan screen's tag starts with a capital S,
		// unlike the rest.
		if ("eventActivity".equals(tag)) {
			EventActivity.setPositionInfo(address, longitude, latitude);
		} else if ("eventEditActivity".equals(tag)) {
			// locationData is read back as "longitude,latitude" (split[0] is the longitude), and
			// setLocation stores its two coordinates in argument order, so the longitude goes first.
			EventEditActivity.setLocation(address, longitude, latitude);
		} else if ("ScanQRcodeResultHintActivity".equals(tag)) {
			ScanQRcodeResultHintActivity.setCheckInLocation(address, longitude, latitude);
		} else if ("customizableLayoutActivity".equals(tag)) {
			// These two calls take latitude before longitude, the reverse of the three screens
			// above.
			CustomizableLayoutActivity.applyLocationResult(fieldName, address, latitude, longitude);
		} else if ("detailAdapter".equals(tag)) {
			CustomizableEditListAdapter.updateLocationResult(layoutId, fieldName, address, latitude, longitude);
		}
	}
}
