/*
 * Keeps the signed-in user's session and a few app flags in one private SharedPreferences file.
 * The whole User is stored as Gson JSON, while its id and token are also stored as separate
 * strings so isLogin can check them without parsing. setStatus and setOftencity read, change and
 * write back: getUser parses the JSON, one field is changed, and setUser writes the JSON, id and
 * token again. Every write uses apply, so later reads in the same process see the new value at
 * once while the disk write happens in the background. The other keys (coin, login time, report,
 * deal, speech, last position) are independent and each has its own default.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.base.HyrApplication;
import com.bratavik.hyr.ndriver.main.entity.User;
import com.google.gson.Gson;

/**
 * The local session in the "hyr_driver" preferences. The user is kept as JSON under
 * key_user_json (the key LoginActivity also writes); its product status is the audit status.
 */
public class UserUtil {

    private static final String KEY_USER = "key_user_json";
    private static final String KEY_ID = "key_user_id";
    private static final String KEY_TOKEN = "key_user_token";

    /**
     * Android caches one SharedPreferences instance per file name in a process, so every helper
     * can look it up again on each call.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("hyr_driver", Context.MODE_PRIVATE);
    }

    public static User getUser(Context context) {
        String json = sp(context).getString(KEY_USER, "");
        // Returns null, not an empty User, when nothing is stored, so getPhone, getStatus,
        // setStatus and setOftencity all check for null first.
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, User.class);
    }

    /**
     * Saves the user with its id and token.
     */
    public static void setUser(Context context, User user) {
        // user must not be null; putString with a null id or token removes that key, and isLogin
        // then returns false.
        sp(context).edit().putString(KEY_USER, new Gson().toJson(user)).putString(KEY_ID, user.getId())
                .putString(KEY_TOKEN, user.getToken()).apply();
    }

    /**
     * Drops user, id and token (and with the user its status).
     */
    public static void clear(Context context) {
        // Only these three keys go; the coin, login time, report, deal, speech and last-position
        // keys survive a logout.
        sp(context).edit().remove(KEY_USER).remove(KEY_ID).remove(KEY_TOKEN).apply();
    }

    public static boolean isLogin(Context context) {
        // Both strings must be non-empty; stored user JSON on its own does not count as logged in.
        return !TextUtils.isEmpty(getId(context)) && !TextUtils.isEmpty(getToken(context));
    }

    public static boolean isLocated(Context context) {
        // The context argument is not used; this reads the application's in-memory location, not
        // the saved lat/lng keys below.
        return HyrApplication.getHyrApp().getCurrLocation() != null;
    }

    public static String getId(Context context) {
        return sp(context).getString(KEY_ID, "");
    }

    public static void setId(Context context, String id) {
        sp(context).edit().putString(KEY_ID, id).apply();
    }

    public static String getToken(Context context) {
        return sp(context).getString(KEY_TOKEN, "");
    }

    public static void setToken(Context context, String token) {
        sp(context).edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getPhone(Context context) {
        User user = getUser(context);
        // Returns "" only when no user is stored; a stored user without a phone still gives null.
        return user == null ? "" : user.getPhone();
    }

    /**
     * 审核状态 1待填写 2待审核 3通过 4失败; 0 without a user.
     */
    public static int getStatus(Context context) {
        User user = getUser(context);
        // 0 covers both "no user" and "user without product", so callers cannot tell these two
        // cases apart.
        return user == null || user.getProduct() == null ? 0 : user.getProduct().getStatus();
    }

    public static void setStatus(Context context, int status) {
        User user = getUser(context);
        // With no stored user or product, nothing is written and the new status is dropped, so
        // getStatus keeps returning 0.
        if (user != null && user.getProduct() != null) {
            user.getProduct().setStatus(status);
            setUser(context, user);
        }
    }

    /**
     * 常驻城市 ids, comma separated.
     */
    public static void setOftencity(Context context, String oftencity) {
        // Needs a stored user; before login the value is not kept anywhere.
        User user = getUser(context);
        if (user != null) {
            user.setOftencity(oftencity);
            setUser(context, user);
        }
    }

    public static String getCoin(Context context) {
        // Kept as a string with default "0", so the total shows 0 before the first setCoin.
        return sp(context).getString("key_user_coin", "0");
    }

    public static void setCoin(Context context, String coin) {
        sp(context).edit().putString("key_user_coin", coin).apply();
    }

    public static String getLoginTime(Context context) {
        return sp(context).getString("key_login_time", "");
    }

    public static void setLoginTime(Context context) {
        // The stored text is whatever format TimeUtils.getTime produces; getLoginTime returns ""
        // before the first call.
        sp(context).edit().putString("key_login_time", TimeUtils.getTime()).apply();
    }

    /** 是否已做登录上报 */
    public static boolean hasReport(Context context) {
        // false until setReport(true) is called, so a fresh install counts as not yet reported.
        return sp(context).getBoolean("key_login_report", false);
    }

    public static void setReport(Context context, boolean report) {
        sp(context).edit().putBoolean("key_login_report", report).apply();
    }

    /** 是否有新成交的货源 */
    public static boolean isDeal(Context context) {
        // Set by PushReceiver when a deal push arrives; stays true until some caller resets it.
        return sp(context).getBoolean("key_deal", false);
    }

    public static void setDeal(Context context, boolean deal) {
        sp(context).edit().putBoolean("key_deal", deal).apply();
    }

    public static String getDealId(Context context) {
        return sp(context).getString("key_deal_id", "");
    }

    public static void setDealId(Context context, String dealId) {
        sp(context).edit().putString("key_deal_id", dealId).apply();
    }

    /** 是否语音播报, on by default */
    public static boolean getSpeak(Context context) {
        // The default is true, so speech is on until the user turns it off.
        return sp(context).getBoolean("key_speak", true);
    }

    public static void setSpeak(Context context, boolean speak) {
        sp(context).edit().putBoolean("key_speak", speak).apply();
    }

    /** Last located position, "0" before any. */
    public static String getLat(Context context) {
        return sp(context).getString("key_last_lat", "0");
    }

    public static String getLng(Context context) {
        return sp(context).getString("key_last_lng", "0");
    }

    public static void setLatLng(Context context, double lat, double lng) {
        // Doubles are stored through string concatenation, e.g. 31.5 becomes "31.5"; callers must
        // parse the strings back and treat "0" as "no position yet".
        sp(context).edit().putString("key_last_lat", lat + "").putString("key_last_lng", lng + "").apply();
    }
}
