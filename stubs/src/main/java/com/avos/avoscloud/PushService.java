/* Stand-in for the LeanCloud SDK, the cloud service run in-process: push settings, kept as given. */
package com.avos.avoscloud;

import android.content.Context;

public class PushService {
	public static Context defaultCallbackContext;
	public static Class<?> defaultCallbackActivity;

	public static void setDefaultPushCallback(Context context, Class<?> activityClass) {
		defaultCallbackContext = context;
		defaultCallbackActivity = activityClass;
	}
}
