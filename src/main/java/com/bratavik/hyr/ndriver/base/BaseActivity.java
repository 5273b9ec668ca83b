/*
 * Base activity that the app's screens build on. It starts push work once per process, sends
 * signed service requests on a worker thread, and posts each reply to a handler the subclass
 * registers. It also wraps toasts, the soft keyboard, speech, access to database 1, picture
 * picking and cropping. requestHttp reads the handler at the moment it is called, so setHandler
 * has to run before any request whose reply should arrive. The database helpers print and swallow
 * DbException: a failed lookup returns null and a failed write is silent.
 */
package com.bratavik.hyr.ndriver.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.android.pushservice.PushManager;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.common.entity.DictModel;
import com.bratavik.hyr.ndriver.common.network.RequestHelper;
import com.bratavik.hyr.ndriver.common.utility.DictSyncHelper;
import com.bratavik.hyr.ndriver.common.utility.HttpUtil;
import com.bratavik.hyr.ndriver.common.utility.SpeakManager;
import com.bratavik.hyr.ndriver.common.utility.ThreadUtil;
import com.bratavik.hyr.ndriver.common.utility.ToastUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Base of all screens: requests, toasts, the local order database, picture picking and the title
 * bar's back button. Push is started once per process from here.
 */
public class BaseActivity extends Activity {

    /**
     * Key passed to the push service when it starts work; it is read only in onCreate.
     */
    private static final String PUSH_API_KEY = "hyrCityDriverPushApiKey";

    /** 百度推送是否已启动 */
    public static boolean isStartPush = false;

    /**
     * Set to this activity in onCreate and null before it, so requestHttp and the helpers that use
     * it must not run earlier.
     */
    protected Context mContext;

    /** 列表页码, 从0开始 */
    protected int page = 0;

    /**
     * requestHttp captures this field when a request is queued, so a handler set later does not
     * get the replies already in flight.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The flag is static and shared by every activity in the process. Only the first onCreate
        // starts push work, and nothing here sets the flag back.
        if (!isStartPush) {
            PushManager.startWork(getApplicationContext(), 0, PUSH_API_KEY);
            isStartPush = true;
        }
    }

    /**
     * The handler that gets the replies of requestHttp.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sends a service request off the main thread. The reply body reaches the handler as
     * successWhat with the body under "response"; a failed call as failedWhat with a readable
     * text there. tag is not used.
     */
    public void requestHttp(String method, Map<String, String> params, boolean beforeLogin, Object tag,
                            final int successWhat, final int failedWhat) {
        // The URL is signed before the task is queued, so the timestamp is taken on the calling
        // thread at request time. beforeLogin picks the public app key and secret instead of the
        // user's id and token.
        final String url = RequestHelper.buildUrl(mContext, Urls.getMopHostUrl(), method, params, beforeLogin);
        // Copied into a final local so the worker uses the handler that was set at call time and
        // the anonymous Runnable can read it.
        final Handler handler = mHandler;
        ThreadUtil.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    // false turns the HTTP cache off; a timeout or any IOException ends in the
                    // catch below.
                    response = HttpUtil.get(url, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The return keeps a failed call from also sending the success message, so
                    // each request produces exactly one reply.
                    HttpUtil.reply(handler, failedWhat, HttpUtil.FAILED_TEXT);
                    return;
                }
                HttpUtil.reply(handler, successWhat, response);
            }
        });
    }

    public void showToast(String message) {
        ToastUtil.show(message);
    }

    public void showToast(int resId) {
        ToastUtil.show(resId);
    }

    public void showLong(String message) {
        ToastUtil.showLong(this, message);
    }

    public boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public int getResColor(int resId) {
        return getResources().getColor(resId);
    }

    /**
     * 字典数据 of one set key, from database 0; null before the dictionaries are stored.
     */
    public List<DictModel> getDict(String type) {
        return DictSyncHelper.getDictByType(type);
    }

    public void hideInputSoft() {
        // Only a focused view has the window token the input method needs; with nothing focused
        // the keyboard is left as it is.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void speak(String text) {
        SpeakManager.defaultManager().speak(text);
    }

    public <T> T findById(Class<T> type, Object id) {
        try {
            // (short) 1 picks the orders and users database. A DbException is printed and turned
            // into null, so null means either no row or a failed read.
            return DbHelper.getDbUtils((short) 1).findById(type, id);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveOrUpdate(Object entity) {
        try {
            // The error is printed and swallowed, so the caller cannot tell a failed write from a
            // successful one.
            DbHelper.getDbUtils((short) 1).saveOrUpdate(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveOrUpdateAll(List<?> entities) {
        try {
            // Saves the whole list through database 1 with the same silent handling of errors.
            DbHelper.getDbUtils((short) 1).saveOrUpdateAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照或从相册选择: the camera writes APP_IMAGE_PATH/image.jpg (request 0), the gallery answers
     * request 1.
     */
    public void showPicturePicker(Context context, boolean isCrop) {
        new AlertDialog.Builder(context).setTitle("选择图片")
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in the items array: 0 is the camera entry and any
                        // other value the gallery entry.
                        if (which == 0) {
                            // Makes sure the target folder exists before the camera is told to
                            // write there; mkdirs does nothing if it already exists. Each capture
                            // overwrites the same image.jpg.
                            new File(Constants.APP_IMAGE_PATH).mkdirs();
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constants.APP_IMAGE_PATH, "image.jpg")));
                            // Request codes 0 and 1 come back to the subclass's onActivityResult;
                            // the camera photo is then found at the file named above.
                            startActivityForResult(intent, 0);
                        } else {
                            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                        }
                    }
                }).show();
    }

    /**
     * 裁剪图片; the result comes back to onActivityResult with requestCode.
     */
    public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX and aspectY of 1 keep the crop square; outputX and outputY set the output size
        // in pixels.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // return-data asks for the cropped bitmap in the result intent's extras rather than in a
        // file.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 标题栏返回 (android:onClick="back")
     */
    public void back(View v) {
        finish();
    }
}
