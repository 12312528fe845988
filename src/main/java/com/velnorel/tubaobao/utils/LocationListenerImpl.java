package com.velnorel.tubaobao.utils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.velnorel.tubaobao.activity.crm.event.EventActivity;
import com.velnorel.tubaobao.activity.crm.event.EventEditActivity;

/**
 * 定位结果监听：把定位到的地址和经纬度交给创建它的页面（由tag区分）。没有定位结果时不处理
 */
public class LocationListenerImpl extends BDAbstractLocationListener {

	private final String tag;

	public LocationListenerImpl(String tag) {
		this.tag = tag;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null || location.getLocType() == BDLocation.TypeCriteriaException) {
			return;
		}
		String address = location.getAddrStr();
		String latitude = String.valueOf(location.getLatitude());
		String longitude = String.valueOf(location.getLongitude());
		if ("eventActivity".equals(tag)) {
			EventActivity.setPositionInfo(address, longitude, latitude);
		} else if ("eventEditActivity".equals(tag)) {
			// locationData is read back as "longitude,latitude" (split[0] is the longitude), and
			// setLocation stores its two coordinates in argument order, so the longitude goes first.
			EventEditActivity.setLocation(address, longitude, latitude);
		}
	}
}
