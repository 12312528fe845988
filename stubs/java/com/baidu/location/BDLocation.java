// Stand-in for the Baidu location SDK result (com.baidu.location): not served. It carries the
// position and address text that the stand-in LocationClient reads from its setting. There is no
// reverse geocoding, so city, province and points of interest are absent.
package com.baidu.location;

import java.util.List;

public class BDLocation {

	/** No fix could be made. */
	public static final int TypeCriteriaException = 62;
	/** A fix from the network locator. */
	public static final int TypeNetWorkLocation = 161;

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
