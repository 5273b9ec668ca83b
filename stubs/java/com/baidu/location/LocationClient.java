// Stand-in for Baidu location SDK's LocationClient. A fix is the host's LocationManager last known
// position (GPS provider when openGps, else network): type 61 gps / 161 network, radius = accuracy,
// speed in km/h; no position: type 62. Address fields come from the host's Geocoder when addrType
// is "all". Fixes reach the listeners on the main looper after start() and requestLocation(), and
// every scanSpan ms (>= 1000) while started.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
            BDLocation location = locate();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        handler.removeCallbacks(fix);
        handler.post(fix);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fix);
    }

    public boolean isStarted() {
        return started;
    }

    /** A fix now, when started. */
    public void requestLocation() {
        if (started) {
            handler.removeCallbacks(fix);
            handler.post(fix);
        }
    }

    private BDLocation locate() {
        BDLocation loc = new BDLocation();
        Location last = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            last = lm.getLastKnownLocation(option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // no location permission: no position
        }
        if (last == null) {
            return loc;
        }
        loc.setLocType(option.openGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        loc.setLatitude(last.getLatitude());
        loc.setLongitude(last.getLongitude());
        loc.setRadius(last.getAccuracy());
        loc.setSpeed(last.getSpeed() * 3.6f);
        loc.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(last.getTime())));
        if ("all".equals(option.addrType) && Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    loc.setAddrStr(a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null);
                    loc.setProvince(a.getAdminArea());
                    loc.setCity(a.getLocality());
                    loc.setDistrict(a.getSubLocality());
                }
            } catch (IOException e) {
                // geocoder unavailable: a fix without address
            }
        }
        return loc;
    }
}
