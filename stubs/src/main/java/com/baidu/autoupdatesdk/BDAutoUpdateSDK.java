/* Stand-in for Baidu's auto-update SDK (an app store): there is never an update, so both calls answer at once. */
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {
	/** 检查更新：无更新 (null, null) */
	public static void cpUpdateCheck(Context context, CPCheckUpdateCallback callback) {
		// Answers synchronously on the caller's thread, unlike the SDK, which answers after its
		// network check.
		callback.onCheckUpdateCallback(null, null);
	}

	/** 更新界面：无更新，直接完成 */
	public static void uiUpdateAction(Context context, UICheckUpdateCallback callback) {
		callback.onCheckComplete();
	}
}
