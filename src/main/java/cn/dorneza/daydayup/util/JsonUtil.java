/*
 * Thin static wrappers over fastjson's JSON.parseObject: one takes a plain class, the other a
 * generic Type with parser features.
 */
package cn.dorneza.daydayup.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Type;

/**
 * JSON 解析（fastjson）
 */
public class JsonUtil {

	public static <T> T parseObject(String text, Class<T> clazz) {
		return JSON.parseObject(text, clazz);
	}

	public static <T> T parseObject(String text, Type type, Feature... features) {
		return JSON.parseObject(text, type, features);
	}
}
