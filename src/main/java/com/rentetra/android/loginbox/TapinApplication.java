/*
 * Sets up app-wide state when the process starts and reports session length when it ends: onCreate
 * records the start time in seconds, hands it to Util, registers a lifecycle handler and
 * configures the passcode lock, and onTerminate reports the elapsed seconds.
 */
package com.rentetra.android.loginbox;

import android.app.Application;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.Util;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;

public class TapinApplication extends Application {

    /**
     * Whole seconds since the epoch; onTerminate subtracts it from the current time to get the
     * session length.
     */
    long startTime;
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		//trigger startup of singletons
        startTime = System.currentTimeMillis()/1000;
        
        Util.setEntryTime(startTime);
        Tracker.setInstance(this);
        
        registerActivityLifecycleCallbacks(new LoginBoxLifeCycleHandler());
        
        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);
        // The passcode settings and splash activities are listed as disabled, so the lock is not
        // shown over them.
        String[] disabledActivities = {PasscodePreferencesActivity.class.getName(), SplashActivity.class.getName()};
        AppLockManager.getInstance().getCurrentAppLock().setDisabledActivities(disabledActivities);
        AppLockManager.getInstance().getCurrentAppLock().forcePasswordLock();

	}
	

	@Override
	public void onTerminate() {
		long currTime = System.currentTimeMillis()/1000;
		Tracker.trackViewAppExit(this, (currTime - startTime), LocalStore.getInstance(this).getTapletCount());
	}

}
