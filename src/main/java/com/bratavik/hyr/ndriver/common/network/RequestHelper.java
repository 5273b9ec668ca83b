package com.bratavik.hyr.ndriver.common.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.utility.HttpUtil;
import com.bratavik.hyr.ndriver.common.utility.SignGenerator;
import com.bratavik.hyr.ndriver.common.utility.ThreadUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the signed service requests and sends them.
 */
public class RequestHelper {

    /**
     * url?method=..&app_key=..&clienttype=citydriver&timestamp=..&data=..&sign=.., where data is the
     * URL-encoded JSON of params (encoded once more in the query) and sign covers method, app_key,
     * clienttype, timestamp and data. Logged-in requests sign with the user's id and token,
     * beforeLogin ones with the app's public key and secret.
     */
    public static String buildUrl(Context context, String url, String method, Map<String, String> params,
                                  boolean beforeLogin) {
        Map<String, String> query = new HashMap<String, String>();
        query.put("method", method);
        // Logged-in requests send the user's id as app_key.
        query.put("app_key", beforeLogin ? Constants.APP_KEY : UserUtil.getId(context));
        query.put("clienttype", "citydriver");
        query.put("timestamp", TimeUtils.getTime());
        try {
            // data is encoded once before signing, and the sign covers that encoded form. It is
            // encoded again in the query below. For example {"a":"b c"} becomes
            // %7B%22a%22%3A%22b+c%22%7D when signed, and %257B%2522a... in the URL.
            query.put("data", URLEncoder.encode(new JSONObject(params).toString(), "UTF-8"));
            // SignGenerator sorts these entries by key, so the map's own order does not matter.
            String sign = SignGenerator.createSign(query, beforeLogin ? Constants.APP_SECRET : UserUtil.getToken(context));
            // method and app_key go into the query unencoded, so they must be URL-safe as given.
            return url + "?method=" + method + "&app_key=" + query.get("app_key") + "&clienttype=citydriver"
                    + "&timestamp=" + URLEncoder.encode(query.get("timestamp"), "UTF-8")
                    + "&data=" + URLEncoder.encode(query.get("data"), "UTF-8") + "&sign=" + sign;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the request off the main thread; the listeners are called on the main thread. tag is
     * not used.
     */
    public static void createRequest(Context context, String url, String method, final boolean shouldCache,
                                     Map<String, String> params, boolean beforeLogin, Object tag,
                                     final Response.Listener<String> listener,
                                     final Response.ErrorListener errorListener) {
        final String requestUrl = buildUrl(context, url, method, params, beforeLogin);
        // Posting through the main looper makes both listeners run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        ThreadUtil.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // shouldCache is passed straight through as HttpURLConnection's useCaches.
                    final String response = HttpUtil.get(requestUrl, shouldCache);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorListener.onErrorResponse(new VolleyError(e));
                        }
                    });
                }
            }
        });
    }
}
