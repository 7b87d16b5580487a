/*
 * Stand-in for the Crashlytics crash reporter, which no package registry serves. It reports
 * nothing: it logs the calls the app makes (start, and the keys attached to crash reports).
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.d("Crashlytics", "start");
    }

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + " = " + value);
    }
}
