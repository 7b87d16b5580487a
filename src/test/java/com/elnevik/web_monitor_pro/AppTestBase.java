package com.elnevik.web_monitor_pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.octo.android.robospice.UncachedSpiceService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import web.WebStandIn;

/**
 * The host's part, as Android plays it on a phone: the web stand-in answers as the JVM's HTTP
 * proxy, RoboSpice's service is bound, and the main looper is idled while answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so the WebStandIn over stubs/web/world is built once and shared by every test in the
     * JVM.
     */
    protected static WebStandIn web;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        if (web == null) {
            web = new WebStandIn(Paths.get("stubs/web/world"));
        }
        // Set again before every test, because a test may point the JVM's proxy at another
        // WebStandIn, as KeywordsTest's later-page case does.
        web.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        // Binding hands the app this service's binder, so RoboSpice requests made by the screens
        // run inside the test.
        UncachedSpiceService service = Robolectric.setupService(UncachedSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UncachedSpiceService.class), service.onBind(null));
    }

    protected String addSite(String url) {
        return new DbConnector(app).insert_website(url);
    }

    /** Idles the main looper until the condition holds; fails after 60 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock time rather than the looper's clock, since answers come from real background
        // threads.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their results between idles.
            Thread.sleep(10);
        }
    }

    /** Idles the main looper for this long, so that late answers of background tasks arrive. */
    protected static void idleFor(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // The 60-second limit of waitFor still applies, so a wait longer than 60000 ms fails as a
        // timeout.
        waitFor(() -> System.currentTimeMillis() > deadline);
    }

    /** The text of the TextView with this id under parent. */
    protected static String text(View parent, int id) {
        // Fails with a ClassCastException if the id is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The activity that the given one asked to start last, or null. */
    protected static Intent started(Activity activity) {
        // Each call takes the intent off Robolectric's queue, so the next call sees only later
        // starts.
        return shadowOf(activity).getNextStartedActivity();
    }
}
