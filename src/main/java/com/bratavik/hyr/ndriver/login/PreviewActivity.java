/*
 * Shows a map preview with a button that leads to the main screen. Once the map has loaded, a
 * single location request starts. Each fix received is stored on the application object, shown as
 * the my-location point, and marked with a clickable marker. Only the first fix recenters the map.
 * Clicking a marker swaps its icon and opens an info window with the marker's "name". Clicking the
 * map closes the window and restores the icon. The MapView's resume, pause and destroy calls
 * follow the activity's own lifecycle callbacks.
 */
package com.bratavik.hyr.ndriver.login;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;

public class PreviewActivity extends BaseActivity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocationClient = null;
	private LocationListener mLocationListener = null;
	/**
	 * Cleared on the first fix, so later fixes add markers without moving the map.
	 */
	private boolean isFirstLoc = true;

	private LinearLayout llPre; // 返回按钮
	private TextView tvCurr; // 标题
	private TextView tvPost; // 立刻抢货

	/**
	 * The most recently clicked marker. Only this one has its icon restored on a map click.
	 */
	private Marker marker;
	/**
	 * Icons shared by every marker. They are created in initMap, before any location marker
	 * exists.
	 */
	private BitmapDescriptor defaultBitmap;
	private BitmapDescriptor pressedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		getWindow().setBackgroundDrawable(null);

		initView();
		initMap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 退出时销毁定位（地图加载完成前尚未创建）
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		// 销毁地图
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}

	/**
	 * Add View And DataSet
	 */
	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);// 返回键

		tvCurr = (TextView) findViewById(R.id.tv_title_curr);// 标题
		tvCurr.setText(R.string.preview_title);

		mMapView = (MapView) findViewById(R.id.bmapView);// 地图展示
		tvPost = (TextView) findViewById(R.id.tv_preview_post);
		tvPost.setVisibility(View.VISIBLE);
		// The progress indicator is hidden at once and the post button is shown, without waiting
		// for the map.
		findViewById(R.id.pb).setVisibility(View.GONE);
		tvPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入主页
				toMainActivity();
			}
		});
	}

	private void toMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Closing this screen after starting MainActivity means back does not return to the
		// preview.
		finish();
	}

	/**
	 * 初始化地图<br/>
	 */
	private void initMap() {
		// 初始化标点
		defaultBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_normal);
		pressedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_pressed);

		mMapView.showScaleControl(false); // 去掉比例尺
		mMapView.showZoomControls(true);// 显示放大缩小按钮
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true); // 开启定位图层

		// 地图单击事件回调接口
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// Clicking another marker first leaves the previous one with the pressed icon,
				// because only the latest marker is tracked here.
				mBaiduMap.hideInfoWindow();
				// 还原被点击标点的图标
				if (marker != null) {
					marker.setIcon(defaultBitmap);
				}
			}

			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				// Returning false leaves POI clicks unconsumed.
				return false;
			}
		});
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The bundle is the one attached in onReceiveLocation. Only its "name" entry is
				// read.
				Bundle bundle = marker.getExtraInfo();
				marker.setIcon(pressedBitmap);
				PreviewActivity.this.marker = marker;

				// 生成一个TextView用户在地图中显示InfoWindow
				final TextView location = new TextView(getApplicationContext());
				location.setBackgroundResource(R.drawable.bg_item_normal);
				location.setPadding(30, 20, 30, 20);
				location.setText(bundle.getString("name"));

				// 将marker所在的经纬度的信息转化成屏幕上的坐标
				LatLng ll = marker.getPosition();
				Point p = mBaiduMap.getProjection().toScreenLocation(ll);
				// The anchor is the marker's position after a round trip through screen
				// coordinates. The -100 y offset then shifts the window from that point.
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
				location.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TextView) v).setText("恭喜发财!");
					}
				});
				// 显示InfoWindow
				InfoWindow infoWindow = new InfoWindow(location, llInfo, -100);
				mBaiduMap.showInfoWindow(infoWindow);

				// Returning true marks the marker click as handled here.
				return true;
			}
		});
		// 地图加载完成回调接口
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Location starts only after the map has loaded, so location fixes are drawn on a
				// ready map.
				initLocation();
			}
		});
	}

	/**
	 * init location
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false); // 不打开gps
		// 默认gcj02，gcj02：国家测绘局；bd09：百度墨卡托坐标；bd09ll：百度经纬度坐标；91：老版本
		option.setCoorType("bd09ll");
		option.setAddrType("all"); // all:返回地址信息
		option.setScanSpan(0); // 只定位一次
		option.setLocationNotify(false); // 关闭位置提醒
		mLocationClient = new LocationClient(this); // 实例化LocationClient类
		mLocationClient.setLocOption(option);
		mLocationListener = new LocationListener();
		mLocationClient.registerLocationListener(mLocationListener);// 注册定位监听接口
		mLocationClient.start();// 开始定位
	}

	/**
	 * 定位监听器
	 */
	class LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null fixes are ignored, so nothing is cached or drawn for them.
			if (location != null && mMapView != null) {
				// 将定位结果缓存到全局对象
				HyrApplication.hyrApp.setCurrLocation(location);

				MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude())
						.build();
				mBaiduMap.setMyLocationData(locData);

				// 添加一个可点击的标点
				MarkerOptions markerOptions = new MarkerOptions().icon(defaultBitmap).position(
						new LatLng(location.getLatitude(), location.getLongitude()));
				// Every fix delivered adds a new marker. With a scan span of 0, a single fix is
				// expected.
				Marker marker = (Marker) mBaiduMap.addOverlay(markerOptions);
				Bundle bundle = new Bundle();// 生成一个Bundle对用户返回更多的信息
				// "status" is stored but is not read by the marker click listener, which uses only
				// "name".
				bundle.putBoolean("status", false);
				bundle.putString("name", "你敢点我吗？");
				marker.setExtraInfo(bundle);

				if (isFirstLoc) {
					isFirstLoc = false;
					LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.setMapStatus(u);
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation bdLocation) {

		}
	}

}
