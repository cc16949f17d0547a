/*
 * Holds static helpers used at startup; the service lifecycle methods only defer to the
 * superclass, and onBind returns null so the service cannot be bound. checkUpdate quietly re-logs
 * in with the saved credentials when the last post time is missing or stale, then fetches the host
 * configuration and stores the web and message server URLs it returns. The handler gets an empty
 * message 0 as a signal once before the re-login branch and again when the config request ends.
 * doUpdate drives the auto-update SDK, either as a manual check or straight through its own UI.
 */
package cn.dorneza.daydayup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.dorneza.all.model.HttpConfig;
import cn.dorneza.all.model.LoginInfo_New;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.http.AqClient;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.http.IAqCallBack;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;

import java.util.HashMap;
import java.util.Map;

public class UpdateAppService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A cacheTime above zero lets the config request use a cached copy for that long, while zero
	 * or less forces a fresh fetch. Re-login is only tried once a web server URL is already known.
	 */
	public static void checkUpdate(final Context context,
			final Handler handler,int cacheTime) {
		if(StringUtil.isEmpty(HttpUrl.getWebServerUrl())){
			
		}
		else{
			if (handler != null)
				handler.sendEmptyMessage(0);
			
			Long time = (Long) LocalCookie.getObject("LastPostTime", null);
			// 30 * 60 * 1000 = 1,800,000 ms, so a last post time older than 30 minutes, or none at
			// all, triggers the re-login.
			if (time == null || System.currentTimeMillis() - time > 30 * 60 * 1000) {
				String loginName = "";
				String loginPwd = "";
				// 重新登录
				UserBean_New user = null;
				// A failure reading the stored user is only logged; the credentials stay empty and
				// the re-login is skipped.
				try {
					user = LocalCookie.getUser();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (user != null) {
					loginName = user.getLoginName();
					loginPwd = user.getPwd();
				}
				if (!StringUtil.isEmpty(loginName)
						&& !StringUtil.isEmpty(loginPwd)) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("loginName", loginName);
					params.put("pwd", loginPwd);
					params.put("classID", LocalCookie.getClassId());
					AppUtil.getSystemInfo(params);
					AqClient.with(context).post(HttpUrl.new_user_relogin,
							params, new IAqCallBack<LoginInfo_New>() {

								@Override
								public void onHttpStarted() {
								}
								
								@Override
								public void onHttpSuccess(LoginInfo_New entity) {
									if (entity != null && entity.getState()) {
										LocalCookie.saveLoginInfo(entity);
										LogUtil.i(getClass().getSimpleName(),"==============>user_relogin Success==============>");
									}
									else{
										// A rejected login broadcasts ACTION_USER_LOGIN asking the
										// UI to show the login screen, with the server's message
										// if it sent one, else this default text.
										String str = "用户名密码错误，请重新登录！";
										Intent i = new Intent(Constants.ACTION_USER_LOGIN);
										i.putExtra("loginShow", true);
										if (entity != null && !StringUtil.isEmpty(entity.getMessage()))
											str = entity.getMessage();
										i.putExtra("msgShow", str);
										context.sendBroadcast(i);
									}
								}

								@Override
								public void onHttpFailure(Exception exception) {
									String str = exception.getMessage();
									Intent i = new Intent(Constants.ACTION_USER_LOGIN);
									i.putExtra("loginShow", true);
									i.putExtra("msgShow", str);
									context.sendBroadcast(i);
								}
							});
				}
			}
		}
		// Runs whether or not a re-login was started; the two requests are independent and may
		// finish in either order.
		AqClient aq = AqClient.with(context);
		if(cacheTime>0){
			aq.cache(cacheTime);
		}
		else{
			aq.cache(false).refresh(true);
		}
		aq.get_WithCache(StringUtil.getString(R.string.host_domain), new IAqCallBack<HttpConfig>() {
			
			@Override
			public void onHttpFailure(Exception arg0) {
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
			@Override
			public void onHttpStarted() {
			}
			
			@Override
			public void onHttpSuccess(HttpConfig cfg) {
				// A null config keeps the current URLs, yet the handler is still signalled so a
				// waiting caller can go on.
				if(cfg!=null){
					LocalCookie.saveObject(cfg, "new_Config.dat");
					HttpUrl.setWebServerUrl(cfg.getWebServerUrl());
					HttpUrl.setMsgServerUrl(cfg.getMsgServerUrl());
				}
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
		});
	}

	public static void doUpdate(final Context context, final int type) {
		// Type 1 is the manual check: it shows a toast, asks the SDK, and opens the update UI only
		// when there is something to offer; any other type goes straight to the SDK's update UI.
		if (type == 1) {
			ToastUtil.showMessage(R.string.chkfor_update);
			BDAutoUpdateSDK.cpUpdateCheck(context,
					new CPCheckUpdateCallback() {

						@Override
						public void onCheckUpdateCallback(
								AppUpdateInfo info,
								AppUpdateInfoForInstall infoForInstall) {
							// && binds tighter than ||, so this reads as (an install path is
							// ready) or (update info exists).
							if (infoForInstall != null
									&& !TextUtils.isEmpty(infoForInstall
											.getInstallPath()) || (info != null)) {

								BDAutoUpdateSDK
										.uiUpdateAction(
												context,
												new UICheckUpdateCallback() {
													@Override
													public void onCheckComplete() {
													}
												});
							} else {
								ToastUtil
										.showMessage(R.string.is_up_to_date);
							}
						}
					});
		} else {
			BDAutoUpdateSDK.uiUpdateAction(context,
					new UICheckUpdateCallback() {
						@Override
						public void onCheckComplete() {
						}
					});
		}
	}
}
