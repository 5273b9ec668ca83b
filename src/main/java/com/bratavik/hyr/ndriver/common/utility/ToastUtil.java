/*
 * Shows toast messages, reusing one centered long Toast for show so a new message replaces the
 * text on screen, while showLong builds a new Toast each time. It also offers a one-second click
 * debounce.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.bratavik.hyr.ndriver.base.HyrApplication;

/**
 * Toast util
 */
public class ToastUtil {

	private static ToastUtil mToastUtil;
	private static Toast mToast;

	private ToastUtil() {
		mToast = Toast.makeText(HyrApplication.getHyrApp(), "", Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);
	}

	public static void show(String message) {
		if (!TextUtils.isEmpty(message)) {
			// The shared Toast is made on first use, from the application context.
			if (mToastUtil == null || mToast == null) {
				mToastUtil = new ToastUtil();
			}
			mToast.setText(message);
			mToast.show();
		}
	}

	public static void show(int resId) {
		if (mToastUtil == null || mToast == null) {
			mToastUtil = new ToastUtil();
		}
		mToast.setText(resId);
		mToast.show();
	}

	public static void cancel() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	public static void showLong(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showLong(Context context, int resId) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private static long lastClickTime;

	public static synchronized boolean isFastClick() {
		long currentTime = System.currentTimeMillis();
		boolean flag = false;
		// lastClickTime moves only on accepted clicks: clicks at 5000, 5600 and 6100 ms give
		// false, true and false, since 6100 is 1100 ms after the last accepted one.
		if (currentTime - lastClickTime < 1000) {
			flag = true;
		} else {
			lastClickTime = currentTime;
		}
		return flag;
	}
}
