package com.elnevik.web_monitor_pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.elnevik.web_monitor_pro.activities.WaybackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WaybackTest extends AppTestBase {

    @Test
    public void thePickedSiteShowsItsNewestSnapshot() throws Exception {
        addSite("http://fine-bakery.test");
        WaybackActivity wayback = Robolectric.buildActivity(WaybackActivity.class).setup().get();
        final View url = wayback.findViewById(R.id.url_et);
        waitFor(() -> url.getVisibility() == View.VISIBLE);
        WebView page = (WebView) wayback.findViewById(R.id.waybackWebView);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://web.archive.org/web/20240615120000/http://fine-bakery.test", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aTypedUrlWithoutSnapshotOrNoUrlToasts() throws Exception {
        addSite("http://fine-bakery.test");
        addSite("http://old-garage.test");
        WaybackActivity wayback = Robolectric.buildActivity(WaybackActivity.class).setup().get();
        EditText url = (EditText) wayback.findViewById(R.id.url_et);
        shadowOf(wayback).setCurrentFocus(url);
        url.setText("http://old-garage.test");
        wayback.findViewById(R.id.go_wayback).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("No entry found in wayback machine", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, wayback.findViewById(R.id.waybackWebView).getVisibility());

        shadowOf(wayback).setCurrentFocus(null);
        url.setText("");
        wayback.findViewById(R.id.go_wayback).performClick();
        assertEquals("Please mention a URL", ShadowToast.getTextOfLatestToast());
    }
}
