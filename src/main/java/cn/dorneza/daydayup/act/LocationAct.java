/*
 * Map screen with two modes chosen by the intent. When the intent carries _x_point, the map
 * centres on that point, places a marker and shows the passed name in a popup bubble, and no
 * location client is started. Otherwise a Baidu LocationClient sends its fixes to
 * MyLocationListenner, which passes them to findLocation. findLocation updates locData, the
 * location overlay and the address text, and the title button returns latitude, longitude and
 * address to the caller. mAddInfo is never attached to the screen; it is rendered to a bitmap each
 * time a popup is shown.
 */
package cn.dorneza.daydayup.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorneza.daydayup.HoloBaseActivity;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 地图（添加信息）
 *
 */
public class LocationAct extends HoloBaseActivity implements View.OnClickListener
{
	/**
	 * Created only in the live-location mode, so it stays null when a point is passed in; shared
	 * by the overlay, findLocation and onClick.
	 */
	LocationData locData = null;
	MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Set in onDestroy so that findLocation ignores callbacks that arrive afterwards.
	 */
	boolean isLocationClientStop = false;
	/**
	 * Only the first fix pans the map and opens the popup; later fixes only update the data and
	 * the overlay.
	 */
	boolean isFirstLoc = true;// 是否首次定位

	private locationOverlay myLocationOverlay = null;

	private LocationClient mLocClient;

	/**
	 * Holds the address text, which serves both as the popup content and as part of the result
	 * that onClick returns.
	 */
	private TextView mAddInfo;

	private MapController mMapController;

	private MapView mMapView;

	private MyOverlay mOverlay;

	private PopupOverlay mPop;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview_title);
		setAppTitle(R.string.geog_location);
		LogUtil.i(getClass().getSimpleName() + " >>>>>>>>>>>>>>>>>>>>>>> in");
		mMapView = (MapView) findViewById(R.id.id_mapview);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(14);
		mMapView.setBuiltInZoomControls(true);
		mPop = new PopupOverlay(mMapView, null);

		mAddInfo = new TextView(this);
		mAddInfo.setGravity(Gravity.CENTER);
		mAddInfo.setBackgroundResource(R.drawable.map_info_bubble);
		// The fixed width of 100 pixels makes long text wrap inside the bubble.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mAddInfo.setLayoutParams(params);

		Intent it = getIntent();
		if (it != null && it.hasExtra("_x_point")) {
			double xp = it.getDoubleExtra("_x_point", -1);
			double yp = it.getDoubleExtra("_y_point", -1);
			String name = it.getStringExtra("_map_name");
			// -1 is the default when either extra is missing, and the point is skipped in that
			// case.
			if (xp != -1 && yp != -1) {
				// GeoPoint takes coordinates scaled by 1e6 and truncated to int, so 116.5 becomes
				// 116500000.
				GeoPoint point = new GeoPoint((int) (xp * 1e6),
						(int) (yp * 1e6));
				mMapController.setCenter(point);
				mAddInfo.setText(name);
				mOverlay = new MyOverlay(getResources().getDrawable(
						R.drawable.icon_marka), mMapView);
				OverlayItem item = new OverlayItem(point, name, "");
				mOverlay.addItem(item);
				mMapView.getOverlays().add(mOverlay);
				mMapView.refresh();
				Bitmap[] bitMaps = { getBitmapFromView(mAddInfo) };// 将视图转成Bitmap显示在pop
				mPop.showPopup(bitMaps, item.getPoint(), 0);
			}

		} else {
			// In this mode the title button sends the current location back to the caller.
			mTitleBar.setOKBtnClickListener(this);
			myLocationOverlay = new locationOverlay(mMapView);
			myLocationOverlay.enableCompass();
			locData = new LocationData();

			myLocationOverlay.setData(locData);
			mMapView.getOverlays().add(myLocationOverlay);

			// Centres on AppUtil.LocationX and AppUtil.LocationY until the first fix arrives.
			GeoPoint point = new GeoPoint((int) (AppUtil.LocationX * 1e6),
					(int) (AppUtil.LocationY * 1e6));
			mMapController.setCenter(point);
			mMapView.refresh();

			// 定位初始化
			mLocClient = new LocationClient(this);
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(false);// 不打开gps
			option.setAddrType("all");// 返回的定位结果包含地址信息
			option.setCoorType("bd09ll"); // 设置坐标类型
			mLocClient.setLocOption(option);
			mLocClient.start();
		}

	}

	/**
	 * 地图销毁
	 */
	@Override
	public void onDestroy()
	{
		if (mLocClient != null)
			mLocClient.stop();
		// Set before the map is destroyed, so a callback that still arrives returns early in
		// findLocation and leaves the map alone.
		isLocationClientStop = true;
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The map view keeps its own state, so the bundle is handed to it as well.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	// 定位图层
	public class locationOverlay extends MyLocationOverlay
	{

		public locationOverlay(MapView mapView)
		{
			super(mapView);
		}

	}

	/**
	 * 监听函数，有更新位置的时候交给findLocation显示
	 */
	public class MyLocationListenner implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			findLocation(location);
		}

		public void onReceivePoi(BDLocation poiLocation)
		{
		}
	}

	@Override
	public void onClick(View v)
	{
		// In this mode only findLocation sets the text, so empty text means no fix has arrived
		// yet.
		String loc = mAddInfo.getText().toString();
		if (StringUtil.isEmpty(loc)) {
			ToastUtil.showMessage("正在定位中，请稍后");
		} else {
			// The result has the form "latitude,longitude,address" and is returned under the _id
			// extra.
			String text = locData.latitude + "," + locData.longitude + ","
					+ mAddInfo.getText();
			Intent it = new Intent();
			it.putExtra("_id", text);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	/**
	 * 将View转成Bitmap
	 */
	public static Bitmap getBitmapFromView(View view)
	{
		// The bubble is never attached, so it is measured and laid out by hand: at its layout
		// width when one is set (so the text wraps), else at its natural size. The old cache is
		// dropped so new text is drawn.
		view.destroyDrawingCache();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// With the 100-pixel params set in onCreate, the width is exactly 100 and the height grows
		// with the number of wrapped lines.
		view.measure(lp != null && lp.width > 0
				? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = view.getDrawingCache(true);
		return bitmap;
	}

	/**
	 * 定位函数
	 */
	private void findLocation(BDLocation location)
	{
		// Skips null fixes and any fix that arrives after onDestroy.
		if (location == null || isLocationClientStop)
			return;
		mAddInfo.setText(location.getAddrStr());
		locData.latitude = location.getLatitude();
		locData.longitude = location.getLongitude();
		locData.accuracy = 0.0f;
		locData.direction = location.getDerect();// 方向
		myLocationOverlay.setData(locData);
		mMapView.refresh();
		if (isFirstLoc) {
			// Same 1e6 scaling as in onCreate, with latitude as the first argument.
			GeoPoint point = new GeoPoint((int) (locData.latitude * 1e6),
					(int) (locData.longitude * 1e6));
			mMapController.animateTo(point);
			Bitmap[] bitMaps = { getBitmapFromView(mAddInfo) };// 将视图转成Bitmap显示在pop
			mPop.showPopup(bitMaps, point, 0);
		}

		// Cleared after the first fix, so the map pans and the popup opens only once.
		isFirstLoc = false;
	}

	/**
	 * 显示位置层
	 */
	public class MyOverlay extends ItemizedOverlay<OverlayItem>
	{

		public MyOverlay(Drawable defaultMarker, MapView mapView)
		{
			super(defaultMarker, mapView);
		}

		/**
		 * Tapping the marker shows the bubble again from a fresh render of mAddInfo; returning
		 * true consumes the tap.
		 */
		@Override
		public boolean onTap(int index)
		{
			OverlayItem item = getItem(index);
			Bitmap[] bitMaps = { getBitmapFromView(mAddInfo) };
			mPop.showPopup(bitMaps, item.getPoint(), 30);
			return true;
		}

		/**
		 * A tap elsewhere on the map hides the bubble; returning false leaves the tap unconsumed.
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView)
		{
			if (mPop != null) {
				mPop.hidePop();
			}
			return false;
		}

	}
}
