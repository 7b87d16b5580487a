/*
 * Runs the Find404Activity crawl on old-garage.test, served through the proxy set up in
 * AppTestBase, and waits until the after-analysis panel becomes visible before reading the
 * counters and the list adapter's Four0FourRequest rows. Each row is flattened to a "path mime
 * code" string so the expectations read as plain text. Other tests cover the bounds of the maximum
 * field, an empty stored URL, picking another site mid-run and closing the screen mid-run.
 */
package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnevik.web_monitor_pro.activities.Find404Activity;
import com.elnevik.web_monitor_pro.models.Four0FourRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class Find404Test extends AppTestBase {

    /**
     * An empty max means no limit is typed; onlyFailing sets the checkbox that filters the result
     * list.
     */
    private Find404Activity launch(String max, boolean onlyFailing) throws Exception {
        addSite("http://old-garage.test");
        Find404Activity find = Robolectric.buildActivity(Find404Activity.class).setup().get();
        ((EditText) find.findViewById(R.id.max_number_of_request)).setText(max);
        ((CheckBox) find.findViewById(R.id.only_show_failing)).setChecked(onlyFailing);
        find.findViewById(R.id.go_launch).performClick();
        final View after = find.findViewById(R.id.after_analysis);
        // The checks run in the background; waitFor idles the main looper so their posted results
        // reach the views.
        waitFor(() -> after.getVisibility() == View.VISIBLE);
        return find;
    }

    private static List<String> rows(Find404Activity find) {
        ListView list = (ListView) find.findViewById(R.id.res_lv);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Four0FourRequest request = (Four0FourRequest) list.getAdapter().getItem(i);
            // Example: a missing image answered with an HTML error page gives
            // "old-garage.test/missing.png text/html 404".
            rows.add(request.getPath() + " " + request.getMime_type() + " " + request.getHttp_code());
        }
        return rows;
    }

    @Test
    public void theCrawlChecksEveryResourceOfTheSite() throws Exception {
        Find404Activity find = launch("", false);
        // Nine requests in all, six of them failed; the failing ones end in 404 or -1, as the next
        // test checks.
        assertEquals("9", text(find, R.id.req_done_after));
        assertEquals("6", text(find, R.id.failed_req_after));
        List<String> rows = rows(find);
        assertEquals(9, rows.size());
        assertTrue(rows.contains("old-garage.test/missing.png text/html 404"));
        assertTrue(rows.contains("old-garage.test/tools.png image/png 200"));
        assertTrue(rows.contains("old-garage.test/missing.css text/html 404"));
        assertTrue(rows.contains("old-garage.test/prices.html text/html 200"));
        // A link to another host is requested and listed as well.
        assertTrue(rows.contains("fine-bakery.test/ text/html 200"));
        // prices.html links /old-prices.html: resolved against the site's root, not the page
        assertTrue(rows.contains("old-garage.test/old-prices.html text/html 404"));
        // no https server answers: the check fails, and redirects are followed again afterwards
        assertTrue(rows.contains("old-garage.test/ / -1"));
        // The redirect flag is JVM-wide, so leaving it off would change the connections of every
        // later test in the same process.
        assertTrue(HttpURLConnection.getFollowRedirects());
        ListView list = (ListView) find.findViewById(R.id.res_lv);
        // getView builds the row view for that adapter position; the colour of its code text is
        // what marks a failure.
        TextView code = (TextView) list.getAdapter().getView(rows.indexOf("old-garage.test/missing.png text/html 404"), null, list)
                .findViewById(R.id.four_code);
        assertEquals(app.getResources().getColor(R.color.red_text), code.getCurrentTextColor());
    }

    @Test
    public void onlyFailingRequestsAreListedWhenAsked() throws Exception {
        Find404Activity find = launch("", true);
        assertEquals("9", text(find, R.id.req_done_after));
        assertEquals(6, rows(find).size());
        for (String row : rows(find)) {
            assertTrue(row, row.endsWith(" 404") || row.endsWith(" -1"));
        }
    }

    @Test
    public void theCrawlStopsAtTheMaximum() throws Exception {
        // With a limit of 3 only three requests are made, two of them failed, and exactly those
        // three are listed.
        Find404Activity find = launch("3", false);
        assertEquals("3", text(find, R.id.req_done_after));
        assertEquals("2", text(find, R.id.failed_req_after));
        assertEquals(3, rows(find).size());
    }

    @Test
    public void theMaximumStaysBetweenOneAnd250() {
        addSite("http://old-garage.test");
        Find404Activity find = Robolectric.buildActivity(Find404Activity.class).setup().get();
        EditText max = (EditText) find.findViewById(R.id.max_number_of_request);
        max.setText("25");
        // Text goes through the field's input filter: "25" plus "0" gives 250, a further "1" would
        // exceed 250 and is refused, and "0" below the range leaves the field empty.
        max.append("0");
        assertEquals("250", max.getText().toString());
        max.append("1");
        assertEquals("250", max.getText().toString());
        max.setText("0");
        assertEquals("", max.getText().toString());
    }

    @Test
    public void withOnlyAnEmptyUrlStoredTheLaunchEndsAtOnce() {
        // An empty URL is stored, so the activity has a site selected but nothing to crawl.
        addSite("");
        Find404Activity find = Robolectric.buildActivity(Find404Activity.class).setup().get();
        find.findViewById(R.id.go_launch).performClick();
        // No looper idling happens before these checks, so the dialog is already closed and the
        // panel shown straight after the click.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, find.findViewById(R.id.after_analysis).getVisibility());
    }

    @Test
    public void pickingAnotherSiteStopsTheRunningChecks() throws Exception {
        addSite("http://old-garage.test");
        addSite("http://fine-bakery.test");
        Find404Activity find = Robolectric.buildActivity(Find404Activity.class).setup().get();
        ListView drawer = (ListView) find.findViewById(R.id.left_drawer_lv);
        // Pick the first site, launch, then pick the second before any answer can arrive.
        shadowOf(drawer).performItemClick(0);
        find.findViewById(R.id.go_launch).performClick();
        shadowOf(drawer).performItemClick(1);
        // Two seconds of idling give late answers of the first run time to land; none may show up
        // in the list or the panel.
        idleFor(2000);
        assertEquals(0, rows(find).size());
        assertEquals(View.GONE, find.findViewById(R.id.after_analysis).getVisibility());
    }

    @Test
    public void closeCancelsTheChecks() throws Exception {
        addSite("http://old-garage.test");
        Find404Activity find = Robolectric.buildActivity(Find404Activity.class).setup().get();
        find.findViewById(R.id.go_launch).performClick();
        // The cancel button finishes the activity; the empty counter afterwards shows no result
        // was displayed once it closed.
        find.findViewById(R.id.go_cancell).performClick();
        assertTrue(find.isFinishing());
        idleFor(1000);
        assertEquals("", text(find, R.id.req_done));
    }
}
