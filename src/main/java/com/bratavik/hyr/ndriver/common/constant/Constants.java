/*
 * Paths under the external storage root for the app's files, plus the public app key and secret
 * that RequestHelper uses to sign requests made before login.
 */
package com.bratavik.hyr.ndriver.common.constant;

import android.os.Environment;

public class Constants {

    // 应用文件目录
    public static final String APP_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/hyr_driver/";
    public static final String APP_IMAGE_PATH = APP_ROOT_PATH + "image/";
    public static final String APP_DOWNLOAD_PATH = APP_ROOT_PATH + "download/";

    /** 登录前请求使用的公共app_key和密钥 */
    public static final String APP_KEY = "hyr_citydriver";
    public static final String APP_SECRET = "7f2c0bc30942c9c5e25ec00d6d3fb145";
}
