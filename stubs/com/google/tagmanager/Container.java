/*
 * Stand-in for a Google Tag Manager container, which no registry serves: an empty container, so
 * every string is empty and every number zero, as for a key that a real container lacks.
 */
package com.google.tagmanager;

public class Container {

    public String getString(String key) {
        return "";
    }

    public long getLong(String key) {
        return 0;
    }
}
