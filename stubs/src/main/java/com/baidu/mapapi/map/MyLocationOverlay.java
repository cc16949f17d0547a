/* Stand-in for Baidu's map SDK (a renderer): the "my location" layer keeps its data; draws nothing. */
package com.baidu.mapapi.map;

public class MyLocationOverlay {
	private final MapView mMapView;
	private LocationData mData;
	private boolean mCompass;

	public MyLocationOverlay(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Only a flag here, where the SDK draws a compass.
	 */
	public void enableCompass() {
		mCompass = true;
	}

	public void setData(LocationData data) {
		mData = data;
	}

	public LocationData getMyLocation() {
		return mData;
	}
}
