/*
 * Stand-in for the Adjust attribution SDK, which no registry serves: it takes the calls and sends
 * nothing anywhere.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.Map;

public class Adjust {

    public static void onResume(Context context) {
    }

    public static void onPause() {
    }

    /**
     * Sends nothing, unlike the real SDK.
     */
    public static void trackEvent(String eventToken, Map<String, String> parameters) {
    }
}
