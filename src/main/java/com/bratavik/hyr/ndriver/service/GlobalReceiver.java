/*
 * A broadcast receiver whose onReceive returns at once, without reading the context or the intent.
 */
package com.bratavik.hyr.ndriver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GlobalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
