/*
 * Stand-in for the Google Tag Manager v3 SDK, which no registry serves.
 */
package com.google.tagmanager;

import android.content.Context;

public class TagManager {

    private static TagManager instance;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }
}
