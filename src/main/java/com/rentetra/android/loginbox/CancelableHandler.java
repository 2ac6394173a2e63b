package com.rentetra.android.loginbox;

import android.os.Handler;

/**
 * Handler that keeps track of the last posted delayed runnable so it can be cancelled.
 */
public class CancelableHandler extends Handler {

    private Runnable runnable = null;

    /**
     * Posts passed runnable using {@link #postDelayed(Runnable, long)},
     * cancels previously posted runnable if there is one.
     */
    public void postDelayedCancelable(Runnable runnable, long delayMillis) {
        // Only one runnable is tracked, so posting a new one drops the earlier one first.
        cancelDelayed();
        this.runnable = runnable;
        super.postDelayed(runnable, delayMillis);
    }

    /**
     * Cancels actual delayed runnable if there is one
     */
    public void cancelDelayed() {
        // The reference is kept after removal, so calling this twice removes the same runnable
        // again, which does nothing.
        if (runnable != null) {
            removeCallbacks(runnable);
        }
    }
}
