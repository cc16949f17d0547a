/*
 * Static helpers for the app: location values stored by callers, the package name, keyboard
 * hiding, storage folders, dial and mail intents, group counting, login device info and
 * notification IDs. Most helpers reach the Application through ShareApp.getInstance(), so they
 * need the app to have been created. Only getPackageName falls back to a fixed name when it hasn't
 * been.
 */
package cn.dorneza.daydayup.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.dorneza.daydayup.ShareApp;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 应用工具
 */
public class AppUtil {

	/**
	 * 最近一次定位：纬度
	 */
	public static double LocationX;
	/**
	 * 最近一次定位：经度
	 */
	public static double LocationY;

	/**
	 * Starts at 0 so the first ID handed out is 1; the atomic increment keeps IDs distinct across
	 * threads.
	 */
	private static final AtomicInteger mNid = new AtomicInteger(0);

	/**
	 * 包名；静态常量初始化时应用可能还没创建
	 */
	public static String getPackageName() {
		ShareApp app = ShareApp.getInstance();
		return app == null ? "cn.dorneza.daydayup" : app.getPackageName();
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftInput(Activity activity) {
		// Does nothing if activity is null or no view has focus.
		View view = activity == null ? null : activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 应用存储目录下的文件夹（不存在则创建），路径末尾不带 /
	 */
	public static String getSdCardFloder(String name) {
		Context ctx = ShareApp.getInstance();
		File root = ctx.getExternalFilesDir(null);
		if (root == null) {
			// Uses internal storage when the external files directory isn't available.
			root = ctx.getFilesDir();
		}
		File dir = new File(root, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 打开拨号界面
	 */
	public static void callPhone(Context context, String tel) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		// A non-Activity context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 写邮件；没有可用的邮件应用时返回 false
	 */
	public static boolean sendEmail(Context context, String address) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Checking resolveActivity first returns false instead of throwing when no app handles
		// mailto; the catch returns false if starting still fails.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * 按每组 size 个分组，返回组数（向上取整）
	 */
	public static int getGroupNum(int total, int size) {
		if (total <= 0) {
			return 0;
		}
		// Rounds up by adding size - 1 before dividing. For example, total 10 and size 3 give (10
		// + 2) / 3 = 4 groups. size must be positive.
		return (total + size - 1) / size;
	}

	/**
	 * 在登录参数中加入设备和应用信息
	 */
	public static void getSystemInfo(Map<String, Object> params) {
		String version = "";
		try {
			Context ctx = ShareApp.getInstance();
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.e("getSystemInfo: " + e);
		}
		params.put("DeviceType", "android");
		params.put("DeviceModel", Build.MODEL);
		params.put("OSVersion", Build.VERSION.RELEASE);
		// The version stays empty when the package lookup fails.
		params.put("AppVersion", version == null ? "" : version);
	}

	/**
	 * 新的通知ID
	 */
	public static int getNid() {
		return mNid.incrementAndGet();
	}
}
