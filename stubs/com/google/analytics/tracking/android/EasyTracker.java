/*
 * Stand-in for the Google Analytics v3 tracker, which no package registry serves. It sends
 * nothing: it logs each hit that the app builds with MapBuilder.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance = null;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> hit) {
        Log.d("EasyTracker", String.valueOf(hit));
    }
}
