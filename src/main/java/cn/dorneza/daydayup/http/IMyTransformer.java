/*
 * Hook that AqClient applies to a parsed response before its listener gets it.
 */
package cn.dorneza.daydayup.http;

public interface IMyTransformer<T> {
   
	void transform(T t);

}
