/*
 * Small string helpers. The resource lookups go through the ShareApp instance. getSpannable and
 * getChatString pass text through unchanged, except that a null chat text becomes an empty string.
 */
package cn.dorneza.daydayup.util;

import android.widget.TextView;

import cn.dorneza.daydayup.ShareApp;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * null 或空串
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 读取应用的字符串资源
	 */
	public static String getString(int resId) {
		return ShareApp.getInstance().getString(resId);
	}

	/**
	 * 读取应用的格式化字符串资源
	 */
	public static String getString(int resId, Object... args) {
		return ShareApp.getInstance().getString(resId, args);
	}

	/**
	 * 在控件中显示文本
	 */
	public static void getSpannable(TextView view, String text) {
		view.setText(text);
	}

	/**
	 * 聊天消息在通知中显示的文字
	 */
	public static String getChatString(String text) {
		return text == null ? "" : text;
	}
}
