/*
 * Runs an update from the check to the install. checkVersion sends a request before login, and
 * checkResponse compares the server's versionCode with the installed one. When the server's is
 * newer, checkResponse builds the dialog, and its OK button starts a DownloadHelper. The helper
 * reports back through mHandler on the main thread, which updates the dialog and the optional
 * DownloadProgress callback and, on completion, opens the installer for apkFile. dialog,
 * downloadHelper and apkFile are set as the flow moves on, so the handler depends on download
 * having run first.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.network.RequestHelper;
import com.bratavik.hyr.ndriver.widget.UpgradeDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 版本升级：查询最新版本，有新版本时弹出UpgradeDialog，确定后下载APK并打开安装界面。
 * auto为true时（启动时自动检查）没有新版本不提示。
 */
public class UpgradeHelper {
    // DownloadHelper发来的消息：5完成，20进度，10至15出错
    private static final int DOWNLOAD_COMPLETE = 5;
    /**
     * The handler treats any what from 10 up to, but not including, this value as an error.
     */
    private static final int DOWNLOAD_PROGRESS = 20;

    private Context mContext;
    /**
     * True for the check made at launch; failures and the "already up to date" notice then stay
     * silent.
     */
    private boolean auto;
    /**
     * May be null, so every call on it is guarded.
     */
    private DownloadProgress downloadProgress;
    private UpgradeDialog dialog;
    private DownloadHelper downloadHelper;
    private File apkFile;

    /**
     * Bound to the main looper so DownloadHelper's messages are handled on the UI thread, where
     * the dialog may be changed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DOWNLOAD_PROGRESS) {
                // arg1 is the amount received and arg2 the total; a total of zero or less is
                // skipped so nothing is divided by it.
                if (msg.arg2 > 0) {
                    // The long multiply keeps arg1 * 100 from overflowing an int past about 21 MB;
                    // for example, 3,000,000 of 12,000,000 gives 25.
                    int progress = (int) (msg.arg1 * 100L / msg.arg2);
                    dialog.setProgress(progress);
                    if (downloadProgress != null) {
                        downloadProgress.progress(progress);
                    }
                }
            } else if (msg.what == DOWNLOAD_COMPLETE) {
                // The installer opens only when complete() returns true; otherwise the message is
                // ignored.
                if (downloadHelper.complete()) {
                    dialog.dismiss();
                    if (downloadProgress != null) {
                        downloadProgress.complete();
                    }
                    install();
                }
            } else if (msg.what >= 10 && msg.what < DOWNLOAD_PROGRESS) {
                // 下载出错：可以再点确定重新下载（已下载的部分会续传）
                ToastUtil.show("下载失败，请检查网络后重试");
                dialog.setOkVisibility(View.VISIBLE);
                if (downloadProgress != null) {
                    downloadProgress.error();
                }
            }
        }
    };

    public UpgradeHelper(Context context, boolean auto, DownloadProgress downloadProgress) {
        this.mContext = context;
        this.auto = auto;
        this.downloadProgress = downloadProgress;
    }

    public void checkVersion() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                checkResponse(str);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Only a check the user started reports a failure.
                if (!auto) {
                    ToastUtil.show("检查更新失败，请稍后再试");
                }
            }
        };
        // beforeLogin is true, so the check is signed with the app key and works without a
        // session; the empty params map is sent as {}.
        RequestHelper.createRequest(mContext, Urls.getMopHostUrl(), Urls.METHOD_GET_UPGRADE_BY_ID, false,
                new HashMap<String, String>(), true, null, listener, errorListener);
    }

    private void checkResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A nonzero code means the server refused; its message is shown only for a check the
            // user started.
            if (json.getInt("code") != 0) {
                if (!auto) {
                    ToastUtil.show(json.getString("message"));
                }
                return;
            }
            JSONObject data = json.getJSONObject("data");
            int versionCode = data.getInt("versionCode");
            // An equal or lower server versionCode means there is no update.
            int currentCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            if (versionCode > currentCode) {
                // isForce counts as forced only when it is "1" or "true"; optString gives "" for a
                // missing field, which counts as not forced.
                String isForce = data.optString("isForce");
                showDialog(versionCode, data.optString("versionName"), data.optString("description"),
                        data.getString("url"), "1".equals(isForce) || "true".equals(isForce));
            } else if (!auto) {
                ToastUtil.show("已是最新版本");
            }
        } catch (Exception e) {
            // A parse error, a missing field or a missing package is only printed, so a malformed
            // reply shows nothing to the user.
            e.printStackTrace();
        }
    }

    private void showDialog(final int versionCode, String versionName, String description, final String url,
                            final boolean isForce) {
        // The first listener starts the download. The second closes the dialog, stops any download
        // and, for a forced update, finishes the task.
        dialog = new UpgradeDialog(mContext, "发现新版本 " + versionName, description, isForce,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download(url, versionCode);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (downloadHelper != null) {
                            downloadHelper.finish();
                        }
                        if (isForce) {
                            ((Activity) mContext).finishAffinity();
                        }
                    }
                });
        dialog.show();
    }

    private void download(String url, int versionCode) {
        new File(Constants.APP_DOWNLOAD_PATH).mkdirs();
        // The file is named by versionCode, so a retry of the same version writes to the same
        // file.
        apkFile = new File(Constants.APP_DOWNLOAD_PATH, "hyr_driver_" + versionCode + ".apk");
        // Hiding OK keeps a second tap from starting another download while this one runs.
        dialog.setOkVisibility(View.GONE);
        dialog.setProgress(0);
        // A new helper is made on each tap; the field then points to it, so the cancel button
        // stops the latest download.
        downloadHelper = new DownloadHelper(mContext, mHandler);
        downloadHelper.setUrl(url);
        downloadHelper.setSavePath(Constants.APP_DOWNLOAD_PATH);
        downloadHelper.setFileName(apkFile.getName());
        downloadHelper.start();
    }

    private void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK is required when mContext is not an Activity, and the installer then runs in
        // its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
