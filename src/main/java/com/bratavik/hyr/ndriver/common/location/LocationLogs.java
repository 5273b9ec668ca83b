/*
 * Writes location log text into named files under APP_ROOT_PATH/log/, creating the folder first,
 * and can delete every file in it.
 */
package com.bratavik.hyr.ndriver.common.location;

import android.content.Context;

import com.bratavik.hyr.ndriver.common.constant.Constants;
import com.bratavik.hyr.ndriver.common.utility.FileUtil;

import java.io.File;

/**
 * 定位日志, one text file per name under APP_ROOT_PATH/log/.
 */
public class LocationLogs {

    private static final String LOG_PATH = Constants.APP_ROOT_PATH + "log/";

    public static void writeSDText(String fileName, String text, Context context) {
        FileUtil.makeDir(LOG_PATH);
        // A newline is added after each text before it reaches the file.
        FileUtil.str2File(LOG_PATH + fileName, text + "\n");
    }

    public static void clearLogs() {
        File[] files = new File(LOG_PATH).listFiles();
        // listFiles returns null when the folder is missing or unreadable, and there is then
        // nothing to delete.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
