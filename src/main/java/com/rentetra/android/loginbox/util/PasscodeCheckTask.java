/*
 * Asks for the passcode screen after a background check: doInBackground yields true when the
 * screen is off or the app's own process is not the foreground process, and onPostExecute then
 * calls openPassCodeWindow(true) on the UI thread. onPassCodeResult turns the outcome of request
 * REQ_ENTER_PATTERN into an openPassCodeWindow call that is either forced or not. The system
 * services for the check come from the application context passed to the constructor.
 */
package com.rentetra.android.loginbox.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.List;

public class PasscodeCheckTask extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * onPassCodeResult reacts only to this request code; results with any other request code are
	 * ignored.
	 */
	public static final int REQ_ENTER_PATTERN = 2;
	private static long lastTimePassVerified = 0;

	// Threshold no longer used
	private final static int MINUTES_TO_PASSCODE_THRESHOLD = 20;

	private Context mActivityApplicationContext;
	private Context mActivityContext;

	public PasscodeCheckTask(Context applicationContext, Context activityContext)
	{
		this.mActivityApplicationContext = applicationContext;
		this.mActivityContext = activityContext;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Boolean doInBackground(Void... params)
	{
		Boolean result = false;
		PowerManager pm = (PowerManager) mActivityApplicationContext.getSystemService(Context.POWER_SERVICE);

		// Either condition alone is enough; isScreenOn is deprecated, which is why the warning is
		// suppressed.
		if (!pm.isScreenOn() || !isAppOnForeground(mActivityApplicationContext))
		{
			result = true;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (result)
		{
			openPassCodeWindow(true);
		}
	}

	public void openPassCodeWindow(boolean force)
	{

	}

	protected boolean isAppOnForeground(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null process list is treated as not in the foreground.
		if (appProcesses == null)
		{
			return false;
		}
		final String packageName = context.getPackageName();
		for (RunningAppProcessInfo appProcess : appProcesses)
		{
			// Both tests must hold, so another process of the app running under a different
			// process name does not count as foreground.
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Method invoked when a particular passcode output is received
	 */
	public void onPassCodeResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQ_ENTER_PATTERN:
			{
				// Cancel and result code 2 both force the window, and 3 opens it without forcing;
				// any other result code, RESULT_OK among them, leads to no call.
				switch (resultCode)
				{
					case Activity.RESULT_CANCELED:
					{
						openPassCodeWindow(true);
						break;
					}
					case 2:
					{
						openPassCodeWindow(true);
						break;
					}
					case 3:
					{
						openPassCodeWindow(false);
						break;
					}
				}

				// data is null on cancel; the retry count read is discarded.
				if (data != null)
					data.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0);
				break;
			}
		}
	}
}
