/* Stand-in for Baidu's map SDK (a renderer): network and key state callbacks (never called here). */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
