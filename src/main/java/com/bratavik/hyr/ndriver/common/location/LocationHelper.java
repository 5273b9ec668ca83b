/*
 * Drives a Baidu LocationClient configured for single network fixes and hands each valid fix to a
 * newly started SimpleSocketUploader. initLocation must run before the other calls, because it
 * creates the client, its listener and the LocationUploader used for logging. destroyLocation
 * stops the client and unregisters the listener, after which initLocation is needed again. The
 * inner listener logs each fix against the last sent point in LocationPersistents and, on an
 * invalid fix, restarts the client while retryCount stays positive.
 */
package com.bratavik.hyr.ndriver.common.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.common.socket.SimpleSocketUploader;

public class LocationHelper {
    
	private static double EARTH_RADIUS     = 6378.137;    // 地球平均半径

	private Context         mContext         = null;
	private LocationClient  mLocationClient  = null;
	private LocationUploader log;
	private LocationListener mLocationListener = null;
	/**
	 * Failed fixes left to retry; each failure decrements it, and the default 0 allows no retry.
	 */
	private int retryCount;
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public LocationHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * 初始化定位参数
	 */
	public void initLocation() {
		// Type 2 writes to the uploader's dated Exec log file; stopLocation and the listener also
		// write through log.
		log = new LocationUploader(mContext);
		log.saveToFile(2, TimeUtils.getTime()+"  启动位置服务");
		
		// 定位初始化参数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false); // 关闭GPS模块
		option.setCoorType("bd09ll"); // 设置返回值坐标类型
		option.setAddrType("all"); // 设置地址信息，仅设置后才可以获取详细地址
		option.setScanSpan(0); // 设置定位间隔，0 表示只定位一次
		option.setLocationNotify(false); // 设置是否定位完成之后发送通知

		// 创建定位客户端
		this.mLocationClient = new LocationClient(this.mContext);
		// 设置定位初始化参数
		this.mLocationClient.setLocOption(option);
		// 创建定位监听器
		this.mLocationListener = new LocationListener();
		// 注册监听器
		this.mLocationClient.registerLocationListener(this.mLocationListener);
	}
	
	/**
	 * 启动定位
	 */
	public void startLocation() {
		this.mLocationClient.start();
	}
	
	/**
	 * 请求定位
	 */
	public void requestLocation() {
	    this.mLocationClient.requestLocation();
	}

	/**
	 * 停止定位
	 */
	public void stopLocation() {
		if (this.mLocationClient != null && this.mLocationClient.isStarted()) {
			this.mLocationClient.stop();
		}
		// Logged even when the client was never started.
		log.saveToFile(2, TimeUtils.getTime()+"  停止位置服务");
	}

	/**
	 * 销毁定位
	 */
	public void destroyLocation() {
		stopLocation();
		this.mLocationClient.unRegisterLocationListener(this.mLocationListener);
		// After this, start and request calls have no client until initLocation runs again.
		this.mLocationClient = null;
	}

	/**
	 * 清除定位缓存
	 */
	public void clearHistory() {
		SimpleSocketUploader.clearHistory(this.mContext, this.mContext.getFilesDir() + "/latlng.txt");
	}

	class LocationListener implements BDLocationListener {
		
		/**
		 * Location listener constructor.
		 */
		public LocationListener() {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			//定位信息准确性：161网络定位结果 || 61 GPS定位结果
			if (location != null && location.getLongitude() > Double.MIN_VALUE
					&& location.getLatitude() > Double.MIN_VALUE
					&& (location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation)) {
				log.saveToFile(2, TimeUtils.getTime()+"  当前定位经纬度："
						+location.getLongitude()+","+location.getLatitude()+"； 定位类型："+location.getLocType());
				log.saveToFile(2, TimeUtils.getTime()+"  上次记录经纬度："
						+LocationPersistents.sLastLng+","+LocationPersistents.sLastLat+"； 定位类型："+LocationPersistents.sLastType);
				// Before the first successful send the last point is still the MIN_VALUE
				// placeholder near 0,0, so this first distance is large.
				log.saveToFile(2, TimeUtils.getTime()+"  两次定位距离差为："
						+ getDistance(LocationPersistents.sLastLat, LocationPersistents.sLastLng, location.getLatitude(), location.getLongitude()));
				
				//解析地址
				if (TextUtils.isEmpty(location.getAddrStr())) {
					location.setAddrStr(location.getProvince() + location.getCity() + location.getDistrict());
				}
				//保存上传位置点
				new SimpleSocketUploader(mContext, location).start();
			} else {
				log.saveToFile(2, TimeUtils.getTime()+"  获取位置失败，正在重新获取...");
				//尝试重新定位
				if(retryCount-- > 0) {
					LocationHelper.this.startLocation();
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation bdLocation) {
		}
	}
	
	/**
	 * 计算地球上任意两点(经纬度)距离
	 * 
	 * @param lat1 第一点的纬度
	 * @param lng1 第一点的经度
	 * @param lat2 第二点的纬度
	 * @param lng2 第二点的经度
	 * @return 返回距离 单位：米
	 */
	private double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 1000);
		return s;
	}
	
    private double rad(double d) {
		return d * Math.PI / 180.0;
	}
}
