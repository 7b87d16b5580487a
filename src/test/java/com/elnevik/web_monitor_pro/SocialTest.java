package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnevik.web_monitor_pro.activities.SocialActivity;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.JenkinsHash;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

public class SocialTest extends AppTestBase {

    private static final String BAKERY = "http://fine-bakery.test";
    /** The sample bakery's figures, in the order of FIGURES, as counts.tsv and the search answers give them. */
    private static final String BAKERY_FIGURES = "4,2,1,125000,40,12,3,7,25,5,2,9,6";
    private static final int[] FIGURES = {R.id.google_rank, R.id.google_indexed, R.id.google_backlinks, R.id.alexa_rank,
            R.id.facebook_l, R.id.facebook_s, R.id.facebook_c, R.id.google_p, R.id.twitter_b, R.id.linkedin,
            R.id.delicious, R.id.stumbleupon, R.id.pinterest};

    private static String[] figures(SocialActivity social) {
        String[] values = new String[FIGURES.length];
        for (int i = 0; i < FIGURES.length; i++) {
            values[i] = text(social, FIGURES[i]);
        }
        return values;
    }

    private static void waitForTheRun(SocialActivity social) throws Exception {
        final ProgressBar progress = (ProgressBar) social.findViewById(R.id.progressBar1);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void pickingASiteFetchesItsFiguresAndSavesTheRun() throws Exception {
        addSite(BAKERY);
        addSite("http://old-garage.test");
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        ListView drawer = (ListView) social.findViewById(R.id.left_drawer_lv);
        assertEquals(2, drawer.getAdapter().getCount());
        shadowOf(drawer).performItemClick(0);
        waitForTheRun(social);

        assertEquals(BAKERY_FIGURES, String.join(",", figures(social)));
        assertEquals("( + 40 )", text(social, R.id.facebook_l_evolution));
        HashMap<String, String> saved = new DbConnector(app).get_social(BAKERY);
        assertEquals("4", saved.get("Pagerank"));
        assertEquals("125000", saved.get("Alexa"));
        assertEquals("3", saved.get("FacebookC"));
        assertEquals("6", saved.get("Pinterest"));
    }

    @Test
    public void aSecondPickMidRunDropsTheFirstRun() throws Exception {
        addSite(BAKERY);
        addSite("http://old-garage.test");
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        ListView drawer = (ListView) social.findViewById(R.id.left_drawer_lv);
        shadowOf(drawer).performItemClick(1);
        shadowOf(drawer).performItemClick(0);
        waitForTheRun(social);
        idleFor(1000);
        assertEquals(BAKERY_FIGURES, String.join(",", figures(social)));
        assertEquals("125000", new DbConnector(app).get_social(BAKERY).get("Alexa"));
    }

    @Test
    public void theNextRunShowsEachChangeAgainstTheSavedOne() throws Exception {
        addSite(BAKERY);
        new DbConnector(app).update_social(BAKERY, "4", "5", "1", "130000", "30", "3", "12", "7", "25", "5", "2", "9", "8");
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        waitForTheRun(social);

        TextView rise = (TextView) social.findViewById(R.id.facebook_l_evolution);
        assertEquals("( + 10 )", rise.getText().toString());
        assertEquals(app.getResources().getColor(R.color.green_text), rise.getCurrentTextColor());
        TextView fall = (TextView) social.findViewById(R.id.google_indexed_evolution);
        assertEquals("( - 3 )", fall.getText().toString());
        assertEquals(app.getResources().getColor(R.color.red_text), fall.getCurrentTextColor());
        TextView alexa = (TextView) social.findViewById(R.id.alexa_rank_evolution);
        assertEquals("( - 5000 )", alexa.getText().toString());
        assertEquals(app.getResources().getColor(R.color.green_text), alexa.getCurrentTextColor());
        assertEquals(View.VISIBLE, alexa.getVisibility());
        assertEquals(View.GONE, social.findViewById(R.id.google_rank_evolution).getVisibility());
        assertEquals("2", new DbConnector(app).get_social(BAKERY).get("Indexed"));
    }

    @Test
    public void anUnknownSiteGetsTheUnknownAnswersAndIsNotSaved() throws Exception {
        addSite("http://old-garage.test");
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        waitForTheRun(social);
        String[] expected = {"0", "2", "No data", "No data", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
        assertEquals(String.join(",", expected), String.join(",", figures(social)));
        assertNull(new DbConnector(app).get_social("http://old-garage.test").get("Pagerank"));
    }

    @Test
    public void closeCancelsTheRunningRequests() throws Exception {
        addSite(BAKERY);
        addSite("http://old-garage.test");
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        shadowOf((ListView) social.findViewById(R.id.left_drawer_lv)).performItemClick(0);
        social.findViewById(R.id.go_cancell).performClick();
        assertTrue(social.isFinishing());
        idleFor(1000);
        assertEquals(",,,,,,,,,,,,", String.join(",", figures(social)));
        assertNull(new DbConnector(app).get_social(BAKERY).get("Pinterest"));
    }

    @Test
    public void thePageRankChecksumIsTheToolbarsJenkinsHash() {
        assertEquals(412786659L, new JenkinsHash().hash("info:http://fine-bakery.test".getBytes()));
        assertEquals(3513778613L, new JenkinsHash().hash("info:http://www.google.com".getBytes()));
        assertEquals(3878732344L, new JenkinsHash().hash(new byte[0]));
    }
}
