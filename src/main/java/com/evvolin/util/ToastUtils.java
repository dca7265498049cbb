/*
 * Shows a toast with the application context, so callers need no activity.
 */
package com.evvolin.util;

import android.widget.Toast;

import com.evvolin.base.BaseApplication;

public class ToastUtils {

	public static void showToast(String text, int duration) {
		Toast.makeText(BaseApplication.getAppContext(), text, duration).show();
	}
}
