package com.elnevik.web_monitor_pro.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Misc {

    /**
     * A new map for the parameters of one Flurry event; callers add their own entries.
     */
    public static Map<String, String> getFlurryParams(Context context) {
        // Always a new empty map, so one event's entries never reach another.
        return new HashMap<String, String>();
    }

    /**
     * Dismisses the dialog when it is showing; a dialog whose window is already gone is ignored.
     */
    public static void safeDismissProgress(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window was detached
            }
        }
    }

    public static void manageException(Context context, Exception e, String message) {
        // Only logs under tag "WMP". The user is told nothing, and context is not used.
        Log.e("WMP", message, e);
    }
}
