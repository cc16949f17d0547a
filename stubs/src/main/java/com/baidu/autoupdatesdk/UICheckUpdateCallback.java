/* Stand-in for Baidu's auto-update SDK (an app store): called when the update screen is done. */
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
	void onCheckComplete();
}
