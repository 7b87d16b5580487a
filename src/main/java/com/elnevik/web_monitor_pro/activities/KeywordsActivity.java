/*
 * Lets the user pick one stored website from a navigation drawer and find where it ranks for a
 * typed keyword in the chosen language. onCreate fills the drawer with the non-empty urls from
 * DbConnector. selectItem sets selected_url, and the search button passes url, keyword and
 * language to an AsyncKeywords task that reads the JSON result pages off the main thread.
 * onPostExecute then writes a position, a not-found message or a connection message. The drawer
 * toggle is kept in step through onPostCreate, onConfigurationChanged and onOptionsItemSelected.
 */
package com.elnevik.web_monitor_pro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import com.elnevik.web_monitor_pro.utils.URLBasic;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Position of the picked site in the web search results for a keyword, in a language: the first
 * 64 results are walked, 8 a page.
 */
public class KeywordsActivity extends MainActivity {

    /**
     * The loop advances start by this step, and a page holding fewer results than this is taken as
     * the last page.
     */
    private static final int RESULTS_PER_PAGE = 8;
    /**
     * With 8 per page, start takes the values 0, 8, …, 56, so one search makes at most 8 requests.
     */
    private static final int MAX_RESULTS = 64;

    private EditText keyword_et;
    private Spinner language_sp;
    private TextView keyword_result;
    private ProgressBar progressBar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer positions index this list directly, so it has to keep the same order as the adapter
     * built from it.
     */
    private List<String> urlList;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Stays null until the first selectItem; onDrawerClosed uses that null to pick the first site
     * automatically.
     */
    private String selected_url = null;
    /**
     * The most recent search, kept so that selectItem can cancel it when the site changes.
     */
    private AsyncKeywords keywords_task = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_keywords);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_lv);
        mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
        keyword_et = (EditText) findViewById(R.id.keyword_et);
        language_sp = (Spinner) findViewById(R.id.language_sp);
        keyword_result = (TextView) findViewById(R.id.keyword_result);
        progressBar = (ProgressBar) findViewById(R.id.keywords_progress);

        setTitle(getString(R.string.keywords_activity_title));
        // Both titles start out as the activity title; the toggle callbacks switch the action bar
        // between them.
        mTitle = mDrawerTitle = getTitle();

        // The action bar shows the current url, so the row that would show it stays hidden.
        TableRow url_selector = (TableRow) findViewById(R.id.url_selector);
        url_selector.setVisibility(View.GONE);

        urlList = new ArrayList<String>();
        Context context = getApplicationContext();
        DbConnector db_helper = new DbConnector(context);
        // Rows arrive oldest first, so the drawer lists sites in the order they were added.
        ArrayList<HashMap<String, String>> all_data = db_helper.get_websites();
        for (int i = 0; i < all_data.size(); i++) {
            String current_url = all_data.get(i).get("url");
            // Empty urls are skipped here, so no blank drawer row can be selected.
            if (!current_url.equals("")) {
                urlList.add(current_url);
            }
        }

        mDrawerList.setAdapter(new DrawerEntryAdapter(this, urlList));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Each time the drawer opens or closes, the action bar title changes and the options menu
        // is rebuilt.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
                // Closing the drawer without a choice picks the first site.
                if (selected_url == null && urlList.size() > 0) {
                    selectItem(0);
                }
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        Button go_manage = (Button) findViewById(R.id.manage_urls);
        go_manage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This screen is finished before LocalConfig opens, so it does not stay underneath
                // it.
                finish();
                Intent myIntent = new Intent(getApplicationContext(), LocalConfig.class);
                startActivityForResult(myIntent, 0);
            }
        });

        Button go_cancell = (Button) findViewById(R.id.go_cancell);
        go_cancell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button go_search = (Button) findViewById(R.id.go_search);
        go_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is trimmed, so a keyword made only of spaces counts as empty and shows
                // the toast.
                String keyword = keyword_et.getText().toString().trim();
                if (keyword.equals("")) {
                    Toast.makeText(KeywordsActivity.this, getString(R.string.keyword_is_empty), Toast.LENGTH_SHORT).show();
                } else {
                    search(keyword, language_sp.getSelectedItem().toString());
                }
            }
        });

        // Runs only on a fresh start. With exactly one site it is picked straight away; otherwise,
        // including when there are none, the drawer opens so the user can choose.
        if (savedInstanceState == null) {
            if (urlList.size() == 1) {
                selectItem(0);
            } else {
                mDrawerLayout.openDrawer(mDrawerView);
            }
        }
    }

    private void selectItem(int position) {
        // A search still running for the previous site is stopped, so its answer never shows here.
        if (keywords_task != null) {
            keywords_task.cancel(true);
        }
        // position comes from the drawer click or is 0, and always indexes urlList.
        selected_url = urlList.get(position);
        getActionBar().setSubtitle(selected_url);
        keyword_result.setText("");
        progressBar.setVisibility(View.GONE);
        // Adds the current site to crash reports.
        Crashlytics.setString("url", selected_url);

        mDrawerList.setItemChecked(position, true);
        // Closing the drawer calls onDrawerClosed, which does not pick a site again because
        // selected_url is now set.
        mDrawerLayout.closeDrawer(mDrawerView);
    }

    private void search(String keyword, String language) {
        Crashlytics.setString("kw", keyword);
        Crashlytics.setString("lg", language);

        // The analytics event carries the site, keyword and language of this search.
        Map<String, String> evParams = Misc.getFlurryParams(this);
        evParams.put("url", selected_url);
        evParams.put("kw", keyword);
        evParams.put("lg", language);
        FlurryAgent.logEvent("Keywords_Started", evParams);

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action", "Keywords", "Started", null).build());

        keyword_result.setText(getString(R.string.searching));
        // The bar stays visible until onPostExecute or the next selectItem hides it.
        progressBar.setVisibility(View.VISIBLE);
        // A fresh task is made for each search, because an AsyncTask can be executed only once.
        keywords_task = new AsyncKeywords();
        keywords_task.execute(selected_url, keyword, language);
    }

    /**
     * Walks the result pages and answers the 1-based position of the first result on the site's
     * host, 0 when it is not among the first 64 or a page cannot be read, or null when the search
     * fails.
     */
    public class AsyncKeywords extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                String host = bare_host(params[0]);
                for (int start = 0; start < MAX_RESULTS; start += RESULTS_PER_PAGE) {
                    // Language and keyword are URL-encoded as UTF-8, so spaces and non-ASCII
                    // letters survive in the query string.
                    HttpGet get = new HttpGet("http://ajax.googleapis.com/ajax/services/search/web?v=1.0&rsz=large&hl="
                            + URLEncoder.encode(params[2], "utf-8") + "&start=" + start + "&q=" + URLEncoder.encode(params[1], "utf-8"));
                    HttpResponse response = URLBasic.getClient().execute(get);
                    // The body is read before the status check, so the response entity is consumed
                    // even when the status is not 200.
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Any status other than 200 ends the walk as "not found" (0), not as a
                    // failure.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        return 0;
                    }
                    // A body without responseData or results throws a JSONException, which the
                    // catch below turns into null.
                    JSONArray results = new JSONObject(body).getJSONObject("responseData").getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        if (host.equals(bare_host(results.getJSONObject(i).getString("unescapedUrl")))) {
                            // Gives the 1-based rank across pages: start 16 with i 2 gives 19.
                            return start + i + 1;
                        }
                    }
                    // A short page means there are no further results, so the remaining requests
                    // are skipped.
                    if (results.length() < RESULTS_PER_PAGE) {
                        return 0;
                    }
                }
            } catch (Exception e) {
                // Every exception, including a url bare_host cannot parse, is logged and reported
                // as null, which onPostExecute shows as a connection problem.
                Misc.manageException(KeywordsActivity.this, e, "Error while searching the keyword");
                return null;
            }
            // Reached after 8 full pages with no match, that is, the site is not in the first 64
            // results.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer position) {
            progressBar.setVisibility(View.GONE);
            // Runs on the main thread, so the views can be changed directly.
            if (position == null) {
                keyword_result.setText(getString(R.string.check_your_connection));
            } else if (position > 0) {
                keyword_result.setText(getString(R.string.keyword_position, position));
            } else {
                keyword_result.setText(getString(R.string.keyword_not_found));
            }
        }
    }

    private static String bare_host(String url) throws MalformedURLException {
        String host = new URL(url).getHost();
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the state is restored, so the drawer indicator matches whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees each item first. When it handles the item, such as the home icon opening
        // or closing the drawer, the cases below are skipped.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_help:
                Intent myIntent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivityForResult(myIntent, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
