// Stand-in for the Baidu location SDK result (com.baidu.location): not served. It carries the
// position and address text that the stand-in LocationClient reads from its setting. There is no
// reverse geocoding, so city, province and points of interest are absent.
package com.baidu.location;

import java.util.List;

public class BDLocation {

	/** A fix from satellites. */
	public static final int TypeGpsLocation = 61;
	/** No fix could be made. */
	public static final int TypeCriteriaException = 62;
	/** The network failed before a fix was made. */
	public static final int TypeNetWorkException = 63;
	/** A fix kept from an earlier request. */
	public static final int TypeCacheLocation = 65;
	/** An offline fix from the device's cache. */
	public static final int TypeOffLineLocation = 66;
	/** An offline fix made after the network failed. */
	public static final int TypeOffLineLocationNetworkFail = 68;
	/** A fix from the network locator. */
	public static final int TypeNetWorkLocation = 161;
	/** The location server failed to make a fix. */
	public static final int TypeServerError = 167;

	private int locType;
	private double latitude;
	private double longitude;
	private String addrStr;

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}

	public String getCity() {
		return null;
	}

	public String getProvince() {
		return null;
	}

	public List<Poi> getPoiList() {
		return null;
	}
}
