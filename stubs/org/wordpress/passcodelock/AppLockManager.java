/*
 * Stand-in for the WordPress passcode lock library, which no registry serves: it holds the app's
 * one lock.
 */
package org.wordpress.passcodelock;

import android.app.Application;

public class AppLockManager {

    private static AppLockManager instance;

    private Application application;
    private DefaultAppLock currentAppLock;

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    public void enableDefaultAppLockIfAvailable(Application application) {
        if (this.application != application) {
            this.application = application;
            currentAppLock = new DefaultAppLock(application);
            application.registerActivityLifecycleCallbacks(currentAppLock);
        }
    }

    public DefaultAppLock getCurrentAppLock() {
        return currentAppLock;
    }
}
