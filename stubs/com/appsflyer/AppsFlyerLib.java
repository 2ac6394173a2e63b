/*
 * Stand-in for the AppsFlyer tracking SDK, which no registry serves: it takes the call and sends
 * nothing anywhere.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    public static void trackEvent(Context context, String eventName, String eventValue) {
    }
}
