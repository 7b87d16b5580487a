/*
 * Audits the sample sites with SEOActivity and reads its generated criterion rows back as text.
 * audit() stores a URL, builds the activity, waits until the global progress row hides and checks
 * that all 24 criteria reported. Rows are found by computed view ids, a base number plus the
 * criterion's position in TITLES, so TITLES must keep the activity's order. Later tests move
 * between flipper pages 0 to 2 with clicks, the back key, a fling and action-bar navigation, and
 * check that picking a second site mid-run leaves only its own grades.
 */
package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elnevik.web_monitor_pro.activities.SEOActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SEOTest extends AppTestBase {

    /**
     * index() turns a title into its position, which every id base is added to; the 24 entries
     * match the "24 / 24" progress value.
     */
    private static final String[] TITLES = {"title", "description", "keywords", "headings", "img", "content", "frames",
            "links", "favicon", "printability", "htmlsize", "declaredlang", "encoding", "doctype", "appleicon",
            "metaviewport", "useflash", "usedeprecated", "ipadd", "fourzerofour", "dmoz", "validity",
            "dom_first_created", "dom_end"};

    private SEOActivity audit(String url) throws Exception {
        addSite(url);
        SEOActivity seo = Robolectric.buildActivity(SEOActivity.class).setup().get();
        final View row = seo.findViewById(R.id.global_progress_row);
        waitFor(() -> row.getVisibility() == View.GONE);
        // Every audit, even of an unreachable site, must end with all 24 criteria counted.
        assertEquals("24 / 24", text(seo, R.id.global_progress_value));
        return seo;
    }

    private static int index(String title) {
        return java.util.Arrays.asList(TITLES).indexOf(title);
    }

    /** Icon, value and small value of a criterion's row. */
    private static String row(SEOActivity seo, String title) {
        int i = index(title);
        TextView small = (TextView) seo.findViewById(7000 + i);
        // Example: "title" is index 0, so its text comes from ids 5000 and 6000 and its small
        // value from 7000; a row without a small view has no " | " part, while an empty one ends
        // in " | ".
        return text(seo, 5000 + i) + " " + text(seo, 6000 + i) + (small == null ? "" : " | " + small.getText());
    }

    private static String grades(SEOActivity seo) {
        // Joined as global, improvement and bad values, for example "20 0 0" for the good sample.
        return text(seo, R.id.global_grade_value) + " " + text(seo, R.id.improvement_grade_value) + " " + text(seo, R.id.bad_grade_value);
    }

    private static int shownPage(SEOActivity seo) {
        return ((ViewFlipper) seo.findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    private static String detail(SEOActivity seo) {
        View page = ((LinearLayout) seo.findViewById(R.id.slide_ll)).getChildAt(0);
        WebView rule = (WebView) page.findViewById(R.id.abc_recommandation);
        // The rule text is loaded into the WebView as data, so the shadow's last loaded data gives
        // back the HTML.
        return text(page, R.id.abc_title_b) + " | " + shadowOf(rule).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theGoodSamplePassesItsChecks() throws Exception {
        SEOActivity seo = audit("http://fine-bakery.test");
        // All 20 pass: the bar's max and progress are both 20.
        assertEquals("20 0 0", grades(seo));
        ProgressBar passed = (ProgressBar) seo.findViewById(R.id.global_grade);
        assertEquals(20, passed.getMax());
        assertEquals(20, passed.getProgress());
        assertEquals("✔ Fine Bakery - fresh bread every morning | 39 characters", row(seo, "title"));
        assertEquals("✔ Fine Bakery bakes sourdough, rye and country loaves by hand every morning, with flour milled in the valley. | 107 characters",
                row(seo, "description"));
        assertEquals("✔ 1 image(s), 0 without alt attribute | ", row(seo, "img"));
        assertEquals("✔ 53 % | ", row(seo, "content"));
        assertEquals("✔ Yes, en | ", row(seo, "declaredlang"));
        assertEquals("✔ No errors found | ", row(seo, "validity"));
        assertEquals("● 127.0.0.1 | ", row(seo, "ipadd"));
        assertEquals("● 12-mar-2009 | ", row(seo, "dom_first_created"));
        assertEquals("● 12-mar-2027 | ", row(seo, "dom_end"));
        // The audit ends on page 0, whose first slide is the Title criterion's detail.
        assertEquals(0, shownPage(seo));
        String first = detail(seo);
        assertTrue(first, first.startsWith("Title | ") && first.contains("<div class=\"success\">The title tag"));
    }

    @Test
    public void thePoorSampleFailsWithTheComputedValues() throws Exception {
        SEOActivity seo = audit("http://old-garage.test");
        assertEquals("5 6 10", grades(seo));
        assertEquals("✘ Garage | 6 characters", row(seo, "title"));
        assertEquals("✘ No h1 heading, or h3 headings without h2 | ", row(seo, "headings"));
        assertEquals("✘ 2 image(s), 2 without alt attribute | ", row(seo, "img"));
        assertEquals("✘ 23 % | ", row(seo, "content"));
        assertEquals("✔ We found a total of 4 link(s) | ", row(seo, "links"));
        assertEquals("✘ No doctype found | ", row(seo, "doctype"));
        assertEquals("✘ Yes | ", row(seo, "usedeprecated"));
        assertEquals("✘ 7 errors found | ", row(seo, "validity"));
        assertEquals("✘ No | ", row(seo, "dmoz"));
        assertEquals("● Not available | ", row(seo, "dom_end"));
        // Button backgrounds sit at 8000 plus the index; the failed title uses the red drawable,
        // favicon the orange one.
        assertEquals(R.drawable.red_btn_flat, shadowOf(seo.findViewById(8000 + index("title")).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.orange_btn, shadowOf(seo.findViewById(8000 + index("favicon")).getBackground()).getCreatedFromResId());
        assertTrue(detail(seo).contains("<div class=\"fail\">"));
    }

    @Test
    public void aSecondPickMidRunDropsTheFirstRun() throws Exception {
        addSite("http://fine-bakery.test");
        addSite("http://old-garage.test");
        SEOActivity seo = Robolectric.buildActivity(SEOActivity.class).setup().get();
        ListView drawer = (ListView) seo.findViewById(R.id.left_drawer_lv);
        shadowOf(drawer).performItemClick(0);
        // Waits for the latest dialog to close before picking the second site.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(drawer).performItemClick(1);
        final View row = seo.findViewById(R.id.global_progress_row);
        waitFor(() -> row.getVisibility() == View.GONE);
        // Extra idling lets late answers of the first run arrive; the grades must still be
        // old-garage's "5 6 10".
        idleFor(1000);
        assertEquals("24 / 24", text(seo, R.id.global_progress_value));
        assertEquals("5 6 10", grades(seo));
    }

    @Test
    public void anUnreachableSiteReportsRequestErrorsAndFinishes() throws Exception {
        SEOActivity seo = audit("http://nowhere.test");
        // Only the first 18 criteria, up to ipadd, are checked for a request error.
        for (int i = 0; i < 18; i++) {
            assertEquals(TITLES[i], "● Request error", row(seo, TITLES[i]).split(" \\|")[0]);
        }
    }

    @Test
    public void theDetailPageAndTheWaysBetweenThePages() throws Exception {
        SEOActivity seo = audit("http://fine-bakery.test");
        // Clicking a criterion's button opens its detail on page 2.
        seo.findViewById(8000 + index("headings")).performClick();
        assertEquals(2, shownPage(seo));
        View page = ((LinearLayout) seo.findViewById(R.id.slide_ll)).getChildAt(0);
        String counts = "";
        for (int h = 1; h <= 6; h++) {
            // Heading counts for h1 to h6 sit at ids 4001 to 4006; one h1, two h2 and none else
            // concatenate to "120000".
            counts += text(page, 4000 + h);
        }
        assertEquals("120000", counts);
        assertTrue(detail(seo).startsWith("Headings | ") && detail(seo).contains("success"));

        // Back from the detail goes one page back, to the list on page 1.
        seo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shownPage(seo));
        long now = SystemClock.uptimeMillis();
        // A fling from x 100 to x 400, moving right at velocity 1000, goes from page 1 to page 0.
        seo.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0),
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 300, 0), 1000, 0);
        assertEquals(0, shownPage(seo));
        seo.findViewById(R.id.go_to_list).performClick();
        assertEquals(1, shownPage(seo));
        // The looper is idled because the navigation callback can arrive posted rather than at
        // once.
        seo.getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shownPage(seo));
    }

    @Test
    public void aCriterionWithNoResultYetOpensAsFailed() {
        addSite("http://fine-bakery.test");
        addSite("http://old-garage.test");
        SEOActivity seo = Robolectric.buildActivity(SEOActivity.class).setup().get();
        // Clicked straight after setup, before validity has any result; the detail still opens,
        // with the fail block.
        seo.findViewById(8000 + index("validity")).performClick();
        assertEquals(2, shownPage(seo));
        assertTrue(detail(seo).startsWith("W3C validity | ") && detail(seo).contains("<div class=\"fail\">"));
    }
}
