/*
 * Plain event object carrying the hashCode of the page to refresh and the HTTP result that
 * triggered the refresh.
 */
package cn.dorneza.daydayup.events;

import cn.dorneza.all.model.HttpStatus;

/**
 * 数据变化事件：Target 为要刷新的页面（类的 hashCode）
 */
public class DataChangeEvent {

	public int Target;

	public HttpStatus Result2;

	public DataChangeEvent(int target, HttpStatus result2) {
		Target = target;
		Result2 = result2;
	}
}
