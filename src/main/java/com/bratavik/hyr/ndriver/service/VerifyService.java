/*
 * Uploads a driver's verification details in the background. The extras of a started intent give
 * the nickname, vehicle type, length and plate number, and say which images to send, and verify
 * turns them into a signed request. The signed query string, the form fields and the image files
 * from ImageUtil.getCompFile are passed to HttpUtil.upload inside a ThreadUtil task, together with
 * mHandler and the two message codes. When MyHandler gets VERIFY_SUCCESS with response code 0, it
 * parses the response's data object into a User and saves it through UserUtil, using the static
 * context set in onCreate.
 */
package com.bratavik.hyr.ndriver.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.FormFile;
import com.bratavik.hyr.ndriver.common.utility.HttpUtil;
import com.bratavik.hyr.ndriver.common.utility.ImageUtil;
import com.bratavik.hyr.ndriver.common.utility.SignGenerator;
import com.bratavik.hyr.ndriver.common.utility.ThreadUtil;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.entity.User;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VerifyService extends IntentService {

    private static final int VERIFY_SUCCESS = 0;// 车辆信息认证成功

    private static final int VERIFY_FAILED = 1; // 车辆信息认证失败

    /**
     * This is static so MyHandler can reach it. It holds the most recently created service
     * instance, assigned in onCreate.
     */
    private static Context mContext = null;

    /**
     * This is built with the no-arg Handler constructor while the service is constructed, so its
     * messages run on the looper of the thread that builds the service, not on the worker thread
     * of onHandleIntent.
     */
    private MyHandler mHandler = new MyHandler();

    /**
     * Holds the extras of the last intent handled; verify reads them only through its argument.
     */
    private Bundle mBundle = null;

    /**
     * Android instantiates the service through this no-arg constructor; the worker thread is named
     * TaskService.
     */
    public VerifyService() {
        super("TaskService");
    }

    public VerifyService(String name) {
        super(name);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(enabled);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; a null intent or one without
     * extras does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mBundle = intent.getExtras();
            if (mBundle != null) {
                verify(mBundle);
            }
        }
    }

    private void verify(Bundle bundle) {
        // getBoolean returns false for a missing key, so an intent with neither flag set sends no
        // request.
        boolean isHead = bundle.getBoolean("isHead");
        boolean isCard = bundle.getBoolean("isCard");
        if (isHead || isCard) {
            Map<String, String> data = new HashMap<>();
            data.put("nickname", bundle.getString("nickname"));
            data.put("carriagetype", bundle.getString("carriagetype"));
            data.put("length", bundle.getString("length"));
            data.put("carnum", bundle.getString("carnum"));
            data.put("required_upload", "0");

            final List<FormFile> files = new ArrayList<>();
            if (isHead) {
                // The name of the returned File becomes the upload's file name, and head_pic is
                // its form field; business_card plays the same role for the card image below.
                File file = ImageUtil.getCompFile(bundle.getString("headPath"));
                files.add(new FormFile(file.getName(), file, "head_pic", "image/*"));
            }
            if (isCard) {
                File file = ImageUtil.getCompFile(bundle.getString("cardPath"));
                files.add(new FormFile(file.getName(), file, "business_card", "image/*"));
            }

            final Map<String, String> params = new HashMap<>();
            // method, app_key (the stored user id), clienttype and timestamp identify the request,
            // and all of them feed the signature.
            params.put("method", Urls.METHOD_USER_VERIFY);
            params.put("app_key", UserUtil.getId(this));
            params.put("clienttype", "citydriver");
            params.put("timestamp", TimeUtils.getTime());
            try {
                // data is the form map as JSON, URL-encoded once here. If the encoding throws,
                // params has no data entry.
                params.put("data", URLEncoder.encode(new JSONObject(data).toString(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Signing must come after every other parameter is in params and before sign itself is
            // added, so sign is not part of its own input. The token is used only for signing and
            // is never appended to the URL.
            String sign = SignGenerator.createSign(params, UserUtil.getToken(this));
            params.put("sign", sign);
            StringBuilder builder = new StringBuilder();
            builder.append(Urls.getMopHostUrl() + "?");
            builder.append("method=" + params.get("method"));
            builder.append("&app_key=" + params.get("app_key"));
            builder.append("&clienttype=" + params.get("clienttype"));
            builder.append("&timestamp=" + params.get("timestamp"));
            try {
                // The data value is encoded a second time for the query string. For example, a
                // space that became '+' in params goes out as '%2B'.
                builder.append("&data=" + URLEncoder.encode(params.get("data"), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.append("&sign=" + params.get("sign"));
            final String url = builder.toString();
            // url, params and files are final so the Runnable can capture them; the Runnable
            // itself only calls HttpUtil.upload and is queued with ThreadUtil's addTask.
            Runnable uploadImagesRunnable = new Runnable() {
                @Override
                public void run() {
                    HttpUtil.upload(url, params, files, mHandler, VERIFY_SUCCESS, VERIFY_FAILED);
                }
            };
            ThreadUtil.getInstance().addTask(uploadImagesRunnable);
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A VERIFY_SUCCESS message carries the raw response text under the bundle key
            // response.
            if (msg.what == VERIFY_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    // Only a response code of 0 updates the stored user. Other codes and parse
                    // errors leave it unchanged, and errors are only printed.
                    if (code == 0) {
                        // Gson maps the data string onto User, and a null result is skipped.
                        User user = new Gson().fromJson(json.getString("data"), User.class);
                        if (user != null) {
                            UserUtil.setUser(mContext, user);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == VERIFY_FAILED) {
            }
        }
    }
}
