/* Stand-in for Baidu's map SDK (a renderer): keeps the shown bubble and its point; draws nothing. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	private final MapView mMapView;
	private Bitmap[] mBitmaps;
	private GeoPoint mPoint;
	private int mYOffset;
	private boolean mShowing;

	/** listener：点击回调（此处未用，可为 null） */
	public PopupOverlay(MapView mapView, Object listener) {
		mMapView = mapView;
	}

	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		mBitmaps = bitmaps;
		mPoint = point;
		mYOffset = yOffset;
		mShowing = true;
		mMapView.invalidate();
	}

	public void hidePop() {
		mShowing = false;
		mMapView.invalidate();
	}

	public boolean isShowing() {
		return mShowing;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
