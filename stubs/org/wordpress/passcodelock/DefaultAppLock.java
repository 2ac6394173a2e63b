/*
 * Stand-in for the WordPress passcode lock library's app lock, which no registry serves. A small
 * working lock: a passcode can be set and removed; once the lock is forced, the next activity that
 * comes up and is not exempt is covered by PasscodeUnlockActivity until the right code is given. With
 * no passcode set when that activity comes up, the forced lock lapses.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DefaultAppLock implements Application.ActivityLifecycleCallbacks {

    private static final String PREFERENCES = "passcodelock";
    private static final String PASSWORD_KEY = "password";

    private final SharedPreferences preferences;
    private final Set<String> disabledActivities = new HashSet<String>();
    private boolean forced;

    public DefaultAppLock(Application application) {
        preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setDisabledActivities(String[] activityNames) {
        disabledActivities.clear();
        disabledActivities.addAll(Arrays.asList(activityNames));
    }

    public void forcePasswordLock() {
        forced = true;
    }

    public boolean isPasswordLocked() {
        return preferences.getString(PASSWORD_KEY, null) != null;
    }

    /** Sets the passcode; null removes it. */
    public void setPassword(String password) {
        preferences.edit().putString(PASSWORD_KEY, password).commit();
    }

    /** True for the right passcode, which also lifts a forced lock. */
    public boolean verifyPassword(String password) {
        boolean right = password != null && password.equals(preferences.getString(PASSWORD_KEY, null));
        if (right) {
            forced = false;
        }
        return right;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String name = activity.getClass().getName();
        if (forced && !disabledActivities.contains(name)
                && !name.equals(PasscodeUnlockActivity.class.getName())) {
            if (isPasswordLocked()) {
                activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
            } else {
                forced = false;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
