/* Stand-in for Baidu's location SDK (a device): receives the fixes LocationClient reads from Android. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
