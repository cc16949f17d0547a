/*
 * Shows short toasts from any thread and starts activities from any context.
 */
package cn.dorneza.daydayup.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.dorneza.daydayup.ShareApp;

/**
 * 提示和页面跳转
 */
public class ToastUtil {

	public static void showMessage(int resId) {
		showMessage(StringUtil.getString(resId));
	}

	public static void showMessage(int resId, Object... args) {
		showMessage(StringUtil.getString(resId, args));
	}

	/**
	 * 显示提示；非主线程调用时转到主线程
	 */
	public static void showMessage(final String msg) {
		// On the main thread the toast shows immediately. From any other thread it is posted to
		// the main looper, so it appears later and this call returns at once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ShareApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ShareApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void startActivity(Context context, Class<?> cls) {
		startActivity(context, cls, null);
	}

	public static void startActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			// Extras from the bundle are copied onto the intent only when a bundle is given.
			intent.putExtras(bundle);
		}
		// A non-Activity context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
