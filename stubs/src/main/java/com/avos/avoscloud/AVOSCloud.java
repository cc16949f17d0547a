/* Stand-in for the LeanCloud SDK, the cloud service run in-process: the SDK's settings, kept as given. */
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
	public static Context applicationContext;
	public static String applicationId;
	public static String clientKey;
	public static int logLevel;
	public static boolean debugLogEnabled;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void setDebugLogEnabled(boolean enabled) {
		debugLogEnabled = enabled;
	}

	public static void initialize(Context context, String appId, String appKey) {
		applicationContext = context;
		applicationId = appId;
		clientKey = appKey;
	}
}
