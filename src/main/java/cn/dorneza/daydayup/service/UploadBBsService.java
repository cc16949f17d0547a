/*
 * Runs image-and-form uploads as tasks on the app's shared thread pool and shows their progress as
 * notifications. onStartCommand either builds a new UploadBBsThread from the intent's extras or,
 * for a tapped retry notification, takes the failed task back out of the app's fail list. Each
 * task's hash code is kept in a static pending list; tasks call stopMySelf when they finish or
 * fail, and the service stops once that list is empty. Tasks send ProgressChangeEvent messages to
 * MsgHandler, which renders them through NoticeMessage.
 */
package cn.dorneza.daydayup.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.events.ProgressChangeEvent;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 上传图片服务
 */
public class UploadBBsService extends Service {
	private int fType = -1;
	private List<String> pPaths = null;
	private String pUrl;
	/**
	 * Static, so it is shared by every instance of the service; holds the codes of tasks started
	 * and not yet finished.
	 */
	private static  List<Long>  pendingTasks =  new ArrayList<Long>();
	private Notification notification = null;
	private RemoteViews contentView = null;
	private NotificationManager notificationMrg = null;
	private PendingIntent defaultIntent = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service can be handed a null intent, in which case nothing is started.
		if (intent != null) {
			UploadBBsThread task = null;
			if (intent.hasExtra("RetryUpload")) {
				int threadid = intent.getIntExtra("RetryUpload", -1);
				// Only a positive id is looked up; the task is removed from the fail list so a
				// second tap cannot run it twice.
				if (threadid > 0) {
					Map<Integer, UploadBBsThread> rtrylist = ShareApp
							.getInstance().getUpfailList();
					if (rtrylist != null 
							&& rtrylist.containsKey(threadid)) {
						task = rtrylist.get(threadid);
						rtrylist.remove(threadid);
					}
				}
			}
			else{
				// The image list, post URL and form type are removed from the extras before
				// copying, so every remaining extra becomes a form field posted with the upload.
				fType = intent.getIntExtra("formType", -1);
				if (intent.hasExtra("imgUrls")) {
					pPaths = intent.getStringArrayListExtra("imgUrls");
					intent.removeExtra("imgUrls");
				}
				if (intent.hasExtra("postUrl")) {
					pUrl = intent.getStringExtra("postUrl");
					intent.removeExtra("postUrl");
				}
				intent.removeExtra("formType");
				Bundle extras = intent.getExtras();
				Set<String> keySet = extras.keySet();
				HashMap<String, Object> myparams = new HashMap<String, Object>();
				for (String key : keySet) {
					Object value = extras.get(key);
					myparams.put(key, value);
				}
				LogUtil.d(getClass().getSimpleName(), " startId: "
						+ startId + " size: " + (pPaths == null ? 0 : pPaths.size()));
				task = new UploadBBsThread(this,myparams, pPaths, pUrl, fType, startId);
			}
			if(task!=null){
				// hashCode equals the notification id the task passes to stopMySelf, so the codes
				// match; the contains check keeps a rerun task from being listed twice.
				long thcode = task.hashCode();
				if(!pendingTasks.contains(thcode))
					pendingTasks.add(thcode);
				ShareApp.getInstance().getMultiThreadPool().execute(task);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Synchronized so tasks finishing on pool threads update the list one at a time; the long
	 * argument boxes to Long, so remove(Object) drops the matching code, not an index.
	 */
	public synchronized void stopMySelf(long thCode){
		if(pendingTasks.size()>0)
			pendingTasks.remove(thCode);
		if(pendingTasks.size()==0)
			stopSelf();
	}

	/**
	 * Created on the main thread with the service, so notifications are posted and cancelled
	 * there; messages with no object, or an id of zero or less, are dropped.
	 */
	@SuppressLint("HandlerLeak")
	public Handler MsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null || msg.obj == null) {
				return;
			}
			ProgressChangeEvent event = (ProgressChangeEvent) msg.obj;
			if (event != null && event.nid > 0)
				NoticeMessage(event.nid, event.ntitle, event.nmsg,event.plength,event.Acation_FLAG);
		};
	};
	
	
	@SuppressWarnings("deprecation")
	private void NoticeMessage(final int notificationId, CharSequence ntitle,
			String msg, int count, int flag) {
		// The manager, layout, notification and default intent are built on first use and then
		// reused for every task's notification.
		if (notificationMrg == null) {
			notificationMrg = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			contentView = new RemoteViews(getPackageName(),
					R.layout.notification_sendbbs);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(android.R.drawable.stat_sys_upload);
			builder.setWhen(System.currentTimeMillis());
			notification = builder.getNotification();
			// 必须设置
			Intent noticIntent = new Intent(this, getClass());
			noticIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			defaultIntent = PendingIntent.getActivity(this, 0,
					noticIntent, 0);
		}
		// Only a retry notification taps back into the failed task; every other one gets the default.
		notification.contentIntent = defaultIntent;
		notification.tickerText = ntitle +":"+ msg;	//显示在状态栏上
		notification.when = System.currentTimeMillis();
		notification.flags = 0;
		notification.defaults = 0;
		contentView.setTextViewText(R.id.n_title, ntitle);
		contentView.setTextViewText(R.id.n_text, msg);

		// Without the progress flag this is a final message with the app icon, sound, auto-cancel
		// and no bar. With it the notification is ongoing and the bar shows count capped at 100,
		// so 130 draws as 100.
		if ((flag & UploadBBsThread.FLAG_ShowProcess) == 0) {
			notification.icon = R.drawable.ic_app_icon;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			contentView.setViewVisibility(R.id.n_progress, View.GONE);
		}
		else{
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			int i = count>100?100:count;
			notification.icon = android.R.drawable.stat_sys_upload;
			contentView.setViewVisibility(R.id.n_progress, View.VISIBLE);
			contentView.setProgressBar(R.id.n_progress, 100, i, false);
		}
		
		// AppUtil.getNid() supplies the request code, and FLAG_UPDATE_CURRENT refreshes the extras
		// of a matching pending intent.
		if ((flag & UploadBBsThread.FLAG_RetryUpload) == UploadBBsThread.FLAG_RetryUpload) {
			Intent noticIntent = new Intent(ShareApp.getInstance(), UploadBBsService.class);
			noticIntent.putExtra("RetryUpload", notificationId);
			PendingIntent conIntent = PendingIntent.getService(this, AppUtil
					.getNid(), noticIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this,ntitle, msg, conIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		// Assigned after setLatestEventInfo, which sets a content view of its own, so the custom
		// layout is the one shown.
		notification.contentView = contentView;
		notificationMrg.notify(notificationId, notification);
		// Auto-cancel messages are removed through MsgHandler 2 seconds after posting.
		if ((flag & UploadBBsThread.FLAG_AutoCancel) == UploadBBsThread.FLAG_AutoCancel) {
			MsgHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notificationMrg.cancel(notificationId);
				}
			}, 2000);
		}
	}

}
