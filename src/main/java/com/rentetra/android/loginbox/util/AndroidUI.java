package com.rentetra.android.loginbox.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AndroidUI {

	/**
	 * Runs the runnable on the activity's UI thread after the delay.
	 */
	public static void runOnUiThreadWithDelay(final Activity activity, long delayMillis, final Runnable runnable) {
		// The handler uses the main looper, so the runnable is already on the UI thread, where
		// runOnUiThread runs it at once. The activity is held until the delay ends.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(runnable);
			}
		}, delayMillis);
	}
}
