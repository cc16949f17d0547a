/*
 * Wraps AQuery as a fluent per-request builder: cache, refresh, jsonType and transformer set
 * fields on the instance, and get and post all lead into dohttpRequest. dohttpRequest copies those
 * settings, adds the stored userToken, and installs a Transformer that decodes the response bytes
 * and parses the JSON into the requested type. The parsed object goes to jsonCallback. It either
 * hands the object to the IAqCallBack or, when the server reports the session as timed out, logs
 * in again with the saved credentials and resends the same AjaxCallback with the new token. The
 * static isRelogin flag is shared by every instance, so only one re-login runs at a time.
 */
package cn.dorneza.daydayup.http;

import android.content.Context;

import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.all.model.LoginInfo_New;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.JsonUtil;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AqClient extends AQuery {

	public AqClient(Context context) {
		super(context);
		// AQuery's debug logging follows the app's isDebug resource flag; the setting is static,
		// so each new instance sets it again.
		AQUtility.setDebug(context.getResources().getBoolean(R.bool.isDebug));
	}
	
	boolean fileCache = false;
	boolean refreshData = false;
	/**
	 * Cache lifetime in milliseconds, used only while fileCache is on; it is 30 s by default and
	 * is set back to that after each cached request.
	 */
	long expireTime = 30 * 1000;
	/**
	 * Parse target used when no Type is set; mBackType, a full Type such as a parameterized list,
	 * wins when both are set.
	 */
	Class<?> mJsonType;
	Type mBackType;
	/**
	 * Hook run on the parsed result before the listener gets it; it is cleared after each request,
	 * like the type fields.
	 */
	IMyTransformer<?> myTransformer ;

	/**
	 * Static, so shared by all instances: it is true while a re-login request is in flight, and
	 * during that time other timed-out responses fail at once.
	 */
	private static boolean isRelogin = false;

	public static AqClient with(Context context) {
		return new AqClient(context);
	}

	public AqClient cache(boolean isCache) {
		fileCache = isCache;
		return this;
	}

	/**
	 * Only a positive expire replaces expireTime; zero or a negative value keeps the current
	 * lifetime but still turns caching on.
	 */
	public AqClient cache(long expire) {
		if (expire > 0) {
			expireTime = expire;
		}
		cache(true);
		return this;
	}

	/**
	 * Unlike the cache and type settings, this flag is not reset after a request, so it stays on
	 * for later calls on the same instance.
	 */
	public AqClient refresh(boolean isRefresh) {
		refreshData = isRefresh;
		return this;
	}
	
	public <T> AqClient jsonType(Class<T> jsonType) {
		mJsonType = jsonType;
		return this;
	}
	
	public <T> AqClient jsonType(Type jsonType) {
		mBackType = jsonType;
		return this;
	}
	
	public AqClient transformer(IMyTransformer<?> transformer) {
		myTransformer = transformer;
		return this;
	}

	public void get(String url) {
		get(url, null, null);
	}

	public void get(String url, IAqCallBack<Object> listener) {
		get(url, null, listener);
	}

	public void get(String url, Map<String, Object> params) {
		get(url, params, null);
	}

	public <T> void get(String url, Map<String, Object> params,
			IAqCallBack<T> listener) {
    	dohttpRequest(url, params, listener, AQuery.METHOD_GET);
	}

	public void get_WithCache(String url) {
		get_WithCache(url, null, null);
	}

	public <T> void get_WithCache(String url, IAqCallBack<T> listener) {
		get_WithCache(url, null, listener);
	}

	public void get_WithCache(String url, Map<String, Object> params) {
		get_WithCache(url, params, null);
	}

	public <T> void get_WithCache(String url, Map<String, Object> params,
			IAqCallBack<T> listener) {
		cache(true);
		get(url, params, listener);
	}

	public <T> void post(String url) {
		post(url, null, null);
	}

	public <T> void post(String url, IAqCallBack<T> listener) {
		post(url, null, listener);
	}

	public <T> void post(String url, Map<String, Object> params,
			IAqCallBack<T> listener) {
    	dohttpRequest(url, params, listener, AQuery.METHOD_POST);
	}

	public <T> void post_WithCache(String url,
			IAqCallBack<T> listener) {
		post_WithCache(url, null, listener);
	}

	public <T> void post_WithCache(String url,
			Map<String, Object> params, IAqCallBack<T> listener) {
		cache(true);
		post(url, params, listener);
	}
    
    @SuppressWarnings("unchecked")
    public <X> void dohttpRequest(final String url, Map<String, Object> params, final IAqCallBack<X> listener, final int method){

        // Called synchronously, before anything is sent.
        if(listener != null) listener.onHttpStarted();    
        
		// The builder fields are copied into finals because they are cleared at the end of this
		// method, while the anonymous callback and transformer still need them later.
		final Class<?> jsonType = mJsonType;
		final Type backType = mBackType;
		// One-slot holder that lets the async override reattach the same transformer when this
		// callback is sent again after a re-login.
		final Transformer[] kept = new Transformer[1];
        AjaxCallback<Object> callback = new AjaxCallback<Object>(){
			@Override
			public void async(Context context) {
				// AQuery drops the transformer after each callback: a request repeated after re-login needs it back
				transformer(kept[0]);
				super.async(context);
			}

			@Override
			public void callback(String url, Object obj, AjaxStatus status) {
				if (listener != null){
					if (jsonType != null){
						jsonCallback(url, obj, status, listener, jsonType, this);
					} else {
						jsonCallback(url, obj, status, listener, null, this);
					}
				}
			}         	
        };
		if(fileCache)callback.fileCache(true).expire(expireTime);
		if (refreshData) callback.refresh(true);
		
		// A POST without params still gets an empty map so the userToken below can be attached; a
		// GET with null params goes out with no token.
		if (params == null && method == AQuery.METHOD_POST){
			params = new HashMap<String, Object>();
		}
		
		if (params != null){
			// When a user is stored, the token is put into the caller's own map, and the time of
			// this request is saved as LastPostTime, even for GET calls.
			UserBean_New pUser = LocalCookie.getUser();
			if (pUser != null){
				LocalCookie.saveObject(System.currentTimeMillis(), "LastPostTime");
				params.put("userToken", pUser.getUserToken());
				LogUtil.i(getClass().getSimpleName(), "==============>AqClient userToken==============>");
			}
		}
		// The declared type is Object; the real parse target is chosen inside the transformer
		// below.
		callback.url(url).type(Object.class).method(method).params(params);
		
		// Without a listener no transformer is installed, so the response is not parsed and the
		// callback reports nothing.
		if(listener != null){
			final IMyTransformer<X> myTrans = (IMyTransformer<X>) this.myTransformer;			
	        Transformer transformer = new Transformer(){
				@SuppressWarnings("unchecked")
				@Override
				public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status){
					T back = null;
					String json = null;
					if (data != null && data.length >= 0){
						try {
							json = new String(data, encoding);
							LogUtil.e(getClass().getSimpleName(), "==============>json back==============>"+json);
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						if (!StringUtil.isEmpty(json)){
							try{
								// Order of choice: backType, then jsonType, else the listener's
								// type argument; for example, an anonymous
								// IAqCallBack<LoginInfo_New> yields LoginInfo_New.
								if(jsonType == null && backType == null){
									if(listener != null){
										// If the listener's type is not parameterized, the cast in
										// getIAqCallBackType throws and is caught below, so the
										// result is null and jsonCallback reports a network error
										// with the status code.
										back = (T) JsonUtil.parseObject(json, getIAqCallBackType(listener.getClass()));
									}
								} else if (backType != null){
									back = (T)JsonUtil.parseObject(json, backType);
								} else {
									back = (T) JsonUtil.parseObject(json, jsonType);
								}
							} catch (Exception e){
								// unparsable response is passed on as null
							}
							
							// The hook runs only on a non-null result, before the value is
							// returned to AQuery and passed to callback.
							if(back != null && myTrans != null){
								myTrans.transform((X)back);
							}
						}
					}
					
					return back;
				}			
	        };
	        callback.transformer(kept[0] = transformer);
		}
		
		// Reset so the next request on this instance starts with no type or transformer;
		// refreshData is left as it is.
		this.mBackType = this.mJsonType = null;
		this.myTransformer = null;
		this.ajax(callback);
		// This request already carries the cache settings in its callback, so the instance can
		// return to the defaults right after ajax.
		if(fileCache){
			expireTime = 30 * 1000;
			fileCache = false;
		}
    }
    
    /**
     * Handles the parsed result: null means the request or the parsing failed; an HttpStatus
     * flagged as over time starts a re-login; any other object is delivered as success.
     */
    @SuppressWarnings("unchecked")
	private <T> void jsonCallback(final String url, Object obj, AjaxStatus status, final IAqCallBack<T> listener, Class<?> jsonType, final AjaxCallback<Object> ajcallback){
		if (obj != null){			
			if (obj instanceof HttpStatus){
				HttpStatus result = (HttpStatus)obj;
				if (result.isIsOverTime()){
					// Another request is logging in again: this one ends as failed rather than waiting.
					if (isRelogin) {
						listener.onHttpFailure(new Exception(result.getMessage()));
						return;
					}
					
					LogUtil.i(getClass().getSimpleName(), "==============>jsonCallback AqClient==============>"+result+"|"+listener+status);
					// With no stored user, the timeout is reported as a failure carrying the
					// server message; otherwise isRelogin is raised before the re-login POST goes
					// out.
					UserBean_New pUser = LocalCookie.getUser();
					if (pUser != null){
						isRelogin = true;
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("loginName", pUser.getLoginName());
						params.put("pwd", pUser.getPwd());
						params.put("classID", LocalCookie.getClassId());			
						AppUtil.getSystemInfo(params);
						// This post runs on the same instance, whose type fields are already
						// cleared, so the reply is parsed as LoginInfo_New, taken from this
						// anonymous class's type argument.
						post(HttpUrl.new_user_relogin, params, new IAqCallBack<LoginInfo_New>(){

							@Override
							public void onHttpStarted() {								
							}

							@Override
							public void onHttpSuccess(LoginInfo_New result) {
								
								if (result.getState()) {
									LogUtil.i(getClass().getSimpleName(), "==============>user_relogin AqClient==============>");
									LocalCookie.saveLoginInfo(result);
									// The original AjaxCallback is sent again with the new token
									// as its userToken parameter, and its async override restores
									// the transformer so the retry is parsed the same way.
									ajcallback.param("userToken", result.getUserInfo().getUserToken());
									AqClient.this.ajax(ajcallback);
								}	else {
									listener.onHttpFailure(new Exception(result.getMessage()));
								}
								
								// Cleared on both branches and also in onHttpFailure, so a later
								// timeout can start a new re-login.
								isRelogin = false;
							}

							@Override
							public void onHttpFailure(Exception e) {
								isRelogin = false;
								listener.onHttpFailure(new Exception(StringUtil.getString(R.string.network_error)));
							}
						});
						
					} else {
						listener.onHttpFailure(new Exception(result.getMessage()));
					}
					
					return;
				}
			}						
			listener.onHttpSuccess((T)obj);
		} else{
			// The HTTP status code follows the network error text in brackets.
			listener.onHttpFailure(new Exception(StringUtil.getString(R.string.network_error)+"("+status.getCode()+")"));
		}
	}

    /**
     * Returns the first type argument of c's first generic interface, or of its generic superclass
     * when it implements none; if that type is not parameterized, the cast throws
     * ClassCastException.
     */
    private Type getIAqCallBackType(Class<?> c) {
    	Type t = null;
    	Type[] ts = c.getGenericInterfaces();
    	if(ts != null && ts.length > 0){
    		t = ts[0];
    	}else{
    		t = c.getGenericSuperclass();
    	}
		ParameterizedType type = (ParameterizedType) t;
		return type.getActualTypeArguments()[0];
	}
    
}
