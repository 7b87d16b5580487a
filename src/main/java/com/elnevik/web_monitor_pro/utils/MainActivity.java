package com.elnevik.web_monitor_pro.utils;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;

/**
 * Base of the app's screens: holds the RoboSpice manager that runs the ping requests, bound to the
 * service while the screen is started.
 */
public class MainActivity extends Activity {

    /**
     * One manager per screen instance.
     */
    private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);

    @Override
    protected void onStart() {
        // Requests run only between start here and shouldStop in onStop.
        spiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    public SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
