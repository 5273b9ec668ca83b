/*
 * Shows nearby trucks as markers on a Baidu map around the device's location. Once the map has
 * loaded, it requests trucks for the location stored in HyrApplication. When no location is stored
 * yet, it asks the location client instead, and the listener sends the request after the first GPS
 * or network fix; the shared flag records that a request is waiting. Responses come back from
 * requestHttp as handler messages. A success is parsed from JSON with Gson, the truck count is
 * shown, one marker is added per truck, and tapping a marker opens a popup with that truck's
 * details.
 */
package com.bratavik.hyr.ndriver.truck.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.main.activity.MainActivity;
import com.bratavik.hyr.ndriver.truck.entity.Truck;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckMapActivity extends BaseActivity {
    private TextView tvCurr;
    private LinearLayout llPre;
    private TextView tvNum;
    private TextView tvPost;

    private ProgressBar pb;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LocationClient mLocationClient = null;
    private LocationListener mLocationListener = null;
    /**
     * True only while a truck request waits for a location fix. onMapLoaded sets it, the location
     * listener reads it, and only a successful response clears it.
     */
    private boolean flag = false;

    /**
     * defaultBitmap is used for new markers, and pressedBitmap is applied to a tapped marker.
     */
    private BitmapDescriptor defaultBitmap, pressedBitmap;

    /**
     * Message what codes passed to requestHttp and matched in handleMessage.
     */
    private static final int TRUCK_GET_SUCCESS = 0x00;
    private static final int TRUCK_GET_FAILED = 0x01;

    /**
     * A Handler built with no Looper argument binds to the constructing thread, here the main
     * thread, so handleMessage may update views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == TRUCK_GET_SUCCESS) {
                pb.setVisibility(View.GONE);
                flag = false;
                // The raw response text travels in the message's Bundle under the key "response".
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Code 0 means success, and the list is the string in data.result; any other
                    // code shows the server's message field.
                    if (code == 0) {
                        String result = jsonObject.getJSONObject("data").getString("result");
                        // Any string other than a literal "[]" is parsed as a list of Truck; "[]"
                        // sets the count to 0 and shows a notice.
                        if (!"[]".equals(result)) {//判断返回结果是否为空
                            List<Truck> truckList = new Gson().fromJson(result, new TypeToken<List<Truck>>() {
                            }.getType());
                            if (truckList != null) {
                                tvNum.setText("" + truckList.size());
                                refreshMap(truckList);
                            }
                        } else {
                            tvNum.setText("0");
                            showLong("附近暂无可服务车辆");
                        }
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key only prints the trace; the progress bar is
                    // already hidden by then.
                    e.printStackTrace();
                }

            } else if (msg.what == TRUCK_GET_FAILED) {
                // On failure the response text itself is shown as the toast, and flag is left
                // unchanged.
                pb.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers mHandler with BaseActivity before initMap can trigger a request.
        setHandler(mHandler);
        setContentView(R.layout.activity_preview);

        getWindow().setBackgroundDrawable(null);

        initView();
        // initLocation must precede initMap, because the onMapLoaded callback may call
        // mLocationClient.requestLocation.
        initLocation();
        initMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener stops the client after a usable fix, so it may already be stopped here.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        // MapView needs the activity lifecycle forwarded to it, here in onDestroy, onResume and
        // onPause.
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.preview_title);

        tvNum = (TextView) findViewById(R.id.tv_truck_number);

        pb = (ProgressBar) findViewById(R.id.pb);

        // A missing "mode" extra defaults to 1, so only an explicit 0 shows the post button, which
        // opens MainActivity and closes this screen; any other value shows the back button.
        int mode = getIntent().getIntExtra("mode", 1);
        if (mode == 0) {
            tvPost = (TextView) findViewById(R.id.tv_preview_post);
            tvPost.setVisibility(View.VISIBLE);
            tvPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, MainActivity.class));
                    finish();
                }
            });
        } else {
            llPre.setVisibility(View.VISIBLE);
        }

        mMapView = (MapView) findViewById(R.id.bmapView);
    }

    /**
     * 初始化地图，初始化覆盖物
     */
    private void initMap() {
        defaultBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_normal);
        pressedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_pressed);

        mMapView.showScaleControl(false);
        mMapView.showZoomControls(true);
        mBaiduMap = mMapView.getMap();

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Bundle bundle = marker.getExtraInfo();
                // The tapped marker keeps the pressed icon; markers tapped earlier are not reset
                // here.
                marker.setIcon(pressedBitmap);

                View view = LayoutInflater.from(mContext).inflate(R.layout.bg_pop, null);
                TextView tvCarnum = (TextView) view.findViewById(R.id.tv_pop_carnum);
                // Reads the values refreshMap stored in the marker's extra Bundle.
                tvCarnum.setText(bundle.getString("carnum"));
                TextView tvInfo = (TextView) view.findViewById(R.id.tv_pop_info);
                // Joins driver, carriage type and length with two spaces, and appends 米 to the
                // length.
                tvInfo.setText(bundle.getString("driver") + "  " + bundle.getString("carriagetype") + "  " + bundle.getString("length") + "米");

                LatLng ll = marker.getPosition();
                // Converts the marker position to a screen point and back to a LatLng, which
                // anchors the popup.
                Point p = mBaiduMap.getProjection().toScreenLocation(ll);
                LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);

                InfoWindow infoWindow = new InfoWindow(view, llInfo,-85);
                // Hiding first leaves at most one popup open, and returning true consumes the tap;
                // the third InfoWindow argument is its y offset.
                mBaiduMap.hideInfoWindow();
                mBaiduMap.showInfoWindow(infoWindow);
                return true;
            }
        });

        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Fetches now if a fix is already stored; otherwise it sets flag and asks for a
                // fix, and the listener sends the request.
                if (HyrApplication.getHyrApp().getCurrLocation() != null) {
                    getDataFromNetwork();
                } else {
                    flag = true;
                    mLocationClient.requestLocation();
                }
            }
        });
    }

    /**
     * Adds one marker per truck and collects every position into a bounds. It then recenters the
     * map on the bounds centre without changing the zoom; e.g. trucks at latitudes 30.0 and 30.2
     * put the centre near 30.1.
     */
    private void refreshMap(List<Truck> truckList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Truck truck : truckList) {
            LatLng ll = new LatLng(truck.getLat(), truck.getLng());
            builder.include(ll);
            MarkerOptions markerOptions = new MarkerOptions().icon(defaultBitmap).position(ll).zIndex(9);

            Marker marker = (Marker) mBaiduMap.addOverlay(markerOptions);
            if (marker != null) {
                Bundle bundle = new Bundle();
                // indexOf gives the position of the first element equal to this truck.
                bundle.putInt("index", truckList.indexOf(truck));
                bundle.putString("carnum", truck.getCarnum());
                bundle.putString("driver", truck.getRealname());
                bundle.putString("length", truck.getLength());
                bundle.putString("carriagetype", truck.getCarriagetype());
                bundle.putBoolean("expanded", false);
                marker.setExtraInfo(bundle);
            }
        }


        LatLngBounds bounds = builder.build();

        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
        mMapView.getMap().setMapStatus(u);
    }

    /**
     * Requires a stored location; lat and lng are sent as decimal strings. The reply arrives at
     * mHandler as TRUCK_GET_SUCCESS or TRUCK_GET_FAILED.
     */
    public void getDataFromNetwork() {
        BDLocation location = HyrApplication.getHyrApp().getCurrLocation();
        Map<String, String> params = new HashMap<>();
        params.put("lat", "" + location.getLatitude());
        params.put("lng", "" + location.getLongitude());

        requestHttp(Urls.METHOD_NEARBY_TRUCK, params, true, null, TRUCK_GET_SUCCESS, TRUCK_GET_FAILED);
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // GPS is not opened, and bd09ll coordinates match the map's LatLng. The client scans every
        // 1000 ms until the listener stops it after a usable fix.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setAddrType("all");
        option.setLocationNotify(false);
        option.setPriority(2);
        mLocationClient = new LocationClient(this);
        mLocationClient.setLocOption(option);
        mLocationListener = new LocationListener();
        mLocationClient.registerLocationListener(mLocationListener);
        mLocationClient.start();
    }

    /**
     * Receives location callbacks; onReceivePoi does nothing.
     */
    class LocationListener implements BDLocationListener {

        @Override
        public void onReceivePoi(BDLocation bdLocation) {

        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // The location is stored application-wide so that other screens and the onMapLoaded
            // check can reuse it. Only a GPS or network fix counts; after a failed one the client
            // keeps running until the next scan.
            if (location != null && mMapView != null
                    && (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                HyrApplication.getHyrApp().setCurrLocation(location);
                mLocationClient.stop();
                // flag is true when onMapLoaded found no stored location and is waiting for this
                // fix.
                if (flag) {
                    getDataFromNetwork();
                }
            }
        }
    }
}
