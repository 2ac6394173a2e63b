package com.rentetra.android.loginbox;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so the app is in the foreground while any of them is started.
 * The application registers one handler; the latest one created is the one asked.
 */
public class LoginBoxLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

	/**
	 * Static so isApplicationInForeground needs no instance; each new handler replaces the one
	 * before, so only the latest one's count is ever read.
	 */
	private static LoginBoxLifeCycleHandler current;

	private int startedActivities = 0;

	public LoginBoxLifeCycleHandler() {
		current = this;
	}

	public static boolean isApplicationInForeground() {
		return current != null && current.startedActivities > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Each stop follows a start of the same activity, so the count drops back to zero once no
		// activity is started.
		startedActivities--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
