package com.rentetra.android.loginbox;

import android.support.v4.app.FragmentActivity;

import com.adjust.sdk.Adjust;

import org.wordpress.passcodelock.AppLockManager;

/**
 * Provides base fragment activity for lock-pass screen.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Static, so the flag is shared by every activity built on this class; a lock forced while one
     * stops blocks another until some activity resumes.
     */
    public static boolean lockWasCalledOnStop = false;

    @Override
    protected void onStop() {
        super.onStop();
        // Runs only when the whole application has left the foreground, not when moving between
        // its own activities.
        if (!LoginBoxLifeCycleHandler.isApplicationInForeground()) {
            onStopAppImpl();
        }
    }

    /**
     * Called when the application is no longer in the foreground; implemented by subclasses.
     */
    protected abstract void onStopAppImpl();

    /**
     * Forces the passcode lock, at most once until the next resume.
     */
    protected void lockPassScreen() {
        if (!lockWasCalledOnStop) {
            AppLockManager.getInstance().getCurrentAppLock().forcePasswordLock();
            lockWasCalledOnStop = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing here lets the next trip to the background force the lock again.
        lockWasCalledOnStop = false;

        Adjust.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        Adjust.onPause();
    }
}
