/*
 * Stand-in for the Google Analytics v3 exception parser, which no registry serves: it describes an
 * exception by its class, message and thread.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return t.getClass().getSimpleName() + " (@" + threadName + ") " + t.getMessage();
    }
}
