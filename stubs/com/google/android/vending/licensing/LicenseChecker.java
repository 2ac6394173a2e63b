/*
 * Stand-in for the Play licensing library's LicenseChecker and its server, which can't be had: the
 * server always refuses. Like a licence service's reply, the refusal comes later on a background
 * thread that has a message loop, one check at a time, and none after onDestroy. It takes no key.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public class LicenseChecker {

    /** How long the stand-in server takes to answer. */
    private static final long REPLY_DELAY_MILLIS = 5000;

    private final HandlerThread server = new HandlerThread("licence-server");
    private final Handler replies;
    private boolean destroyed;

    public LicenseChecker(Context context) {
        server.setDaemon(true);
        server.start();
        replies = new Handler(server.getLooper());
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (destroyed) {
            return;
        }
        replies.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LicenseChecker.this) {
                    if (destroyed) {
                        return;
                    }
                }
                // Always refuses after five seconds, whereas the real checker can also allow or
                // report an error.
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }, REPLY_DELAY_MILLIS);
    }

    public synchronized void onDestroy() {
        destroyed = true;
        replies.removeCallbacksAndMessages(null);
        server.quit();
    }
}
