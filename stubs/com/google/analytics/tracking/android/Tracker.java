/*
 * Stand-in for the Google Analytics v3 tracker, which no registry serves: it sends no hit anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

    public void set(String key, String value) {
    }

    public void send(Map<String, String> hit) {
    }
}
