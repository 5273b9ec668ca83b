// Stand-in for Baidu push SDK's PushManager. Contract with the app's receiver and the backend
// stand-in's push side:
// - startWork/resumeWork: push enabled (SharedPreferences "baidu_push" of this stand-in); a user id
//   and a channel id (random digits) are made once per install and kept; then a broadcast to the
//   app's own package: action com.baidu.android.pushservice.action.RECEIVE, extras "method"="bind",
//   "error_code"=0 (int), "appid" (the api key given to startWork), "user_id", "channel_id",
//   "request_id".
// - stopWork: push disabled. isPushEnabled: that flag.
// - A pushed message is a broadcast to the app's package: action
//   com.baidu.android.pushservice.action.MESSAGE, extras "message_string" (String) and
//   "custom_content" (String, may be null). PushMessageReceiver drops it while push is disabled.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Random;

public class PushManager {
    private static final Random random = new SecureRandom();

    /** loginType is not used here; apiKey becomes the bind's appid. */
    public static void startWork(Context context, int loginType, String apiKey) {
        prefs(context).edit().putString("appid", apiKey).apply();
        resumeWork(context);
    }

    public static void resumeWork(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().putBoolean("enabled", true);
        if (!prefs.contains("user_id")) {
            editor.putString("user_id", digits(18)).putString("channel_id", digits(19));
        }
        editor.commit();
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", "bind");
        intent.putExtra("error_code", 0);
        intent.putExtra("appid", prefs.getString("appid", null));
        intent.putExtra("user_id", prefs.getString("user_id", null));
        intent.putExtra("channel_id", prefs.getString("channel_id", null));
        intent.putExtra("request_id", digits(10));
        // The bind always reports error_code 0 and reaches no server, unlike the Baidu SDK, whose
        // bind can fail.
        context.sendBroadcast(intent);
    }

    public static void stopWork(Context context) {
        prefs(context).edit().putBoolean("enabled", false).commit();
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("baidu_push", Context.MODE_PRIVATE);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder().append(1 + random.nextInt(9));
        while (sb.length() < n) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
