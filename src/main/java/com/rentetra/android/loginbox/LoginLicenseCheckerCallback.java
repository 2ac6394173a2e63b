/*
 * Receives the results of a Play licensing check for the given activity. A denial is tracked as a
 * "Licensing" event and, when the reason is Policy.NOT_LICENSED, makes the activity run
 * doLicenseCheck again; an allowed result or an application error changes nothing. The Handler is
 * created on the constructing thread, so toasts posted by displayResult appear on that thread.
 */
package com.rentetra.android.loginbox;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.rentetra.android.loginbox.util.Tracker;

public class LoginLicenseCheckerCallback implements LicenseCheckerCallback {

	private Activity mActivity;
	private Handler mHandler;

	public LoginLicenseCheckerCallback(Activity activity) {
		mActivity = activity;
		mHandler = new Handler();
	}

	private void displayResult(final String result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast= Toast.makeText(mActivity, result, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP|Gravity.LEFT, 50, 50);
                toast.show();
			}
		});
	}

	@Override
	public void allow(int reason) {
		if (mActivity.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}
	}

	@Override
	public void dontAllow(int reason) {
		if (mActivity.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}
		// The activity is cast to TapletMainListActivity, so this callback must be built with one;
		// the reason code becomes the event label as text.
		Tracker.trackEventWithCategory((TapletMainListActivity) mActivity, "Licensing", "not-licensed", "" + reason, 0);
		if (reason == Policy.NOT_LICENSED) {
			((TapletMainListActivity) mActivity).doLicenseCheck();
		}
	}

	@Override
	public void applicationError(int reason) {
	}

}
