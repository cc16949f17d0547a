/*
 * Listener that AqClient calls when a request starts, then on success or failure.
 */
package cn.dorneza.daydayup.http;

public interface IAqCallBack<T> {
    
	void onHttpStarted();
    
    void onHttpSuccess(T t);
    
    void onHttpFailure(Exception ex);

}
