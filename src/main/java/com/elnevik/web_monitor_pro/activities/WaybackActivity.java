/*
 * Looks up the closest archived snapshot of a website through the Wayback Machine availability API
 * and shows it in a WebView. Stored URLs fill a navigation drawer, and picking one (selectItem)
 * updates the subtitle, opens a progress dialog, logs analytics events and calls do_wayback; a URL
 * can also be typed and sent with the go button. do_wayback shows the progress bar, hides the URL
 * input and runs AsyncWayBack, whose onPostExecute either loads the snapshot URL or reports that
 * there is no entry or no connection. The ChromeClient and the failure path both feed
 * update_progress, which dismisses the dialog and hides the bar, so that method is the single
 * place where the loading state ends.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.adapters.DrawerEntryAdapter;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.MainActivity;
import com.elnevik.web_monitor_pro.utils.Misc;
import com.elnevik.web_monitor_pro.utils.StaticVar;
import com.elnevik.web_monitor_pro.utils.URLBasic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybackActivity extends MainActivity {

    private WebView wayback_webview;
    private ProgressBar progressBar;
    private EditText url_et;
    private TextView url_tv;
    /**
     * The drawer container, which holds the list of stored URLs.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Entries shown in the drawer. After onCreate it always holds at least one item, either the
     * stored URLs or a placeholder line.
     */
    private List<String> urlList;
    /**
     * mDrawerTitle and mTitle both start as the activity title, and the drawer callbacks swap
     * between them on API 11 or later.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private ProgressDialog progressDialog;
    /**
     * Must be set before update_progress first runs, because that method unboxes it.
     */
    private Boolean progress_dialog_visible;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_wayback);

        progress_dialog_visible = false;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_lv);

        mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);

        progressBar = (ProgressBar) findViewById(R.id.wayback_progress);
        progressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.blue_pb));

        this.setTitle(getString(R.string.wayback_activity_title));

        // Both titles are captured after setTitle, so they hold the wayback screen title.
        mTitle = mDrawerTitle = getTitle();
        urlList = new ArrayList<String>();

        // On old versions without an action bar, tapping this row opens the drawer.
        TableRow url_selector = (TableRow) findViewById(R.id.url_selector);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            url_selector.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                   mDrawerLayout.openDrawer(mDrawerView);
                }
            });
        } else {
            url_selector.setVisibility(View.GONE);
        }

        improve_if_supported();

        Context context = getApplicationContext();
        DbConnector db_helper = new DbConnector(context);
        ArrayList<HashMap<String,String>> all_data = db_helper.get_websites();
        boolean something_added = false;
        String first_url = "";
        for(int i = 0; i< all_data.toArray().length; i++){
            HashMap<String,String> current_entry = all_data.get(i);
            String current_url = current_entry.get("url");
            // Rows with an empty URL are left out of the drawer.
            if (!current_url.equals("")) {
                urlList.add(current_url);
                something_added = true;
                if (first_url.equals(""))
                    first_url = current_url;
            }
        }
        if (!something_added) {
            // When nothing was added, this placeholder keeps the drawer from being empty.
            urlList.add("Nothing to monitor yet");
        }

        mDrawerList.setAdapter(new DrawerEntryAdapter(this, urlList));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Enables the Up arrow and a clickable home icon on API 14 or later, so the drawer toggle
        // can react to home taps.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            set_home_as_up();
        } 

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    getActionBar().setTitle(mTitle);
                    // Rebuilds the options menu after the title changes.
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
                // Closing the drawer with an empty URL field picks the first entry, so the screen
                // never sits without a lookup.
                if ("".equals(url_et.getText().toString()) && (urlList.size() > 0)){
                    selectItem(0);
                }
            }

            public void onDrawerOpened(View drawerView) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    getActionBar().setTitle(mDrawerTitle);
                    invalidateOptionsMenu();
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        Button go_manage = (Button)findViewById(R.id.manage_urls);
        go_manage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent myIntent = new Intent(getApplicationContext(), LocalConfig.class);
                startActivityForResult(myIntent, 0);
            }
        });

        Button go_wayback = (Button)findViewById(R.id.go_wayback);
        url_et  = (EditText)findViewById(R.id.url_et);
        url_tv  = (TextView) findViewById(R.id.url_tv);
        wayback_webview = (WebView) findViewById(R.id.waybackWebView);
        // The ChromeClient sends page load progress to update_progress, which is what hides the
        // bar and the dialog after a snapshot loads.
        wayback_webview.setWebChromeClient(new ChromeClient());
        
        // JavaScript is turned off in the WebView. The page opens at 70 percent scale with zoom
        // controls available.
        wayback_webview.getSettings().setJavaScriptEnabled(false);
        wayback_webview.getSettings().setBuiltInZoomControls(true);
        wayback_webview.getSettings().setSupportZoom(true);
        wayback_webview.getSettings().setLoadWithOverviewMode(true);
        wayback_webview.setInitialScale(70);

        go_wayback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (NullPointerException e) {
                    // no view has the focus
                }

                // The previous snapshot is hidden until a new answer arrives. onPostExecute shows
                // the WebView again only on success.
                wayback_webview.setVisibility(View.GONE);

                String url_value = url_et.getText().toString();
                // An empty field shows a toast and starts no request.
                if (url_value.equals("")) {
                    Toast.makeText(WaybackActivity.this, "Please mention a URL", Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    do_wayback(url_value);
                }
            }
        });

        Button go_cancell = (Button)findViewById(R.id.go_cancell);
        go_cancell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Only on a fresh start, not a restore: exactly one stored row starts its lookup at once,
        // and otherwise the drawer opens so the user can choose.
        if (savedInstanceState == null) {
            if (all_data.toArray().length == 1) {
                selectItem(0);
            } else {
                mDrawerLayout.openDrawer(mDrawerView);
            }
        }

        if ((StaticVar.is_free_version != null) && (StaticVar.is_free_version)) {
            StaticVar.create_or_change_add(this);
        }
    }

    /**
     * Runs one availability query off the UI thread. It returns the snapshot URL on success, ""
     * when the API answers without a snapshot or the JSON cannot be read, and null when the
     * request throws.
     */
    public class AsyncWayBack extends AsyncTask<String, String, String> {

        /**
         * The request in flight, kept on the task so it can be reached while it runs.
         */
        private HttpGet post;

        public AsyncWayBack(HashMap<String, String> data) {
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = URLBasic.getClient();

            try{
                // The site URL is URL-encoded as UTF-8 and passed as the url query parameter of
                // the availability endpoint.
                String url = "http://archive.org/wayback/available?url=" +  URLEncoder.encode(params[0], "utf-8");
                this.post = new HttpGet(url);

                HttpResponse response = client.execute(this.post);
                StatusLine statusLine = response.getStatusLine();
                // Any status other than 200 skips parsing and ends at the "" return, so it is
                // reported as no entry rather than as a connection problem.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    byte[] result = EntityUtils.toByteArray(response.getEntity());
                    String str= new String(result, "UTF-8");
                    try {
                        // Expects a JSON object whose archived_snapshots.closest.url holds the
                        // snapshot address. A missing closest or url key falls through to "".
                        JSONObject archived_snapshots = (new JSONObject(str)).getJSONObject("archived_snapshots");

                        if (archived_snapshots.has("closest")) {
                            JSONObject closest = archived_snapshots.getJSONObject("closest");
                            if (closest.has("url"))
                                return closest.getString("url");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Network and other runtime failures give no answer, told apart from "no snapshot".
                return null;
            }

            // Reached when there is no snapshot, when the status is not 200, or after a JSON or
            // encoding error.
            return "";
        }

        @Override
        protected void onPostExecute(String answer) {
            // An empty answer means no snapshot, a null one a failed request. Progress is forced to
            // 100 here because the WebView will never report completion that would hide the bar.
            if ((answer != null) && !(answer.equals(""))) {
                // A snapshot URL is loaded in the WebView, and the ChromeClient then reports its
                // load progress.
                wayback_webview.loadUrl(answer);
                wayback_webview.setVisibility(View.VISIBLE);
            }
            else {
                Toast.makeText(WaybackActivity.this, answer == null ? getString(R.string.check_your_connection)
                        : "No entry found in wayback machine", Toast.LENGTH_LONG).show();
                update_progress(100);
            }
            // The URL input is shown again in every case, undoing what do_wayback hid.
            url_et.setVisibility(View.VISIBLE);
            url_tv.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
        }
    }



    @TargetApi(14)
    private void set_home_as_up() {
        // Both calls use getActionBar, which is why this method is called only from API 14 or
        // later.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

       /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The drawer position indexes urlList directly, because the adapter was built from
            // that list.
            selectItem(position);
        }
    }


    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Forwards the WebView's 0 to 100 load progress, so the bar follows the page and
            // disappears at 100.
            update_progress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }


    void update_progress(int progress) {
        // The dialog opened by selectItem is dismissed once progress passes 10. The flag keeps it
        // from being dismissed twice. The failure path's call with 100 also closes it.
        if (progress_dialog_visible && (progress > 10)) {
            Misc.safeDismissProgress(progressDialog);
            progress_dialog_visible = false;
        }

        progressBar.setProgress(progress);

        // 0 shows the bar and 100 hides it. Values in between only move the bar.
        if (progress == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (progress == 100){
            progressBar.setVisibility(View.GONE);
        }
    }


    private void do_wayback(final String url_value) {
        // Shows the bar at 0 before the task starts, so the lookup and the later page load share
        // one indicator.
        update_progress(0);
        url_et.setVisibility(View.GONE);
        url_tv.setVisibility(View.GONE);

        // A new task is created for each lookup, because an AsyncTask can be executed only once.
        AsyncWayBack asyncWayBack = new AsyncWayBack(null);
        asyncWayBack.execute(url_value);
    }


    private void selectItem(int position) {
        // Assumes position is a valid index into urlList. Both callers use drawer positions or 0.
        String entry_selected = urlList.get(position);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 the chosen URL appears as the action bar subtitle. Older versions write
            // it into the current_url row instead.
            getActionBar().setSubtitle(entry_selected);
        } else {
            TextView current_url_tv = (TextView) findViewById(R.id.current_url);
            current_url_tv.setText(entry_selected);
        }

        // An indeterminate dialog covers the lookup until update_progress sees progress above 10
        // or the failure path sends 100.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.launching_wayback), true);
        progress_dialog_visible = true;

        // update selected item
        url_et.setText(entry_selected);

        // Notify crashlytics
        Crashlytics.setString("url", entry_selected);

        // Notify Flurry
        Map<String, String> evParams = Misc.getFlurryParams(this);
        // The chosen URL is added to the common Flurry parameters before the event is logged.
        evParams.put("url", entry_selected);
        FlurryAgent.logEvent("WayBack_Started", evParams);

        // Notify google analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action", "WayBack", "Started", null)
                .build());

        // The URL field is filled first, then do_wayback hides it, and onPostExecute shows it
        // again with the chosen URL.
        do_wayback(entry_selected);

        // Marks the chosen row in the drawer, and the drawer is then closed.
        mDrawerList.setItemChecked(position, true);

        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerView);
    }


    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the drawer toggle so its indicator matches the current
        // layout.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The drawer toggle gets the item first. A home tap it consumes opens or closes the
        // drawer, and finish runs only when it does not.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home :
                    finish();
                    break;
                case R.id.menu_help :
                    Intent myIntent = new Intent(getApplicationContext(), HelpActivity.class);
                    startActivityForResult(myIntent, 0);
                    break;
                default:
                    result =  super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @TargetApi(11)
    private void improve_if_supported() {
        // Same Up setup as the API 14 path, but applied from API 11.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void cancel_request(HttpGet post) {
        // Aborting the HttpGet ends its pending execute. A null request is ignored.
        if (post != null)
            post.abort();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }
}
