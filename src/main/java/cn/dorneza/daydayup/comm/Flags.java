/*
 * Compile-time switches for debug, database persistence, bug tracking and the internal decoder.
 */
package cn.dorneza.daydayup.comm;

public final class Flags {

	public static final boolean DEBUG = true;

	/**
	 * 是否打开数据库持久化
	 */      
	public static final boolean ENABLE_DB_PERSISTENCE = true;

	/**
	 * 是否打开错误反馈
	 */
	public static final boolean ENABLE_BUG_TRACKING = false;
	
	public static final boolean USE_INTERNAL_DECODER = false;

}
