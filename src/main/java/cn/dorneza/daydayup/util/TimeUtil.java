/*
 * Formats and parses dates with SimpleDateFormat in the US locale and renders post times relative
 * to now.
 */
package cn.dorneza.daydayup.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具，默认格式 yyyy-MM-dd HH:mm:ss
 */
public class TimeUtil {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String getDateTimeNow() {
		return getDateTimeNow(DEFAULT_PATTERN);
	}

	public static String getDateTimeNow(String pattern) {
		// SimpleDateFormat is not thread-safe, so each call builds its own formatter instead of
		// sharing one.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat(DEFAULT_PATTERN, Locale.US).format(date);
	}

	/**
	 * 按默认格式解析，失败返回 null
	 */
	public static Date parseDate(String str) {
		try {
			return new SimpleDateFormat(DEFAULT_PATTERN, Locale.US).parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 发布时间的相对显示：刚刚、N分钟前、N小时前、N天前，30天以上显示日期
	 */
	public static String converTime(String time) {
		Date date = parseDate(time);
		if (date == null) {
			// Text that can't be parsed is shown as it came, and null becomes empty.
			return time == null ? "" : time;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		// Times in the future give a negative diff and also show "刚刚". Example: 90 minutes ago is
		// 5,400,000 ms, which is at least HOUR but below DAY, so 5,400,000 / 3,600,000 = 1 gives
		// "1小时前".
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		} else if (diff < 30 * DAY) {
			return diff / DAY + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/**
	 * 毫秒时间戳转文本；pattern 为空时用默认格式
	 */
	public static String TimestampToString(long ms, String pattern) {
		if (StringUtil.isEmpty(pattern)) {
			pattern = DEFAULT_PATTERN;
		}
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
	}
}
