/*
 * The LocationClient field stays null until initialize runs, and startMonitor and stopMonitor
 * check for that, doing nothing before it. initialize registers one listener that filters out
 * failures before the callback, and asks for GPS, bd09ll coordinates and full address text. isFix
 * is a stricter static test that accepts only the five fix types.
 */
package com.velnorel.tubaobao.utils.id;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位的封装：initialize() 之后 startMonitor() 开始定位，每个定位结果交给回调，stopMonitor() 停止
 */
public class BdLocationHelper {

	public interface LocationCallback {
		void onLocationReceived(BDLocation location);
	}

	private final Context context;
	private final LocationCallback callback;
	private LocationClient locationClient;

	/** Whether the result is a position fix (satellite, network, cached or offline), not a failure. */
	public static boolean isFix(BDLocation location) {
		if (location == null) {
			return false;
		}
		int type = location.getLocType();
		return type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation
				|| type == BDLocation.TypeOffLineLocation || type == BDLocation.TypeCacheLocation
				|| type == BDLocation.TypeOffLineLocationNetworkFail;
	}

	public BdLocationHelper(Context context, LocationCallback callback) {
		// Kept as the application context, so the client holds no Activity.
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	public void initialize() {
		locationClient = new LocationClient(context);
		locationClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// The same three failure types as in LocationListenerImpl are dropped; other types
				// that isFix rejects still reach the callback.
				if (location != null && location.getLocType() != BDLocation.TypeCriteriaException
						&& location.getLocType() != BDLocation.TypeNetWorkException
						&& location.getLocType() != BDLocation.TypeServerError) {
					callback.onLocationReceived(location);
				}
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// "all" asks for address text with each result.
		option.setAddrType("all");
		locationClient.setLocOption(option);
	}

	public void startMonitor() {
		if (locationClient != null) {
			locationClient.start();
			// requestLocation asks for a result right after start.
			locationClient.requestLocation();
		}
	}

	public void stopMonitor() {
		if (locationClient != null) {
			locationClient.stop();
		}
	}
}
