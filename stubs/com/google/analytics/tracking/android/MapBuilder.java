/*
 * Stand-in for the Google Analytics v3 hit builder, which no registry serves: it builds the hit as
 * a map of fields.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action)
                .put("&el", label).put("&ev", String.valueOf(value));
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder().put("&t", "exception").put("&exd", description)
                .put("&exf", String.valueOf(fatal));
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
