/* Stand-in for Baidu's map SDK (a renderer): keeps its markers; taps come only from callers. */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> {
	private final List<T> mItems = new ArrayList<T>();
	private final Drawable mMarker;
	private final MapView mMapView;

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mMarker = defaultMarker;
		mMapView = mapView;
	}

	public void addItem(T item) {
		mItems.add(item);
	}

	public T getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	/** 点中第 index 个标记 */
	public boolean onTap(int index) {
		return false;
	}

	/** 点中地图空白处 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
