/*
 * Stand-in for the Flurry analytics agent, which no package registry serves. It sends nothing:
 * it logs each event with its parameters.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.d("Flurry", eventName + " " + parameters);
    }
}
