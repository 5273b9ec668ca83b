/*
 * Reads and writes string values in a named private SharedPreferences file; apply changes the
 * in-memory value at once and writes to disk in the background.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;

/**
 * SharedPreferences helpers for string values.
 */
public class PrefUtil {

    public static String getStringPreference(Context context, String name, String key, String defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void saveStringPreferences(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
