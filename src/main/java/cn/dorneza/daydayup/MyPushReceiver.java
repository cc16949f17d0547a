/*
 * Broadcast receiver that starts the LeanCloud message service. On the boot broadcast it logs in
 * after a random delay of 1 to 3 seconds. Any other broadcast starts LeanMessageService. For the
 * cn.dorneza.push action carrying a data extra, the JSON payload is parsed into a PushMsgBean and
 * passed along as a handleMsg bundle when its mt is positive. Any exception is logged and
 * swallowed.
 */
package cn.dorneza.daydayup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.dorneza.all.model.PushMsgBean;
import cn.dorneza.daydayup.service.LeanMessageService;
import cn.dorneza.daydayup.util.JsonUtil;
import cn.dorneza.daydayup.util.LogUtil;

/**
 * 自定义消息通知
 * 
 */
public class MyPushReceiver extends BroadcastReceiver {
	/**
	 * Created with the receiver, so delayed work posts to the looper of the thread that built it.
	 */
	private Handler mHandler = new Handler();

	// 接收启动广播
	@Override
	public void onReceive(final Context ctx, Intent intent) {
		try {
			String action = intent.getAction();
			if (action != null
					&& action.equals("android.intent.action.BOOT_COMPLETED")) {

				LogUtil.e("ServiceManager >>>>>>>>>>>>>>>>>>>>>>> 启动");

				// After boot the login is delayed by a random 1 to 3 seconds rather than run at
				// once. goAsync keeps the broadcast, and so the process, alive until it has run.
				final PendingResult pending = goAsync();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 启动 MyService
						LeanMessageService.LogIn(ctx);
						// Ends the broadcast only after login has been called; leaving it out
						// would keep the broadcast pending.
						pending.finish();
					}
				}, getRandomTime());

			} else {
				// 启动 MyService
				Intent myintent = new Intent(ctx, LeanMessageService.class);
				// Other actions, and pushes without the data extra, start the service with no
				// extras.
				if (action != null && action.equals("cn.dorneza.push")
						&& intent.hasExtra("com.avos.avoscloud.Data")) {
					LogUtil.e(MyPushReceiver.class.getSimpleName(), intent
							.getExtras().getString("com.avos.avoscloud.Data"));
					PushMsgBean json = JsonUtil.parseObject(
							intent.getExtras().getString("com.avos.avoscloud.Data"),
							PushMsgBean.class);
					// A message type of 0 or less still starts the service, but without the
					// message bundle.
					if (json.getMt() > 0) {
						Bundle i = new Bundle();
						i.putString("msgtype", "handleMsg");
						i.putString("msgBody", json.getAllContent());
						i.putSerializable("msgEntity", json);
						myintent.putExtras(i);

					}
				}
				ctx.startService(myintent);
			}
		} catch (Exception e) {
			LogUtil.e(e.toString());
		}
	}

	/**
	 * Math.random lies in [0, 1), so the delay is in [1000, 3000) ms; for example 0.5 gives 1000 +
	 * 1000 = 2000 ms.
	 */
	private long getRandomTime() {
		// 生成1到3秒之间的时间
		return (long) (1000 + Math.random() * 2000);
	}
}
