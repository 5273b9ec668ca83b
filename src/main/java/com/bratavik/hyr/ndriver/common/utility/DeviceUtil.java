package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Device identity helpers; failures give a fixed value rather than an exception where the code
 * catches them.
 */
public class DeviceUtil {

    //get mac address for wifi
    public static String getMacAddress(Context context) {
        // Returned unchanged when wifi is unavailable, the MAC is empty or the lookup throws;
        // colons are removed, so the result is 12 hex characters.
        String address = "000000000000";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && !TextUtils.isEmpty(info.getMacAddress())) {
                address = info.getMacAddress().replace(":", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    public static String getPhoneName() {
    	return Build.MANUFACTURER;
    }

    /**
     * get device id (imei or push user id)
     * @param context context used to reach the telephony service
     * @return id string
     */
    public static String getDeviceId(Context context) {
        // No telephony service, or no right to read the phone state, leaves the imei empty.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            deviceId = tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        //Fall back to the push user id when no imei is available
        if (TextUtils.isEmpty(deviceId))
            deviceId = "bd" + PushUtil.getUserId(context);
        return deviceId;
    }
}
