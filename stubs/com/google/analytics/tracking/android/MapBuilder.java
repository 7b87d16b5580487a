/*
 * Stand-in for the Google Analytics v3 hit builder (see EasyTracker): it collects a hit's fields
 * into a map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> fields = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("category", category).set("action", action).set("label", label)
                .set("value", value == null ? null : value.toString());
    }

    public MapBuilder set(String name, String value) {
        fields.put(name, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
