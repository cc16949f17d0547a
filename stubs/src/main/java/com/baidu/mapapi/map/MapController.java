/* Stand-in for Baidu's map SDK (a renderer): keeps the centre and zoom it is given. */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private GeoPoint center;
	private boolean clickEnabled;
	float zoom = 12;

	MapController() {
	}

	public void enableClick(boolean enable) {
		clickEnabled = enable;
	}

	public void setZoom(float level) {
		zoom = level;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	/** 无动画：直接移到该点 */
	public void animateTo(GeoPoint point) {
		center = point;
	}

	public GeoPoint getCenter() {
		return center;
	}
}
