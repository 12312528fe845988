// Stand-in for the Baidu location SDK client (com.baidu.location): not served, and a location is a
// device service. The location comes from a setting: the system properties baidu.location.latitude,
// baidu.location.longitude and baidu.location.address, which setMockLocation also sets. It is
// delivered to the registered listeners on the main looper after start() and requestLocation(),
// as a fix arrives from the device. Without a setting the listeners get a location of type
// TypeCriteriaException (no fix).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	/** The setting every client reads: a test or a person sets the device's position here. */
	public static void setMockLocation(double latitude, double longitude, String address) {
		System.setProperty("baidu.location.latitude", String.valueOf(latitude));
		System.setProperty("baidu.location.longitude", String.valueOf(longitude));
		System.setProperty("baidu.location.address", address);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		deliver();
	}

	public void requestLocation() {
		if (started) {
			deliver();
		}
	}

	public void stop() {
		started = false;
	}

	private void deliver() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A client stopped before the fix arrived gets nothing.
				if (!started) {
					return;
				}
				BDLocation location = currentLocation();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private static BDLocation currentLocation() {
		BDLocation location = new BDLocation();
		String latitude = System.getProperty("baidu.location.latitude");
		String longitude = System.getProperty("baidu.location.longitude");
		if (latitude == null || longitude == null) {
			location.setLocType(BDLocation.TypeCriteriaException);
			return location;
		}
		location.setLatitude(Double.parseDouble(latitude));
		location.setLongitude(Double.parseDouble(longitude));
		location.setAddrStr(System.getProperty("baidu.location.address"));
		location.setLocType(BDLocation.TypeNetWorkLocation);
		return location;
	}
}
