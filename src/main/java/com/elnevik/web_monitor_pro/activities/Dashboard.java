/*
 * Main screen of the app that opens each monitoring tool from one of six buttons. The Status,
 * Social and SEO buttons first pass a connectivity check that shows a toast and blocks the launch
 * when offline, while Keywords, WayBack and Find404 launch directly. Each successful launch is
 * logged to Flurry and Google Analytics through one helper. On creation, if the database holds no
 * URLs, the configuration screen is opened straight away. The options menu opens settings, help or
 * share screens, and each resume clears three crash-report keys.
 */
package com.elnevik.web_monitor_pro.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.MainActivity;
import com.elnevik.web_monitor_pro.utils.Misc;

import java.util.Map;

public class Dashboard extends MainActivity {

    /**
     * Assigned in onCreate; logButtonClick checks for null, so an event is sent to Google
     * Analytics only once this has been set.
     */
    private EasyTracker easyTracker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started first, before any other setup in this method.
        Crashlytics.start(this);

        easyTracker = EasyTracker.getInstance(this);

        setContentView(R.layout.tab_basic);
        Context context = getApplicationContext();

        // Used only at the end of onCreate, to check whether any URLs are stored yet.
        DbConnector db_helper = new DbConnector(context);

        // define buttons and actions
        Button button_go_status = (Button) findViewById(R.id.go_status);
        button_go_status.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // When offline, check_online shows a toast and returns false, so no activity
                // starts and no analytics event is logged for this click.
                if ( check_online() ) {
                    Intent myIntent = new Intent(v.getContext(), PingActivity.class);
                    // Every launch in this class uses request code 0, so results cannot tell apart
                    // which screen returned.
                    startActivityForResult(myIntent, 0);

                    logButtonClick("Status");
                }
            }
        });

        Button button_go_social = (Button) findViewById(R.id.go_social);
        button_go_social.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if ( check_online() ) {
                    Intent myIntent = new Intent(v.getContext(), SocialActivity.class);
                    startActivityForResult(myIntent, 0);

                    logButtonClick("Social");
                }
            }
        });

        Button button_go_performance = (Button) findViewById(R.id.go_performance);
        button_go_performance.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if ( check_online() ) {
                    Intent myIntent = new Intent(v.getContext(), SEOActivity.class);
                    startActivityForResult(myIntent, 0);

                    logButtonClick("SEO");
                }
            }
        });

        Button button_go_keywords = (Button) findViewById(R.id.go_keywords);
        button_go_keywords.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Keywords, WayBack and Find404 launch with no connectivity check, unlike the
                // three buttons above.
                Intent myIntent = new Intent(v.getContext(), KeywordsActivity.class);
                startActivityForResult(myIntent, 0);

                logButtonClick("Keywords");
            }
        });

        Button button_go_wayback = (Button) findViewById(R.id.go_wayback);
        button_go_wayback.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), WaybackActivity.class);
                startActivityForResult(myIntent, 0);

                logButtonClick("WayBack");
            }
        });

        Button button_go_404 = (Button) findViewById(R.id.go_404);
        button_go_404.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), Find404Activity.class);
                startActivityForResult(myIntent, 0);

                logButtonClick("Find404");
            }
        });

        // With no stored URL, LocalConfig is opened on top of the dashboard so one can be entered
        // before any tool is used. This runs on every onCreate, including when the activity is
        // recreated.
        if ( !db_helper.have_some_urls() ) {
            // open-ul url-ului
            Intent myIntent = new Intent(getApplicationContext(), LocalConfig.class);
            startActivityForResult(myIntent, 0);
        }

    }

    /**
     * Sends two events for one click. Flurry gets btnName plus "_Tab_Opened" with parameters from
     * Misc; for example "SEO" becomes "SEO_Tab_Opened". Google Analytics gets category ui_action,
     * action btnName, label button_press and no value.
     */
    private void logButtonClick(String btnName) {
        Map<String,String> evParams = Misc.getFlurryParams(this);
        FlurryAgent.logEvent(btnName + "_Tab_Opened", evParams);

        if ( easyTracker != null ) {
            easyTracker
                .send(MapBuilder
                .createEvent("ui_action",     // Event category (required)
                             btnName,       // Event action (required)
                             "button_press",    // Event label
                             null)              // Event value
                .build());
        }
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.dashboard_layout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings, help and share each start their screen and break out to return true, marking
        // the item handled. Any other item ID falls to the superclass and returns its result.
        switch (item.getItemId()) {
            case R.id.menu_settings: {

                    // open configuration
                    Intent myIntent = new Intent(getApplicationContext(), LocalConfig.class);
                    startActivityForResult(myIntent, 0);

            }
            break;
            case R.id.menu_help: {

                // open-ul ajutor
                Intent myIntent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivityForResult(myIntent, 0);

            }
            break;
            case R.id.menu_share: {

                // open-ul pt like & share
                Intent myIntent = new Intent(getApplicationContext(), MoreOptActivity.class);
                startActivityForResult(myIntent, 0);

            }
            break;
            default: {
                return super.onOptionsItemSelected(item);
            }

        }
        return true;
    }

    /*
     * Verifica conexiunea la Internet
     */
    boolean check_online()
    {
        boolean is_online = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        // isConnectedOrConnecting also accepts a network that is still connecting, so that case
        // counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            is_online = true;

        }else {
            Toast.makeText(this, getString(R.string.check_your_connection), Toast.LENGTH_SHORT).show();
        }

        return is_online;
    }

    // *****--------- Activity Status
    @Override
    public void onResume() {

        // Resets the url, kw and lg crash-report keys to null each time the dashboard comes to the
        // foreground, before the superclass resume runs.
        Crashlytics.setString("url", null);
        Crashlytics.setString("kw", null);
        Crashlytics.setString("lg", null);

        super.onResume();
    }
}
