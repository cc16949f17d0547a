/*
 * Application subclass that sets up app-wide state on process start and releases it in
 * onTerminate. onCreate publishes the singleton, reads the debug flag and creates the photo upload
 * controller. It then initializes LeanCloud with the id and key from resources and starts the
 * Baidu map manager. A one-shot location request writes the city and coordinates into static
 * fields. The class also lazily provides a shared fixed-size thread pool and keeps a map of failed
 * upload threads keyed by integer.
 */
package cn.dorneza.daydayup;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import cn.dorneza.daydayup.comm.PhotoUploadController;
import cn.dorneza.daydayup.service.MyThreadFactory;
import cn.dorneza.daydayup.service.UploadBBsThread;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.LogUtil;

import com.avos.avoscloud.AVOSCloud;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.holoeverywhere.app.Application;

public class ShareApp extends Application {
	/**
	 * Number of threads to keep in our ExecutorService pool per core.
	 */
	static final float EXECUTOR_POOL_SIZE_PER_CORE = 5.0f;
	private ExecutorService mMultiThreadExecutor;
	/**
	 * Null until onCreate runs; volatile so other threads see the instance once it is published.
	 */
	private static volatile ShareApp mInstance = null;
	public PhotoUploadController mPhotoController;
	private Map<Integer, UploadBBsThread> upfailList = null;
	public static BMapManager mMapManager = null;
	public static String m_city;
	private static LocationClient mLocationClient = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first, so code called during the rest of onCreate can already reach the
		// application.
		mInstance = this;
		LogUtil.isDebug = this.getResources().getBoolean(R.bool.isDebug);
		mPhotoController = new PhotoUploadController(this);

		LogUtil.e("ShareApp >>>>>>>>>>>>>>>>>>>>>>> 启动");
		try {

			// LeanCloud and Baidu setup share one try block, so an exception in LeanCloud init
			// also skips initBaiduDituManager; the app still starts.
			AVOSCloud.setLogLevel(2);
			// 设置打印 log
			AVOSCloud.setDebugLogEnabled(true);
			AVOSCloud.initialize(this, getString(R.string.LeanCloud_Id),
					getString(R.string.LeanCloud_Key));

			initBaiduDituManager();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (serviceList == null || !(serviceList.size() >= 1)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			// className must be the fully qualified class name of the service component.
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public PhotoUploadController getPhotoUploadController() {
		return mPhotoController;
	}

	public int getSmallestScreenDimension() {
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The smaller side regardless of orientation; for example 1080 by 1920 gives 1080.
		return Math.min(display.getHeight(), display.getWidth());
	}

	public ExecutorService getMultiThreadPool() {
		// A new pool of 10 threads is made on first use and again after a shutdown, so callers
		// after onTerminate still get a working pool.
		if (mMultiThreadExecutor == null || mMultiThreadExecutor.isShutdown()) {
			mMultiThreadExecutor = Executors.newFixedThreadPool(
					10, new MyThreadFactory());
		}
		return mMultiThreadExecutor;
	}

	public static ShareApp getInstance() {
		return mInstance;
	}

	@Override
	public void onTerminate() {
		if (mMapManager != null) {
			mMapManager.destroy();
			mMapManager = null;
		}
		if (mPhotoController != null) {
			mPhotoController.reset();
			mPhotoController = null;
		}
		if (upfailList != null) {
			// Each stored upload thread is cleared before the map itself is dropped.
			for (int ikey : upfailList.keySet()) {
				upfailList.get(ikey).clearAll();
			}
			upfailList.clear();
			upfailList = null;
		}

		if (mMultiThreadExecutor != null) {
			mMultiThreadExecutor.shutdown();
			mMultiThreadExecutor = null;
		}
		super.onTerminate();
	}

	public static void PullListView_AddSound(PullToRefreshListView mListView) {
	}

	private void initBaiduDituManager() {
		// The manager is static, so if it already exists the setup is skipped and only a log line
		// is written.
		if (mMapManager == null) {
			mMapManager = new BMapManager(this);
			if (!mMapManager.init(new MyGeneralListener())) {
			}
			if (mLocationClient == null) {
				mLocationClient = new LocationClient(this);
				LocationClientOption option = new LocationClientOption();
				// Network-based positioning only, with results in bd09ll coordinates.
				option.setOpenGps(false);// 不使用GPS
				option.setCoorType("bd09ll");// 设置定位结果类型
				option.setAddrType("all");
				mLocationClient.setLocOption(option);
				mLocationClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						if (location != null) {
							m_city = location.getCity();
							// LocationX holds the latitude and LocationY the longitude.
							AppUtil.LocationX = location.getLatitude();
							AppUtil.LocationY = location.getLongitude();
							// Stopping after the first non-null fix makes this a one-shot request;
							// the POI callback below does the same.
							mLocationClient.stop();
						}
					}

					@Override
					public void onReceivePoi(BDLocation location) {
						if (location != null) {
							m_city = location.getCity();
							AppUtil.LocationX = location.getLatitude();
							AppUtil.LocationY = location.getLongitude();
							mLocationClient.stop();
						}
					}
				});
			}
			if (mLocationClient != null)
				mLocationClient.start();

		} else {
			LogUtil.e("mMapManager >>>>>>>>>>>>>>>>>>>>>>> return");
		}
	}

	/**
	 * 常用事件监听，用来处理通常的网络错误，授权验证错误等
	 */
	private class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}

	public Map<Integer, UploadBBsThread> getUpfailList() {
		return upfailList;
	}

	@SuppressLint("UseSparseArrays")
	public void AddFailList(Integer key, UploadBBsThread upThread) {
		// The map is created on the first failure, so getUpfailList returns null until then;
		// putting an existing key replaces the earlier thread.
		if (upfailList == null)
			upfailList = new HashMap<Integer, UploadBBsThread>();
		upfailList.put(key, upThread);
	}

}
