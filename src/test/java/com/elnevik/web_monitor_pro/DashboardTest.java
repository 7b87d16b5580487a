/*
 * Drives the Dashboard activity under Robolectric and checks which screen each button and menu
 * item starts, judged by the intent the click leaves behind. Every test but the empty-database one
 * first stores a site through addSite, because with nothing stored the dashboard starts the sites
 * screen on its own. The offline test removes the active network before the activity is built, so
 * the first three buttons are expected to toast instead of starting anything.
 */
package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.elnevik.web_monitor_pro.activities.Dashboard;
import com.elnevik.web_monitor_pro.activities.Find404Activity;
import com.elnevik.web_monitor_pro.activities.HelpActivity;
import com.elnevik.web_monitor_pro.activities.KeywordsActivity;
import com.elnevik.web_monitor_pro.activities.LocalConfig;
import com.elnevik.web_monitor_pro.activities.MoreOptActivity;
import com.elnevik.web_monitor_pro.activities.PingActivity;
import com.elnevik.web_monitor_pro.activities.SEOActivity;
import com.elnevik.web_monitor_pro.activities.SocialActivity;
import com.elnevik.web_monitor_pro.activities.WaybackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends AppTestBase {

    private Dashboard open() {
        // setup() runs create, start and resume and makes the window visible, so findViewById and
        // performClick work on the returned activity.
        return Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    private void assertOpens(Dashboard dashboard, int button, Class<? extends Activity> screen) {
        dashboard.findViewById(button).performClick();
        // started() pops the next started intent, so each call consumes one; a click that started
        // nothing leaves null and fails here with a NullPointerException rather than an assertion
        // message.
        assertEquals(screen.getName(), started(dashboard).getComponent().getClassName());
    }

    @Test
    public void theSixButtonsOpenTheirScreens() {
        addSite("http://fine-bakery.test");
        Dashboard dashboard = open();
        // Opening with a stored site must start nothing by itself, which also leaves the queue
        // empty before the first button is checked.
        assertNull(started(dashboard));
        assertOpens(dashboard, R.id.go_status, PingActivity.class);
        assertOpens(dashboard, R.id.go_social, SocialActivity.class);
        assertOpens(dashboard, R.id.go_performance, SEOActivity.class);
        assertOpens(dashboard, R.id.go_keywords, KeywordsActivity.class);
        assertOpens(dashboard, R.id.go_wayback, WaybackActivity.class);
        assertOpens(dashboard, R.id.go_404, Find404Activity.class);
    }

    @Test
    public void offlineTheNetworkToolsStayClosed() {
        addSite("http://fine-bakery.test");
        // A null active network makes ConnectivityManager report no connection for the rest of
        // this test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Dashboard dashboard = open();
        for (int button : new int[]{R.id.go_status, R.id.go_social, R.id.go_performance}) {
            // Reset for each button, so the toast text checked below comes from this click and not
            // from an earlier one.
            ShadowToast.reset();
            dashboard.findViewById(button).performClick();
            assertNull(started(dashboard));
            assertEquals(app.getString(R.string.check_your_connection), ShadowToast.getTextOfLatestToast());
        }
        // Wayback still opens offline; only status, social and performance are refused.
        assertOpens(dashboard, R.id.go_wayback, WaybackActivity.class);
    }

    @Test
    public void withNoStoredSiteTheSitesScreenOpens() {
        // With the database empty, building the dashboard alone has already started LocalConfig.
        assertEquals(LocalConfig.class.getName(), started(open()).getComponent().getClassName());
    }

    @Test
    public void theMenuOpensSettingsHelpAndShare() {
        addSite("http://fine-bakery.test");
        Dashboard dashboard = open();
        // Each menu click is followed by started(), which consumes its intent before the next item
        // is clicked.
        shadowOf(dashboard).clickMenuItem(R.id.menu_settings);
        assertEquals(LocalConfig.class.getName(), started(dashboard).getComponent().getClassName());
        shadowOf(dashboard).clickMenuItem(R.id.menu_help);
        assertEquals(HelpActivity.class.getName(), started(dashboard).getComponent().getClassName());
        shadowOf(dashboard).clickMenuItem(R.id.menu_share);
        assertEquals(MoreOptActivity.class.getName(), started(dashboard).getComponent().getClassName());
    }
}
