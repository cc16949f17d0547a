/* Stand-in for Baidu's map SDK (a renderer): a plain view that keeps its controller and overlays; draws no map. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController mController = new MapController();
	private final List<Object> mOverlays = new ArrayList<Object>();
	private boolean mZoomControls;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFEFEBE3);
	}

	public MapController getController() {
		return mController;
	}

	/**
	 * Only stored, so no zoom buttons appear, unlike the SDK's built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
		mZoomControls = on;
	}

	public List<Object> getOverlays() {
		return mOverlays;
	}

	public void refresh() {
		invalidate();
	}

	public void destroy() {
		mOverlays.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		GeoPoint c = mController.getCenter();
		if (c != null) {
			outState.putInt("map_lat_e6", c.getLatitudeE6());
			outState.putInt("map_lng_e6", c.getLongitudeE6());
		}
		outState.putFloat("map_zoom", mController.zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state.containsKey("map_lat_e6"))
			mController.setCenter(new GeoPoint(state.getInt("map_lat_e6"),
					state.getInt("map_lng_e6")));
		mController.setZoom(state.getFloat("map_zoom", mController.zoom));
	}
}
