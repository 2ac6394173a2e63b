/*
 * Stand-in for the Play licensing library's LicenseChecker and its server, which can't be had: the
 * server always refuses. Like a server's reply, the refusal comes later on a background thread, one
 * check at a time, and none after onDestroy. It takes no key.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LicenseChecker {

    /** How long the stand-in server takes to answer. */
    private static final long REPLY_DELAY_MILLIS = 5000;

    private final ScheduledExecutorService server = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "licence-server");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public LicenseChecker(Context context) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (server.isShutdown()) {
            return;
        }
        server.schedule(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }, REPLY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void onDestroy() {
        server.shutdownNow();
    }
}
