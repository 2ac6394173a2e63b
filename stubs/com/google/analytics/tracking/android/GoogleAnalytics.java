/*
 * Stand-in for the Google Analytics v3 entry point, which no registry serves: it hands out
 * trackers that send nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }

    public void setDryRun(boolean dryRun) {
    }
}
