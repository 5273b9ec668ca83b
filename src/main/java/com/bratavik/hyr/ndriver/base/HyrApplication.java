/*
 * Application object that puts itself in a static field for code that has no Context. It seeds and
 * syncs the city and dictionary data, starts location tracking and the online reporter, and holds
 * the latest location and two verification photo previews. A first run is detected by an empty
 * city update time in the hyr_driver preferences; the bundled raw data is then imported before the
 * sync calls.
 */
package com.bratavik.hyr.ndriver.base;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.ndriver.common.location.LocationHelper;
import com.bratavik.hyr.ndriver.common.socket.OnlineReporter;
import com.bratavik.hyr.ndriver.common.utility.CitySyncHelper;
import com.bratavik.hyr.ndriver.common.utility.DeviceUtil;
import com.bratavik.hyr.ndriver.common.utility.DictSyncHelper;
import com.bratavik.hyr.ndriver.common.utility.PrefUtil;
import com.bratavik.hyr.ndriver.common.utility.PushUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;

public class HyrApplication extends Application {

    /**
     * Set in onCreate and null before it; DbHelper compares against it to decide whether to reopen
     * its databases.
     */
    public static HyrApplication hyrApp;

    /** 认证照片的预览, kept while the verify screens are recreated */
    private static Bitmap head;
    /**
     * Static, so the previews outlive any single activity; each stays referenced until it is
     * replaced by another bitmap or by null.
     */
    private static Bitmap card;

    /**
     * Last fix passed to setCurrLocation; null until the first one arrives.
     */
    private BDLocation currLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        hyrApp = this;

        // 首次运行: 从res/raw导入城市和字典 (the city import also stores the updatetime)
        if (TextUtils.isEmpty(PrefUtil.getStringPreference(this, "hyr_driver", "key_sys_dict_city_updatetime", ""))) {
            CitySyncHelper.initLocalData(this);
            DictSyncHelper.initLocalData(this);
        }
        CitySyncHelper.syncCityDict(this);
        DictSyncHelper.syncDictList(this);

        // 位置上报
        LocationHelper locationHelper = new LocationHelper(this);
        locationHelper.initLocation();
        locationHelper.clearHistory();
        locationHelper.startLocation();
        // Reports this device as online under its device id; one reporter is started per
        // application instance.
        new OnlineReporter(DeviceUtil.getDeviceId(this)).start();
    }

    public static HyrApplication getHyrApp() {
        return hyrApp;
    }

    public BDLocation getCurrLocation() {
        return currLocation;
    }

    public void setCurrLocation(BDLocation location) {
        currLocation = location;
        // location must not be null, since its coordinates are read at once; they are also stored
        // through UserUtil beyond the in-memory field.
        UserUtil.setLatLng(this, location.getLatitude(), location.getLongitude());
    }

    /**
     * 退出登录: drops the local session and the push registration flag.
     */
    public void exit() {
        UserUtil.clear(this);
        // After this, hasRegister returns false until the flag is set again.
        PushUtil.setRegister(this, false);
    }

    public static Bitmap getHead() {
        return head;
    }

    public static void setHead(Bitmap bitmap) {
        head = bitmap;
    }

    public static Bitmap getCard() {
        return card;
    }

    public static void setCard(Bitmap bitmap) {
        card = bitmap;
    }
}
