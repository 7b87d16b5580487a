/*
 * Drives LocalConfig's URL popup and PingActivity's status table. save() types into the latest
 * alert dialog, presses its positive button and idles until another dialog is latest and no
 * progress dialog is showing, which is when the typed URL's check has been handled. Stored rows
 * are read straight from DbConnector to compare with the screen, and row views are found by the
 * stored uid plus a fixed offset.
 */
package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnevik.web_monitor_pro.activities.LocalConfig;
import com.elnevik.web_monitor_pro.activities.PingActivity;
import com.elnevik.web_monitor_pro.utils.DbConnector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

public class SitesAndStatusTest extends AppTestBase {

    private ArrayList<HashMap<String, String>> stored() {
        return new DbConnector(app).get_websites();
    }

    private static AlertDialog popup() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String popupText() {
        return ((EditText) popup().findViewById(R.id.url_field)).getText().toString();
    }

    /** Types url into the open popup, saves, and waits until the ping's answer is handled. */
    private void save(String url) throws Exception {
        final AlertDialog typed = popup();
        ((EditText) typed.findViewById(R.id.url_field)).setText(url);
        ShadowToast.reset();
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both parts are needed: the typed popup must have been replaced, and a latest
        // ProgressDialog must be closed, or the wait could end while the check is still running.
        waitFor(() -> popup() != typed && !(popup() instanceof ProgressDialog && popup().isShowing()));
    }

    @Test
    public void aSiteThatAnswersIsSavedListedEditedAndRemoved() throws Exception {
        LocalConfig config = Robolectric.buildActivity(LocalConfig.class).setup().get();
        // With nothing stored, LocalConfig opens the popup by itself.
        assertTrue(popup().isShowing());
        save("fine-bakery.test");
        assertEquals("http://fine-bakery.test", stored().get(0).get("url"));
        LinearLayout list = (LinearLayout) config.findViewById(R.id.websites_ll);
        assertEquals(1, list.getChildCount());
        String uid = stored().get(0).get("uid");
        // Row views are numbered by uid plus an offset: uid 1 gives the URL text at 10001 and the
        // remove control at 30001.
        TextView row_url = (TextView) config.findViewById(Integer.parseInt(uid) + 10000);
        assertEquals("http://fine-bakery.test", row_url.getText().toString());

        row_url.performClick();
        assertEquals("http://fine-bakery.test", popupText());
        // Saving from a clicked row updates that record in place: still one row with the same uid,
        // now the new URL.
        save("http://old-garage.test");
        assertEquals(1, stored().size());
        assertEquals("http://old-garage.test", stored().get(0).get("url"));
        assertEquals("http://old-garage.test", row_url.getText().toString());

        // This removes the site from the database and its row from the list.
        config.findViewById(Integer.parseInt(uid) + 30000).performClick();
        assertEquals(0, stored().size());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aWrongEmptyOrRepeatedUrlReopensThePopup() throws Exception {
        LocalConfig config = Robolectric.buildActivity(LocalConfig.class).setup().get();
        // A page answering 404 and a host that does not answer are both refused, and the popup
        // reopens with the typed text.
        for (String url : new String[]{"http://old-garage.test/nothing-here", "http://nowhere.test"}) {
            save(url);
            assertEquals(url, popupText());
            assertEquals(app.getString(R.string.please_check_url), ShadowToast.getTextOfLatestToast());
        }
        // An empty URL gets its own toast and nothing is stored.
        save("");
        assertEquals(app.getString(R.string.url_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());

        save("http://fine-bakery.test");
        config.findViewById(R.id.add_a_domain).performClick();
        // A URL already stored is refused with the same toast as an unreachable one, leaving one
        // stored row.
        save("http://fine-bakery.test");
        assertEquals(app.getString(R.string.please_check_url), ShadowToast.getTextOfLatestToast());
        assertEquals("http://fine-bakery.test", popupText());
        assertEquals(1, stored().size());
    }

    @Test
    public void offlineTheUrlIsRefusedForTheConnection() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LocalConfig.class).setup();
        AlertDialog first = popup();
        save("http://fine-bakery.test");
        // Offline, the popup is replaced by a new one holding the typed URL.
        assertNotSame(first, popup());
        assertEquals("http://fine-bakery.test", popupText());
        assertEquals(app.getString(R.string.check_your_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());
    }

    @Test
    public void leavingIsRefusedUntilASiteIsStored() {
        LocalConfig config = Robolectric.buildActivity(LocalConfig.class).setup().get();
        // Back, up and the cancel button are each refused with a toast while nothing is stored:
        // three toasts in all.
        config.onBackPressed();
        shadowOf(config).clickMenuItem(android.R.id.home);
        config.findViewById(R.id.go_cancell).performClick();
        assertFalse(config.isFinishing());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.set_one_url_min), ShadowToast.getTextOfLatestToast());

        // Stored straight to the database, without the popup; the next cancel click is accepted.
        addSite("http://fine-bakery.test");
        config.findViewById(R.id.go_cancell).performClick();
        assertTrue(config.isFinishing());
    }

    @Test
    public void statusShowsWhichSitesAnswer() throws Exception {
        // addSite returns the new row's uid as a string.
        final int good = Integer.parseInt(addSite("http://fine-bakery.test"));
        int missing = Integer.parseInt(addSite("http://old-garage.test/nothing-here"));
        int unknown = Integer.parseInt(addSite("http://nowhere.test"));
        PingActivity status = Robolectric.buildActivity(PingActivity.class).setup().get();
        final ProgressBar progress = (ProgressBar) status.findViewById(R.id.ping_progress);
        // One row per stored site exists before any answer arrives.
        assertEquals(3, ((LinearLayout) status.findViewById(R.id.ping_table_layout)).getChildCount());
        assertEquals(View.GONE, status.findViewById(R.id.nothing_to_monitor).getVisibility());

        waitFor(() -> progress.getVisibility() == View.GONE);
        // Progress ends at 100 once all three checks are done.
        assertEquals(100, progress.getProgress());
        TextView ok = (TextView) status.findViewById(good + 20000);
        assertEquals(app.getString(R.string.icon_ok), ok.getText().toString());
        assertEquals(app.getResources().getColor(R.color.green_text), ok.getCurrentTextColor());
        // A 404 page and an unknown host both count as down.
        for (int uid : new int[]{missing, unknown}) {
            TextView ko = (TextView) status.findViewById(uid + 20000);
            assertEquals(app.getString(R.string.icon_ko), ko.getText().toString());
            assertEquals(app.getResources().getColor(R.color.red_invalid), ko.getCurrentTextColor());
        }
        // The URL column shows the host without its scheme.
        assertEquals("fine-bakery.test", text(status, good + 10000));

        status.findViewById(R.id.manage_urls).performClick();
        assertEquals(LocalConfig.class.getName(), started(status).getComponent().getClassName());
    }

    @Test
    public void statusWithNothingStoredSaysSo() {
        PingActivity status = Robolectric.buildActivity(PingActivity.class).setup().get();
        // With nothing stored, the empty-state view is shown.
        assertEquals(View.VISIBLE, status.findViewById(R.id.nothing_to_monitor).getVisibility());
    }
}
