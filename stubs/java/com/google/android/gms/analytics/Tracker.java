/*
 * Stand-in for Google Analytics' tracker: it keeps the fields set on it and dispatches each hit by
 * logging it, with no network.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Tracker {
    private final Map<String, String> fields = new TreeMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    /** Sends the hit's fields merged over the tracker's own. */
    public void send(Map<String, String> hit) {
        Map<String, String> merged = new TreeMap<>(fields);
        merged.putAll(hit);
        Log.i("GAv4", "Hit " + merged);
    }
}
