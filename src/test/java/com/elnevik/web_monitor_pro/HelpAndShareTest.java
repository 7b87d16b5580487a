/*
 * Checks that HelpActivity closes, and which intent MoreOptActivity starts from each of its rows,
 * read back with started(). STORE is the store page's web address, expected as the data or the
 * text suffix of the sharing intents. With checkActivities on and only a browser resolving STORE,
 * the two store rows are expected to open that web page instead of the market URI. Offline, every
 * row must start nothing and toast the connection message.
 */
package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.elnevik.web_monitor_pro.activities.HelpActivity;
import com.elnevik.web_monitor_pro.activities.MoreOptActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HelpAndShareTest extends AppTestBase {

    /**
     * Web address of the app's store page; the market URI in the first test carries the same
     * package id.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.elnevik.web_monitor_pro";

    @Test
    public void helpClosesWithItsButtonAndWithUp() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.go_cancell).performClick();
        assertTrue(help.isFinishing());

        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // android.R.id.home is the action bar's up button.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    private Intent click(MoreOptActivity share, int row) {
        share.findViewById(row).performClick();
        // Returns null when the click started nothing, which the offline test relies on.
        return started(share);
    }

    @Test
    public void eachShareRowStartsItsIntent() {
        MoreOptActivity share = Robolectric.buildActivity(MoreOptActivity.class).setup().get();
        String market = "market://details?id=com.elnevik.web_monitor_pro";
        // Without checkActivities Robolectric lets any intent start, so the market URI itself is
        // what both store rows send.
        assertEquals(market, click(share, R.id.go_pro).getDataString());
        assertEquals(market, click(share, R.id.rate_us).getDataString());

        Intent mail = click(share, R.id.share_by_mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.discover_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the ending is checked; the wording before the link comes from resources.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        assertEquals("http://m.facebook.com/sharer.php?u=" + STORE, click(share, R.id.share_on_facebook).getDataString());
        assertEquals("https://twitter.com/intent/tweet?text=" + app.getString(R.string.discover_title) + "&url=" + STORE,
                click(share, R.id.share_on_twitter).getDataString());
        assertEquals("https://plus.google.com/share?url=" + STORE, click(share, R.id.share_on_google).getDataString());

        // A chooser carries the real ACTION_SEND intent inside its EXTRA_INTENT extra.
        Intent chooser = click(share, R.id.share_by_otherw);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
    }

    @Test
    public void withoutAStoreAppTheStoreRowsOpenTheWebPage() {
        // From here an intent starts only if something resolves it; only a browser is registered,
        // and only for STORE, so market URIs cannot start.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
        MoreOptActivity share = Robolectric.buildActivity(MoreOptActivity.class).setup().get();
        assertEquals(STORE, click(share, R.id.go_pro).getDataString());
        assertEquals(STORE, click(share, R.id.rate_us).getDataString());
    }

    @Test
    public void offlineSharingOnlyToasts() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MoreOptActivity share = Robolectric.buildActivity(MoreOptActivity.class).setup().get();
        for (int row : new int[]{R.id.go_pro, R.id.rate_us, R.id.share_by_mail, R.id.share_on_facebook,
                R.id.share_on_twitter, R.id.share_on_google, R.id.share_by_otherw}) {
            // Reset for each row, so the toast checked below belongs to this click.
            ShadowToast.reset();
            assertNull(click(share, row));
            assertEquals(app.getString(R.string.check_your_connection), ShadowToast.getTextOfLatestToast());
        }
    }
}
