/*
 * Runs KeywordsActivity searches through the proxy: search() fills in the keyword and the language
 * position, clicks search, idles the looper until the progress view is gone and returns the result
 * text. Expected strings are formatted from the app's own resources, so the tests follow the
 * wording. The last test writes its own site tree into a temporary folder and serves it with a
 * second local server, so that ten pages outrank the target.
 */
package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elnevik.web_monitor_pro.activities.KeywordsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import web.WebStandIn;

public class KeywordsTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String search(String keyword, int language) throws Exception {
        KeywordsActivity keywords = Robolectric.buildActivity(KeywordsActivity.class).setup().get();
        ((EditText) keywords.findViewById(R.id.keyword_et)).setText(keyword);
        ((Spinner) keywords.findViewById(R.id.language_sp)).setSelection(language);
        keywords.findViewById(R.id.go_search).performClick();
        final View progress = keywords.findViewById(R.id.keywords_progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return text(keywords, R.id.keyword_result);
    }

    @Test
    public void theSitesPositionForAKeyword() throws Exception {
        addSite("http://fine-bakery.test");
        // keyword_position is a format string and 1 is the rank it is filled with.
        assertEquals(app.getString(R.string.keyword_position, 1), search("sourdough", 0));
    }

    @Test
    public void aKeywordTheSiteLacksOrAnotherLanguageIsNotFound() throws Exception {
        addSite("http://fine-bakery.test");
        assertEquals(app.getString(R.string.keyword_not_found), search("garage", 0));
        assertEquals(app.getString(R.string.keyword_not_found), search("sourdough", 1));
    }

    @Test
    public void pickingAnotherSiteDropsTheRunningSearch() throws Exception {
        addSite("http://fine-bakery.test");
        addSite("http://old-garage.test");
        KeywordsActivity keywords = Robolectric.buildActivity(KeywordsActivity.class).setup().get();
        ListView drawer = (ListView) keywords.findViewById(R.id.left_drawer_lv);
        shadowOf(drawer).performItemClick(0);
        ((EditText) keywords.findViewById(R.id.keyword_et)).setText("sourdough");
        keywords.findViewById(R.id.go_search).performClick();
        // The second site is picked straight after the click; the result must stay empty and the
        // progress hidden.
        shadowOf(drawer).performItemClick(1);
        idleFor(1000);
        assertEquals("", text(keywords, R.id.keyword_result));
        assertEquals(View.GONE, keywords.findViewById(R.id.keywords_progress).getVisibility());
    }

    @Test
    public void anEmptyKeywordToasts() throws Exception {
        addSite("http://fine-bakery.test");
        KeywordsActivity keywords = Robolectric.buildActivity(KeywordsActivity.class).setup().get();
        keywords.findViewById(R.id.go_search).performClick();
        // The toast is checked without idling the looper, so it appears at once on the click.
        assertEquals(app.getString(R.string.keyword_is_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPositionOnALaterResultPage() throws Exception {
        Path sites = folder.newFolder("sites").toPath();
        for (int i = 1; i <= 10; i++) {
            Path site = Files.createDirectories(sites.resolve("shop" + i + ".test"));
            // Site i repeats "bread" 20 - i times: shop1 has 19, shop10 has 10, each above the
            // target's single one, so the expected rank is 11.
            Files.write(site.resolve("index.html"), ("<html lang=\"en\"><body>" + "bread ".repeat(20 - i) + "</body></html>").getBytes());
        }
        Path target = Files.createDirectories(sites.resolve("www.late.test"));
        Files.write(target.resolve("index.html"), "<html lang=\"en\"><body>bread</body></html>".getBytes());
        addSite("http://late.test");
        // Serves the temporary folder instead of the shared sample tree, for this test only.
        WebStandIn local = new WebStandIn(folder.getRoot().toPath());
        local.useAsProxy();
        try {
            assertEquals(app.getString(R.string.keyword_position, 11), search("bread", 0));
        } finally {
            // Stopped in finally so a failing assertion still shuts it down; the next test's
            // setUpHost makes the shared server the proxy again.
            local.stop();
        }
    }
}
