/* Stand-in for Baidu's location SDK (a device): start() reads Android's last known fix and Geocoder address. */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption;
	private volatile boolean mStarted;

	public LocationClient(Context context) {
		mContext = context;
	}

	/**
	 * The option is stored but never read, so no scan interval or coordinate type applies and the
	 * fix keeps Android's coordinates, where the SDK returns them in the requested coordinate
	 * type.
	 */
	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void stop() {
		mStarted = false;
	}

	/** 取最近一次定位，有则在主线程交给所有监听者；没有定位则不回调 */
	public void start() {
		mStarted = true;
		LocationManager lm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		for (String provider : lm.getProviders(true)) {
			try {
				fix = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// 无定位权限：当作没有定位
			}
			if (fix != null)
				break;
		}
		if (fix == null)
			return;
		String addr = null;
		String city = null;
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(mContext).getFromLocation(
						fix.getLatitude(), fix.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					addr = list.get(0).getAddressLine(0);
					city = list.get(0).getLocality();
				}
			} catch (Exception e) {
				// 无地址
			}
		}
		final BDLocation location = new BDLocation(fix.getLatitude(),
				fix.getLongitude(), addr, city, fix.getBearing());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted)
					return;
				// 监听者可能在回调中调用 stop()，所以先复制再逐个通知
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners))
					l.onReceiveLocation(location);
			}
		});
	}
}
