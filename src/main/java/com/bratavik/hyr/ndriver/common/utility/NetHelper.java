/*
 * Thin wrapper that reports whether a network connection is available, using the framework's
 * network detection utility.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;

import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;

public class NetHelper {

    public static boolean isConnected(Context context) {
        return NetWorkDetectionUtils.checkNetworkAvailable(context);
    }
}
