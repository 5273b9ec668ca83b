/*
 * Each getter falls back to false or an empty string, so a fresh install reads as unbound and
 * unregistered. Each setter writes a single key with apply. HyrApplication.exit clears only the
 * registration flag and leaves the bound ids in place.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Baidu push binding kept in the "hyr_driver" preferences: the ids the push service bound and
 * whether they are registered with the server.
 */
public class PushUtil {

    /**
     * This is the same preferences file as the first-run check in HyrApplication, so the push keys
     * sit beside the city update time.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("hyr_driver", Context.MODE_PRIVATE);
    }

    public static boolean hasRegister(Context context) {
        return sp(context).getBoolean("key_push_register", false);
    }

    public static void setRegister(Context context, boolean register) {
        sp(context).edit().putBoolean("key_push_register", register).apply();
    }

    public static String getUserId(Context context) {
        return sp(context).getString("key_push_user_id", "");
    }

    public static void setUserId(Context context, String userId) {
        sp(context).edit().putString("key_push_user_id", userId).apply();
    }

    public static String getChannelId(Context context) {
        return sp(context).getString("key_push_channel_id", "");
    }

    public static void setChannelId(Context context, String channelId) {
        sp(context).edit().putString("key_push_channel_id", channelId).apply();
    }
}
