package com.elnevik.web_monitor_pro;

import android.widget.Button;

import com.elnevik.web_monitor_pro.activities.Dashboard;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start: launches Dashboard through Robolectric, with the web stand-in as the network,
 * and prints the screen's title and its buttons' labels. Run it with: mvn -q test -Dtest=Start
 */
public class Start extends AppTestBase {

    private static final int[] BUTTONS = {R.id.go_status, R.id.go_social, R.id.go_performance,
            R.id.go_keywords, R.id.go_wayback, R.id.go_404};

    @Test
    public void dashboard() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        System.out.println("Screen: " + dashboard.getTitle());
        for (int id : BUTTONS) {
            System.out.println("[ " + ((Button) dashboard.findViewById(id)).getText() + " ]");
        }
    }
}
