/*
 * Static logging front over android.util.Log. Every call is dropped unless isDebug is true, and
 * the one-argument forms use the shared tag.
 */
package cn.dorneza.daydayup.util;

import android.util.Log;

/**
 * 日志：只在调试模式下输出
 */
public class LogUtil {

	/**
	 * Off by default, so nothing is logged until this is set to true.
	 */
	public static boolean isDebug = false;

	private static final String TAG = "daydayup";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, msg);
	}
}
