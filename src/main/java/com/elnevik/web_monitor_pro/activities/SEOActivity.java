/*
 * Runs an on-device SEO audit of one saved website and shows it on three flipper pages: a page
 * shown when a run starts, a list with one row per criterion, and a detail page for a single
 * criterion. onCreate loads the criteria definitions and the saved URLs and builds the rows.
 * Picking a URL calls selectItem, which resets the counters and starts six AsyncTasks through
 * launch_analysis. Each task reports on the UI thread through got_value, which stores the result
 * in full_res_list and updates the row, counters, bars, pie chart and progress. Pages change only
 * through set_tab.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.adapters.ActionBarAdapter;
import com.elnevik.web_monitor_pro.adapters.DrawerEntryAdapter;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.JsonReader;
import com.elnevik.web_monitor_pro.utils.MainActivity;
import com.elnevik.web_monitor_pro.utils.Misc;
import com.elnevik.web_monitor_pro.utils.PieGraph;
import com.elnevik.web_monitor_pro.utils.PieSlice;
import com.elnevik.web_monitor_pro.utils.StaticVar;
import com.elnevik.web_monitor_pro.utils.URLBasic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both gesture listener interfaces, but only the GestureDetector callbacks act, and
 * only onFling changes anything. The GestureOverlayView callbacks at the end of the class are
 * empty.
 */
public class SEOActivity extends MainActivity implements GestureOverlayView.OnGestureListener, GestureDetector.OnGestureListener {

    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDrawerView;
    private CharSequence mDrawerTitle;
    /**
     * A fling must move more than 120 pixels horizontally and be faster than 200 pixels per second
     * along x before onFling switches tabs.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureScanner;
    /**
     * Results are keyed by criterion title. Each value map holds "success" (1 pass, 0 fail, -1
     * neutral), "value" and "small_value". The "headings" entry also gets "h1" to "h6" counts,
     * which show_unique_entry reads back. A new result for the same title replaces the old map.
     */
    private HashMap<String, HashMap> full_res_list;
    /**
     * Both maps are filled by draw_full_list from the criterion's position in all_criteria. That
     * index i is the base of the view ids 3000+i to 8000+i used to find a row's views again.
     */
    private HashMap<String, Integer> criteria_to_id;
    private SparseArray<String> id_to_criteria;
    private ActionBar actionBar;
    /**
     * Criteria definitions from JsonReader. Each object is read for "title" and "impact", plus
     * optional "custom_view" and "show_value". It stays null if reading the file throws.
     */
    private JSONArray all_criteria;
    private ProgressBar global_grade;
    private ProgressBar improvement_grade;
    private ProgressBar bad_grade;
    private ProgressBar global_progress;
    private TextView global_grade_value;
    private TextView global_progress_value;
    private TextView improvement_grade_value;
    private TextView bad_grade_value;
    private TableRow global_progress_row;
    private Animation animFlipInForeward;
    private Animation animFlipOutForeward;
    private Animation animFlipInBackward;
    private Animation animFlipOutBackward;
    /**
     * total_gp counts graded results (success 0 or 1) in the current run. total_p counts the
     * criterion rows built and is the denominator for overall progress.
     */
    private int total_gp;
    private int total_p;
    /**
     * current_p counts every result received, neutral ones included. current_gp counts passes,
     * current_err counts failures of criteria not in medium_importance, and current_impr counts
     * failures of criteria in it.
     */
    private int current_gp;
    private int current_p;
    private int current_err;
    private int current_impr;
    /**
     * Set to 1 when page analysis starts or when progress still rounds to 0, and set to 0 when
     * progress reaches 100.
     */
    private int is_running;
    /**
     * Titles of criteria whose "impact" is "low". A failure of one of these counts as an
     * improvement and is drawn orange; any other failure counts as an error and is drawn red.
     */
    private ArrayList<String> medium_importance;
    private ViewFlipper vf;
    /**
     * Index of the page the flipper shows: 0 is the page shown when an analysis starts, 1 the
     * criteria list, 2 the single-criterion detail. set_tab keeps it in step with the flipper.
     */
    private int current_tab;
    private String current_url = null;
    /**
     * Stays null until a URL is picked. onDrawerClosed checks it to start the first URL
     * automatically.
     */
    private String selected_url = null;
    private PieGraph pg;
    /**
     * The green slice tracks passes, orange tracks low-impact failures, red tracks other failures,
     * and gray tracks what got_value computes as remaining.
     */
    private PieSlice slice_green;
    private PieSlice slice_red;
    private PieSlice slice_orange;
    private PieSlice slice_gray;
    private List<String> urlList;
    /**
     * Tells got_value whether the dialog opened by selectItem is still up, so it is dismissed once
     * per run.
     */
    private Boolean progress_dialog_visible;
    private ProgressDialog progressDialog;
    /**
     * Tasks of the latest run, kept so the next launch_analysis can cancel them. The empty start
     * means the first call cancels nothing.
     */
    private AsyncTask[] all_async = new AsyncTask[0];
    /**
     * Static, so setFont loads the icon font at most once per process and shares it across
     * instances and views.
     */
    private static Typeface icon_font = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_seo);
        // Must be false before any result can reach got_value, which reads it to decide on
        // dismissing the dialog.
        progress_dialog_visible = false;
        setTitle(getString(R.string.seo_activity_title));

        // Drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_lv);
        mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);

        // Both titles start as the activity title. The drawer callbacks put one or the other into
        // the action bar as the drawer closes or opens.
        mTitle = mDrawerTitle = getTitle();
        current_tab = 0;

        // Sets actionBar only on API 11 and above. On older versions actionBar stays null, and
        // ab_set_tab skips it for the same reason.
        improve_if_supported();

        full_res_list = new HashMap<>();
        criteria_to_id = new HashMap<>();
        id_to_criteria = new SparseArray<>();

        // Reset only here and never in init_env. draw_full_list adds one per row, so the value is
        // fixed for the life of the activity.
        total_p = 0;
        is_running = 0;

        medium_importance = new ArrayList<>();

        // The forward pair is used when moving to a higher page, and the reverse pair when moving
        // back.
        animFlipInForeward = AnimationUtils.loadAnimation(this, R.anim.flipin);
        animFlipOutForeward = AnimationUtils.loadAnimation(this, R.anim.flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);

        global_grade = (ProgressBar) findViewById(R.id.global_grade);
        // Each bar gets its own colored drawable: green for passes, yellow for improvements, red
        // for errors, blue for overall progress.
        global_grade.setProgressDrawable(getResources().getDrawable(R.drawable.green_pb));
        improvement_grade = (ProgressBar) findViewById(R.id.improvement_grade);
        improvement_grade.setProgressDrawable(getResources().getDrawable(R.drawable.yellow_pb));
        bad_grade = (ProgressBar) findViewById(R.id.bad_grade);
        bad_grade.setProgressDrawable(getResources().getDrawable(R.drawable.red_pb));
        global_progress = (ProgressBar) findViewById(R.id.global_progress);
        global_progress.setProgressDrawable(getResources().getDrawable(R.drawable.blue_pb));
        global_grade_value = (TextView) findViewById(R.id.global_grade_value);
        global_progress_value = (TextView) findViewById(R.id.global_progress_value);
        improvement_grade_value = (TextView) findViewById(R.id.improvement_grade_value);
        bad_grade_value = (TextView) findViewById(R.id.bad_grade_value);
        global_progress_row = (TableRow) findViewById(R.id.global_progress_row);

        pg = (PieGraph) findViewById(R.id.piegraph);

        // Slices are added in the order gray, green, orange, red. The start values 18 and 1 give
        // the chart something to draw before any result arrives.
        slice_gray = new PieSlice();
        slice_gray.setColor(getResources().getColor(R.color.light_grey));
        slice_gray.setValue(18);
        pg.addSlice(slice_gray);

        slice_green = new PieSlice();
        slice_green.setColor(getResources().getColor(R.color.progress_end_green));
        slice_green.setValue(1);
        pg.addSlice(slice_green);

        slice_orange = new PieSlice();
        slice_orange.setColor(getResources().getColor(R.color.orange_flat));
        slice_orange.setValue(0);
        pg.addSlice(slice_orange);

        slice_red = new PieSlice();
        slice_red.setColor(getResources().getColor(R.color.progress_end_red));
        slice_red.setValue(0);
        pg.addSlice(slice_red);

        pg.setPadding(0);

        // Runs after the bars and labels are found, because it writes to all of them.
        init_env();

        try {
            all_criteria = JsonReader.GetDataFromFile(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Gesture listener
        gestureScanner = new GestureDetector(getApplicationContext(), this);


        // We get the website list
        String first_url = "";
        Context context = getApplicationContext();
        DbConnector db_helper = new DbConnector(context);

        urlList = new ArrayList<>();

        // Each row map is read only for its "url"; rows with an empty url are skipped.
        ArrayList<HashMap<String, String>> all_data = db_helper.get_websites();

        // After the loop, current_url holds the last row's url. The check below replaces it with
        // the first non-empty one whenever there is one.
        for (int i = 0; i < all_data.toArray().length; i++) {
            current_url = all_data.get(i).get("url");
            if (!current_url.equals("")) {
                urlList.add(current_url);

                if (first_url.equals("")) {
                    first_url = current_url;
                }
            }
        }
        // first_url starts as "" and is never set to null, so only the emptiness check decides
        // here.
        if (first_url != null && !first_url.equals("")) {
            current_url = first_url;
        }

        // Drawer
        mDrawerList.setAdapter(new DrawerEntryAdapter(this, urlList));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        if (Build.VERSION.SDK_INT >= 14) {
            // enable ActionBar app icon to behave as action to toggle nav drawer
            set_home_as_up();
        }

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // When the drawer closes with nothing chosen yet and at least one URL saved, the first
            // URL is analyzed. Dismissing the drawer therefore still starts a run.
            public void onDrawerClosed(View view) {
                // getActionBar and invalidateOptionsMenu exist only from API 11, hence the version
                // guard in both callbacks.
                if (Build.VERSION.SDK_INT >= 11) {
                    getActionBar().setTitle(mTitle);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                // If no URL has been selected
                if (selected_url == null && urlList.size() > 0) {
                    selectItem(0);
                }
            }

            public void onDrawerOpened(View drawerView) {
                if (Build.VERSION.SDK_INT >= 11) {
                    getActionBar().setTitle(mDrawerTitle);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        // If we don't have URLs
        Button go_manage = (Button) findViewById(R.id.manage_urls);
        // The activity finishes before the URL manager starts, so leaving that screen does not
        // return here.
        go_manage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent myIntent = new Intent(SEOActivity.this.getApplicationContext(), LocalConfig.class);
                SEOActivity.this.startActivityForResult(myIntent, 0);
            }
        });

        Button go_cancell = (Button) findViewById(R.id.go_cancell);
        go_cancell.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Both list buttons lead to page 1, which set_tab reaches from page 0 or page 2 with the
        // matching animation.
        Button go_to_list = (Button) findViewById(R.id.go_to_list);
        go_to_list.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SEOActivity.this.set_tab(1);
            }
        });

        Button back_to_list = (Button) findViewById(R.id.back_to_list);
        back_to_list.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SEOActivity.this.set_tab(1);
            }
        });

        TableRow url_selector = (TableRow) findViewById(R.id.url_selector);
        // Before API 11 there is no action bar drawer icon, so tapping this row is how the drawer
        // opens. From API 11 the row is hidden.
        if (Build.VERSION.SDK_INT < 11) {
            url_selector.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(mDrawerView);
                }
            });
        }
        else {
            url_selector.setVisibility(View.GONE);
        }

        vf = (ViewFlipper) findViewById(R.id.view_flipper);

        // Needs all_criteria loaded and the id maps created above; it also sets total_p.
        draw_full_list();

        // Free builds fill three named ad slots; the null check covers an unset flag.
        if (StaticVar.is_free_version != null && StaticVar.is_free_version) {
            StaticVar.create_or_change_add_slot(this, "slide_for_ad_one");
            StaticVar.create_or_change_add_slot(this, "slide_for_ad_two");
            StaticVar.create_or_change_add_slot(this, "ll_add_crit_list");
        }

        // Only on a fresh start; a recreated activity selects nothing here. With exactly one URL
        // the analysis starts at once. Otherwise, including when no URL is saved, the drawer opens
        // for the user to choose.
        if (savedInstanceState == null ) {
            // Either we have only one URL or we ask the user which one he wants to see
            if (urlList.size() == 1) {
                selectItem(0);
            } else {
                mDrawerLayout.openDrawer(mDrawerView);
            }
        }
    }

    /**
     * Called only when SDK_INT is 14 or higher; it enables the home button used by the drawer
     * toggle.
     */
    @TargetApi(14)
    private void set_home_as_up() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @TargetApi(11)
    private void ab_set_tab(int tab_to_select) {
        if (Build.VERSION.SDK_INT >= 11) {
            // actionBar is set only on API 11 and above by improve_if_supported, so the guard
            // keeps older versions away from a null field.
            actionBar.setSelectedNavigationItem(tab_to_select);
        }
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Starts a full run for urlList[position]. position must be a valid index: the callers check
     * the list size first. The page switches to 0 and an indeterminate dialog opens. got_value
     * closes the dialog once progress passes 10 percent.
     */
    private void selectItem(int position) {

        set_tab(0);

        progressDialog = ProgressDialog.show(SEOActivity.this, "", getString(R.string.starting_analysis), true);
        progress_dialog_visible = true;

        String entry_selected = urlList.get(position);

        // From API 11 the URL goes in the action bar subtitle. Before that it goes in the
        // current_url TextView inside the layout.
        if (Build.VERSION.SDK_INT >= 11) {
            getActionBar().setSubtitle(entry_selected);
        }
        else {
            TextView current_url_tv = (TextView) findViewById(R.id.current_url);
            current_url_tv.setText(entry_selected);
        }

        // Counters and bars are reset before the new tasks start, so results from the previous URL
        // do not mix with the new ones.
        init_env();
        current_url = entry_selected;
        selected_url = entry_selected;

        // The URL is attached to crash reports, to a Flurry "SEO_Started" event with the shared
        // parameters, and to an analytics UI event.
        Crashlytics.setString("url", selected_url);

        Map<String, String> evParams = Misc.getFlurryParams(this);
        evParams.put("url", selected_url);
        FlurryAgent.logEvent("SEO_Started", evParams);

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action", "SEO", "Started", null).build());

        launch_analysis(entry_selected);

        // Closing the drawer fires onDrawerClosed. selected_url is already set by then, so that
        // callback does not start a second run.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerView);
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState after onRestoreInstanceState keeps the drawer indicator in step with a drawer
        // restored as open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @TargetApi(11)
    private void improve_if_supported() {
        // Tabs for Android 3.0+
        if (Build.VERSION.SDK_INT >= 11) {

            actionBar = getActionBar();

            // The action bar shows a spinner of R.array.action_list_tb. Positions 0 to 2 map to
            // pages 0 to 2. Any other position is ignored, but the listener still reports it as
            // handled.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            SpinnerAdapter mSpinnerAdapter = ActionBarAdapter.createFromResource(this, R.array.action_list_tb, android.R.layout.simple_spinner_dropdown_item);

            ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
                // Get the same strings provided for the SpinnerAdapter

                String[] strings = getResources().getStringArray(R.array.action_list_tb);

                public boolean onNavigationItemSelected(int position, long itemId) {
                    if (position == 0) {
                        set_tab(0);
                    } else if (position == 1) {
                        set_tab(1);
                    } else if (position == 2) {
                        set_tab(2);
                    }
                    return true;
                }
            };
            actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
        }
        // Ends tabs for Android 3.0+
    }

    /* Called on creating the menu (i.e when we come to this activity
     * or when we call invalidate) */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // Only the help item is added. onOptionsItemSelected handles it along with the home
        // button.
        menuInflater.inflate(R.menu.help_menu, menu);

        return true;
    }

    /* Called whenever we select a menu item */
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == R.id.menu_help) {
            Intent myIntent = new Intent(this.getApplicationContext(), HelpActivity.class);
            startActivityForResult(myIntent, 0);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The page fetch gets domain_url and the other checks get current_url; selectItem sets both to
     * the same URL first. One run makes 24 got_value calls: 18 from page analysis on either
     * branch, 2 from whois, and one each from the other four tasks.
     */
    void launch_analysis(String domain_url) {
        // The previous run's checks are stopped first, so none of them reports into this run.
        for (AsyncTask task : all_async) {
            task.cancel(true);
        }
        // Event aggregation
        AsyncPageAnalysis asyncPageAnalysis = new AsyncPageAnalysis();
        asyncPageAnalysis.execute(domain_url);
        // End event aggregation
        // Event domain name
        AsyncWhoIs asyncWhoIs = new AsyncWhoIs();
        // Whois, directory, 404, IP and validity checks run independently of the page fetch. Each
        // reports its own criteria whenever it finishes, in any order.
        asyncWhoIs.execute(current_url);
        // End event domain name
        // DMOZ
        AsyncDmoz asyncDmoz = new AsyncDmoz();
        asyncDmoz.execute(current_url);
        // 404
        Async404 async404 = new Async404();
        async404.execute(current_url);
        // IP
        AsyncIP asyncIP = new AsyncIP();
        asyncIP.execute(current_url);
        // Html validity
        AsyncValidity asyncValidity = new AsyncValidity();
        asyncValidity.execute(current_url);
        // All six tasks are kept so the next call can cancel them before starting a new run.
        all_async = new AsyncTask[]{asyncPageAnalysis, asyncWhoIs, asyncDmoz, async404, asyncIP, asyncValidity};
    }

    /**
     * Resets the per-run counters, bars and labels, and shows the progress row again. Max 0 keeps
     * the grade bars empty until got_value raises the max. full_res_list is not cleared; each new
     * result overwrites the old entry for its title.
     */
    private void init_env() {

        total_gp = 0;

        current_gp = 0;
        current_p = 0;
        current_err = 0;
        current_impr = 0;

        global_grade.setMax(0);
        improvement_grade.setMax(0);
        bad_grade.setMax(0);

        global_grade.setProgress(0);
        bad_grade.setProgress(0);
        improvement_grade.setProgress(0);
        global_grade_value.setText("0");
        bad_grade_value.setText("0");
        improvement_grade_value.setText("0");

        global_progress_row.setVisibility(View.VISIBLE);
        global_progress.setVisibility(View.VISIBLE);
        global_progress_value.setText("");
        global_progress.setProgress(0);
    }

    /**
     * Inflates one row per criterion into n_crit_list and gives its views ids offset by the index
     * i. 3000+i is the small-value row, 4000+i the hidden recommendation used for the background
     * color, 5000+i the icon, 6000+i the value, 7000+i the small value, and 8000+i the button. A
     * JSONException skips only that row.
     */
    void draw_full_list() {

        LinearLayout main_inner_layout = (LinearLayout) findViewById(R.id.n_crit_list);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i=0; i<all_criteria.length()-1; i++) {
            try {
                JSONObject c = all_criteria.getJSONObject(i);

                // Add it to the list
                criteria_to_id.put(c.getString("title"), i);
                id_to_criteria.put(i, c.getString("title"));

                // Criteria with impact "low" go into medium_importance, which got_value uses to
                // split failures into errors and improvements.
                if (c.getString("impact").equals("low")) {
                    medium_importance.add(c.getString("title"));
                }

                View answer_view;
                if (!c.has("custom_view")) {
                    answer_view = mInflater.inflate(R.layout.with_value, null);
                }
                else {
                    // custom_view names a layout resource that is looked up by name at run time.
                    int custom_layout = getResources().getIdentifier("com.elnevik.web_monitor_pro:layout/" + c.getString("custom_view"), null, null);
                    answer_view = mInflater.inflate(custom_layout, null);
                }

                Button button_go_to_rule = (Button) answer_view.findViewById(R.id.button_go_to_rule);
                SEOActivity.setFont(this, button_go_to_rule);
                // The button's id carries the index. The click handler subtracts 8000 to get it
                // back: row 3 gets id 8003, and a tap opens page 2 and calls show_unique_entry(3).
                button_go_to_rule.setId(8000 + i);
                button_go_to_rule.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_btn));
                button_go_to_rule.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        set_tab(2);
                        show_unique_entry(v.getId()-8000);
                    }
                });

                if (c.has("show_value")) {
                    TextView c_value_l = (TextView) answer_view.findViewById(R.id.abc_value_l);
                    // show_value names a string resource used as the value's label.
                    c_value_l.setText(getResources().getIdentifier("com.elnevik.web_monitor_pro:string/" + c.getString("show_value"), null, null));
                }

                int title_id = getResources().getIdentifier("com.elnevik.web_monitor_pro:string/"+c.getString("title"), null, null);

                TextView c_title = (TextView) answer_view.findViewById(R.id.abc_title_b);
                c_title.setText(title_id);

                TextView c_desc = (TextView) answer_view.findViewById(R.id.abc_recommandation);
                // The recommendation view is hidden in the list. got_value still finds it by id
                // 4000+i to color the row's background.
                c_desc.setId(4000+i);
                c_desc.setVisibility(View.GONE);

                TextView c_image = (TextView) answer_view.findViewById(R.id.abc_image_v);
                SEOActivity.setFont(this, c_image);
                c_image.setId(5000+i);

                TextView c_value = (TextView) answer_view.findViewById(R.id.abc_value);
                c_value.setId(6000+i);

                TextView c_value_v = (TextView) answer_view.findViewById(R.id.abc_value_v);

                // Custom layouts may lack the small-value view or its row, hence the null checks.
                // got_value checks id 7000+i the same way.
                if (c_value_v != null) { c_value_v.setId(7000+i); }

                TableRow little_value_tr = (TableRow) answer_view.findViewById(R.id.little_value_tr);

                if (little_value_tr != null) { little_value_tr.setId(3000+i); }

                main_inner_layout.addView(answer_view);

                // Counted only after the row is fully built, so a row skipped by an exception adds
                // nothing to the progress denominator.
                total_p++;

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the detail page for criterion index i from its stored result, replacing any view
     * already in slide_ll. It uses the layout name plus "_nb". The rule text from
     * JsonReader.GetRuleFromTitle is rendered in a WebView, wrapped in a div whose CSS class
     * reflects the result.
     */
    void show_unique_entry(int i) {
        try {
            JSONObject c = all_criteria.getJSONObject(i);

            String title = id_to_criteria.get(i);

            HashMap entry_res = full_res_list.get(title);

            LinearLayout slide_ll = (LinearLayout) findViewById(R.id.slide_ll);
            slide_ll.removeAllViews();

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View answer_view;
            if (!c.has("custom_view")) {
                answer_view = mInflater.inflate(R.layout.with_value_nb, null);
            }
            else {
                int custom_layout = getResources().getIdentifier("com.elnevik.web_monitor_pro:layout/" + c.getString("custom_view") + "_nb", null, null);
                answer_view = mInflater.inflate(custom_layout, null);
            }

            if (c.has("show_value")) {
                TextView c_value_l = (TextView) answer_view.findViewById(R.id.abc_value_l);
                c_value_l.setText(getResources().getIdentifier("com.elnevik.web_monitor_pro:string/" + c.getString("show_value"), null, null));
            }

            int title_id = getResources().getIdentifier("com.elnevik.web_monitor_pro:string/"+c.getString("title"), null, null);

            TextView c_title = (TextView) answer_view.findViewById(R.id.abc_title_b);
            c_title.setText(title_id);

            WebView c_desc = (WebView) answer_view.findViewById(R.id.abc_recommandation);

            String c_entry = "";
            try {
                // If the rule lookup throws, the error text is shown in the page instead of the
                // exception propagating.
                c_entry = JsonReader.GetRuleFromTitle(getApplicationContext(), title);
            }
            catch (Exception e) {
                c_entry = "Error when trying to get ressource " + title + " " + e.toString();
            }

            // With no stored result yet, success stays 0, so the detail page shows the fail icon
            // and the "fail" style.
            int success = 0;
            if (entry_res != null && entry_res.containsKey("success")) {
                success = (Integer) entry_res.get("success");
            }

            String CSSTag = null;

            TextView c_image = (TextView) answer_view.findViewById(R.id.abc_image_v);
            SEOActivity.setFont(this, c_image);

            if (success == 1) {
                c_image.setText(getString(R.string.icon_ok));
                c_image.setTextColor(getResources().getColor(R.color.green_text));
                CSSTag = "success";
            }
            else if (success == 0) {
                c_image.setText(getString(R.string.icon_ko));
                c_image.setTextColor(getResources().getColor(R.color.red_invalid));
                CSSTag = "fail";
            }
            else if (success == -1) {
                CSSTag = "neutral";
                c_image.setText(getString(R.string.icon_neutral));
            }

            // The class is "success", "fail" or "neutral". The app's asset folder is used as the
            // base URL, so the relative custom.css link loads from the assets.
            String htmlData="<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"custom.css\" /></head><body><div class=\"" + CSSTag + "\">" + c_entry + "</div></body></html>";

            c_desc.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);

            TextView c_value = (TextView) answer_view.findViewById(R.id.abc_value);

            String c_value_txt = null;
            try {
                // If no result is stored, entry_res is null. The exception is caught here, the
                // text stays null, and the value view is hidden.
                c_value_txt = entry_res.get("value").toString();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (c_value_txt != null && !c_value_txt.equals("")) {
                c_value.setVisibility(View.VISIBLE);
                c_value.setText(c_value_txt);
            }
            else {
                c_value.setVisibility(View.GONE);
            }

            TextView c_value_v = (TextView) answer_view.findViewById(R.id.abc_value_v);
            // A null entry_res gives no small value, so the small-value view is hidden when the
            // layout has one.
            Object small_value = entry_res == null ? null : entry_res.get("small_value");
            if (small_value != null && !small_value.equals("")) {
                c_value_v.setVisibility(View.VISIBLE);
                c_value_v.setText(small_value.toString());
            }
            else {
                if (c_value_v != null)
                c_value_v.setVisibility(View.GONE);
            }

            // We handle the case of headings
            if (c.has("custom_view") && c.getString("custom_view").equals("with_headings")) {
                TextView r_h1_value = (TextView) answer_view.findViewById(R.id.r_h1_value);
                r_h1_value.setId(4001);
                r_h1_value.setText(entry_res.get("h1").toString());

                TextView r_h2_value = (TextView) answer_view.findViewById(R.id.r_h2_value);
                r_h2_value.setId(4002);
                r_h2_value.setText(entry_res.get("h2").toString());

                TextView r_h3_value = (TextView) answer_view.findViewById(R.id.r_h3_value);
                r_h3_value.setId(4003);
                r_h3_value.setText(entry_res.get("h3").toString());

                TextView r_h4_value = (TextView) answer_view.findViewById(R.id.r_h4_value);
                r_h4_value.setId(4004);
                r_h4_value.setText(entry_res.get("h4").toString());

                TextView r_h5_value = (TextView) answer_view.findViewById(R.id.r_h5_value);
                r_h5_value.setId(4005);
                r_h5_value.setText(entry_res.get("h5").toString());

                TextView r_h6_value = (TextView) answer_view.findViewById(R.id.r_h6_value);
                r_h6_value.setId(4006);
                r_h6_value.setText(entry_res.get("h6").toString());
            }

            slide_ll.addView(answer_view);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Central callback for every check, run on the UI thread. It stores the result and updates the
     * counters, the bars, the pie, the progress and the row. criteria_title must be a key of
     * criteria_to_id, because unboxing a missing Integer throws a NullPointerException.
     */
    void got_value(String criteria_title, int success, String value, String small_value) {

        HashMap hm = new HashMap();

        hm.put("success", success);
        hm.put("value", value);
        hm.put("small_value", small_value);

        full_res_list.put(criteria_title, hm);

        int criteria_id = criteria_to_id.get(criteria_title);

        TextView desc_for_color = (TextView) findViewById(4000 + criteria_id);

        // Neutral results (-1) only turn the row grey. They are left out of total_gp and out of
        // every grade bar.
        if (success != -1) {
            if (success == 1) {
                current_gp++;
                desc_for_color.setBackgroundResource(R.color.green_valid_bg);
            }
            else {
                desc_for_color.setBackgroundResource(R.color.red_unvalid_bg);
                if (medium_importance.indexOf(criteria_title) == -1) {
                    current_err++;
                }
                else {
                    current_impr++;
                }
            }
            total_gp++;

            // All three bars share total_gp as max. After 4 graded results with 3 passes and 1
            // error, green shows 3 of 4, red 1 of 4, and yellow 0 of 4.
            global_grade.setMax(total_gp);
            improvement_grade.setMax(total_gp);
            bad_grade.setMax(total_gp);
            global_grade.setProgress(current_gp);
            slice_green.setValue(current_gp);
            bad_grade.setProgress(current_err);
            slice_red.setValue(current_err);
            improvement_grade.setProgress(current_impr);
            slice_orange.setValue(current_impr);
            // Gray is 20 minus all graded counts, floored at 0. With 5 passes, 3 errors and 2
            // improvements it is 20-5-3-2 = 10.
            Integer left_to_do = 20-current_gp-current_err - current_impr;
            if (left_to_do < 0) { left_to_do = 0; }
            slice_gray.setValue(left_to_do);
            global_grade_value.setText(String.valueOf(current_gp));
            bad_grade_value.setText(String.valueOf(current_err));
            improvement_grade_value.setText(String.valueOf(current_impr));
            pg.setPadding(0);
            pg.setVisibility(View.VISIBLE);

        }
        else {
            desc_for_color.setBackgroundResource(R.color.grey_nov_bg);
        }

        current_p++;
        // Percent of all results, neutral ones included. With total_p 24 and current_p 3, 3/24*100
        // = 12.5 rounds to 13, which is above 10 and closes the dialog. At current_p 2 the value
        // is 8 and the dialog stays.
        int current_progress = Math.round(((float)current_p/total_p)*100);

        global_progress_value.setText(String.valueOf(current_p) + " / " + String.valueOf(total_p));
        global_progress.setProgress(current_progress);

        if (progress_dialog_visible && current_progress > 10) {
            Misc.safeDismissProgress(progressDialog);
            progress_dialog_visible = false;
        }

        // If we start and stop the process
        if (current_progress == 0) {
            is_running = 1;
            global_progress_row.setVisibility(View.VISIBLE);
            global_progress.setVisibility(View.VISIBLE);
        }
        else if (current_progress == 100) {
            is_running = 0;
            global_progress_row.setVisibility(View.GONE);
            global_progress.setVisibility(View.GONE);

            // We show by default the first criteria
            show_unique_entry(0);
        }

        TextView c_image = (TextView) findViewById(5000+criteria_id);

        Button button_go_to_rule = (Button) findViewById(8000 + criteria_id);

        // A pass gives a green icon and a green button. A failure gives a red icon, with an orange
        // button for low-impact criteria and a red one otherwise. A neutral result changes only
        // the icon.
        if (success == 1) {
            c_image.setText(getString(R.string.icon_ok));
            c_image.setTextColor(getResources().getColor(R.color.green_text));
            button_go_to_rule.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_btn_flat));
        }
        else if (success == 0) {
            c_image.setText(getString(R.string.icon_ko));
            c_image.setTextColor(getResources().getColor(R.color.red_invalid));
            if (medium_importance.indexOf(criteria_title) == -1) {
                button_go_to_rule.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_btn_flat));
            }
            else {
                button_go_to_rule.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_btn));
            }
        }
        else if (success == -1) {
            c_image.setText(getString(R.string.icon_neutral));
        }

        TextView c_value = (TextView) findViewById(6000+criteria_id);

        // An empty or null value hides the value view instead of showing a blank line.
        if (c_value != null) {
            if (value != null && !value.equals("")) {
                c_value.setText(value);
                c_value.setVisibility(View.VISIBLE);
            }
            else {
                c_value.setVisibility(View.GONE);
            }
        }

        TextView c_value_v = (TextView) findViewById(7000+criteria_id);

        if (c_value_v != null) {

            // The whole small-value row is shown or hidden, not just its text.
            TableRow little_value_tr = (TableRow) findViewById(3000+criteria_id);

            if (small_value != null && !small_value.equals("")) {
                c_value_v.setText(small_value);
                little_value_tr.setVisibility(View.VISIBLE);
            }
            else {
                little_value_tr.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Touches go to the views first through super, then to the gesture detector, whose answer is
     * returned. Swipes that start over buttons or lists therefore still reach onFling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return gestureScanner.onTouchEvent(ev);
    }


    /**
     * True only when an active network exists and is connected or connecting. A null NetworkInfo
     * means no network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public class AsyncIP extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            InetAddress addr = null;

            try {
                addr = InetAddress.getByName(getBaseDomain(params[0]));
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
            }

            String ipAddress = null;

            // An unknown host leaves addr null. getHostAddress then throws a NullPointerException,
            // which is caught here, so the result is null.
            try {
                ipAddress = addr.getHostAddress();
            } catch (RuntimeException e) {}

            return ipAddress;
        }

        @Override
        protected void onPostExecute(String answer) {
            if (answer != null) {
                // The IP address is always reported as neutral, so it never affects the grades; a
                // failed lookup shows "Request error".
                got_value("ipadd", -1, answer, "");
            }
            else {
                got_value("ipadd", -1, "Request error", "");
            }

        }
    }

    private static String getHost(String url) {
        if (url == null || url.length() == 0)
            return "";

        int doubleslash = url.indexOf("//");
        if (doubleslash == -1)
            doubleslash = 0;
        else
            doubleslash += 2;

        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();

        return url.substring(doubleslash, end);
    }

    /**
     * Keeps the last two dot-separated labels of the host. For "x.y.z", nextIndex is 1 and
     * lastIndex is 3; the loop sets startIndex to 2 and nextIndex to 3, stops, and returns "y.z".
     * Hosts with one dot or none come back unchanged.
     */
    private static String getBaseDomain(String url) {
        String host = getHost(url);

        int startIndex = 0;
        int nextIndex = host.indexOf('.');
        int lastIndex = host.lastIndexOf('.');
        while (nextIndex < lastIndex) {
            startIndex = nextIndex + 1;
            nextIndex = host.indexOf('.', startIndex);
        }
        if (startIndex > 0) {
            host = host.substring(startIndex);
        }

        return host;
    }

    /**
     * Requests a made-up path under the URL. A 404 answer counts as success, meaning missing pages
     * report 404. Any other status returns "0"; a failed request returns null, a request error.
     */
    public class Async404 extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            HttpClient client = URLBasic.getClient();

            // The made-up segment is appended to the URL as given, after a slash.
            HttpGet post = new HttpGet(params[0]+"/minoumiaouminoumiaou");
            HttpResponse response;

            try {
                response = client.execute(post);
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() == 404) return "1";
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                return null;
            }
            return "0";
        }

        @Override
        protected void onPostExecute(String answer) {

            // "1" maps to a pass and "0" to a fail. A null from a thrown request maps to a neutral
            // "Request error".
            if (answer != null) {

                if (answer.equals("1")) {
                    got_value("fourzerofour", 1, "Yes", "");
                }
                else {
                    got_value("fourzerofour", 0, "No", "");
                }

            }
            else {
                got_value("fourzerofour", -1, "Request error", "");
            }
        }
    }


    public class AsyncDmoz extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            String str = null;
            HttpClient client = URLBasic.getClient();

            String host = getBaseDomain(params[0]);

            if (host.startsWith("www.")) { host = host.substring(4); }

            try {
                // The host is URL-encoded as the query of a directory search request.
                HttpGet post = new HttpGet("http://www.dmoz.org/search/search?q="+ URLEncoder.encode(host, "utf-8"));
                HttpResponse response = client.execute(post);
                StatusLine status = response.getStatusLine();

                // Only a 200 answer is kept. Any other status, or a request that throws, leaves
                // str null, and onPostExecute reports "Request error".
                if(status.getStatusCode() == 200 ) {
                    byte[] result = EntityUtils.toByteArray(response.getEntity());
                    str = new String(result, "UTF-8");
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
            }
            return str;
        }

        @Override
        protected void onPostExecute(String answer) {

            if (answer != null) {

                // A listing that contains any <ol> element counts as present.
                HtmlCleaner cleaner = new HtmlCleaner(); TagNode rootNode = cleaner.clean(answer);

                // The search is recursive, so an <ol> anywhere in the cleaned page counts.
                TagNode[] ol_present = rootNode.getElementsByName("ol", true);

                if (ol_present.length > 0) {
                    got_value("dmoz", 1, "Yes", "");
                }
                else {
                    got_value("dmoz", 0, "No", "");
                }

            }
            else {
                got_value("dmoz", -1, "Request error", "");
            }
        }
    }

    /** Async lookup of the domain creation and expiration dates **/
    public class AsyncWhoIs extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            String json = null;
            HttpClient client = URLBasic.getClient();
            String host = getBaseDomain(params[0]);
            // Queries a whois lookup service with the base domain appended unencoded; only a 200
            // body is returned.
            HttpGet post = new HttpGet("http://whoiz.herokuapp.com/lookup.json?url="+host);
            HttpResponse response;

            try {
                response = client.execute(post);
                StatusLine status = response.getStatusLine();
                if(status.getStatusCode() == 200 ) {
                    byte[] result = EntityUtils.toByteArray(response.getEntity());
                    json = new String(result, "UTF-8");
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
            }
            return json;
        }

        @Override
        protected void onPostExecute(String answer) {

            if (answer != null) {

                // Each date is taken as the 11 characters right after the first matching marker.
                // Both dates are neutral, so they never change the grades.
                if (answer.contains("Creation Date: ")) {
                    got_value("dom_first_created", -1, answer.split("Creation Date: ")[1].substring(0,11), "");
                }
                else {
                    got_value("dom_first_created", -1, "Not available", "");
                }

                if (answer.contains("Expiration Date: ")) {
                    got_value("dom_end", -1, answer.split("Expiration Date: ")[1].substring(0, 11), "");
                }
                else {
                    got_value("dom_end", -1, "Not available", "");
                }
            }
            else {
                // On failure both criteria are still reported, so progress counts the two results
                // this task always contributes.
                got_value("dom_first_created", -1, "Not available", "");
                got_value("dom_end", -1, "Not available", "");
            }
        }
    }

    /** Async the Html validity **/
    public class AsyncValidity extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject json = null;
            HttpClient client = URLBasic.getClient();
            // A desktop browser user agent is set on this client before calling the W3C markup
            // validation service.
            HttpProtocolParams.setUserAgent(client.getParams(), "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            // Uri.encode escapes the whole page URL, ':' and '/' included, so it travels as one
            // query parameter. output=json asks for a JSON reply.
            String full_url = "http://validator.w3.org/check?url="+Uri.encode(params[0])+"&output=json";

            HttpGet post = new HttpGet(full_url);
            HttpResponse response;

            try {
                response = client.execute(post);
                StatusLine status = response.getStatusLine();
                if(status.getStatusCode() == 200 ) {
                    byte[] result = EntityUtils.toByteArray(response.getEntity());
                    String str = new String(result, "UTF-8");
                    try {
                        json = new JSONObject(str);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject answer) {

            if (answer != null) {
                try {

                    // Every entry in "messages" counts toward the total. With 3 entries the result
                    // is a fail reading "3 errors found". A reply without "messages" throws a
                    // JSONException and becomes neutral.
                    JSONArray messages = answer.getJSONArray("messages");

                    int len = messages.length();

                    if (len == 0) {
                        got_value("validity", 1, "No errors found", "");
                    }
                    else {
                        got_value("validity", 0, String.valueOf(len) + " errors found", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    got_value("validity", -1, "Request error", "");
                }
            }
            else {
                got_value("validity", -1, "Request error", "");
            }
        }
    }

    public class AsyncPageAnalysis extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            // Written from the background thread when the fetch begins.
            is_running = 1;

            HttpClient client = URLBasic.getClient();

            try {

                // We fetch the page
                HttpGet post = new HttpGet(params[0]);
                HttpResponse response;

                response = client.execute(post);
                StatusLine status = response.getStatusLine();

                // The body is kept only for a 200 answer and is always decoded as UTF-8. Any other
                // status or any exception returns null, which triggers the all-neutral branch.
                if (status.getStatusCode() == 200) {

                    byte[] result = EntityUtils.toByteArray(response.getEntity());
                    return new String(result, "UTF-8");
                }
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // No page: every criterion is reported as a request error
            return null;
        }

        @Override
        protected void onPostExecute(String answer) {

            if (answer != null) {

                HtmlCleaner cleaner = new HtmlCleaner();
                // The cleaned tree feeds every check below. Each check calls got_value once, 18 in
                // all, the same titles as the failure branch.
                TagNode rootNode = cleaner.clean(answer);

                TagNode[] title = rootNode.getElementsByName("title", true);

                if (title.length == 0)
                    got_value("title", 0, getString(R.string.no_title_present_or_malformed), "");
                else {
                    TagNode mytitle = title[0];

                    // Uses the first title element with HTML entities unescaped. A length from 10
                    // to 70 inclusive passes: a 45-character title passes and an 8-character one
                    // fails. The small value is the count followed by the "character" string.
                    String current_title = StringEscapeUtils.unescapeHtml(mytitle.getText().toString());

                    int title_length = current_title.length();

                    if (title_length >= 10 && title_length <= 70) {
                        got_value("title", 1, current_title, String.valueOf(title_length) + " " + getString(R.string.character));
                    }
                    else {
                        got_value("title", 0, current_title, String.valueOf(title_length) + " " + getString(R.string.character));
                    }
                }

                // Description
                Object[] foundDesc = null;
                try {
                    foundDesc = rootNode.evaluateXPath("//head/meta[@name=\"description\"]");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                // Fails when there is no head meta description or the first one lacks "content".
                if (foundDesc == null || foundDesc.length == 0 || ( foundDesc.length > 0 && !((TagNode) foundDesc[0]).hasAttribute("content"))) {
                    got_value("description", 0, getString(R.string.no_desc_present_or_malformed), "");
                }
                else {

                    TagNode descNode = (TagNode) foundDesc[0];
                    // The content goes through Html.fromHtml and then unescapeHtml before it is
                    // measured. A length from 70 to 160 inclusive passes.
                    String desc_title = StringEscapeUtils.unescapeHtml(Html.fromHtml(descNode.getAttributeByName("content")).toString());
                    int desc_length = desc_title.length();

                    if (desc_length >= 70 && desc_length <= 160) {
                        got_value("description", 1, desc_title, String.valueOf(desc_length) + " " + getString(R.string.character));
                    }
                    else {
                        got_value("description", 0, desc_title, String.valueOf(desc_length) + " " + getString(R.string.character));
                    }
                }

                // Keywords
                Object[] foundkeywords = null;
                try {
                    foundkeywords = rootNode
                            .evaluateXPath("//head/meta[@name=\"keywords\"]");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                if (foundkeywords == null || foundkeywords.length == 0 || (foundkeywords.length > 0 && !((TagNode) foundkeywords[0]).hasAttribute("content")))
                    got_value("keywords", 0, getString(R.string.no_keywords_present_or_malformed), "");
                else {
                    TagNode keywordsNode = (TagNode) foundkeywords[0];

                    String keywords_title = StringEscapeUtils.unescapeHtml(Html.fromHtml(keywordsNode.getAttributeByName("content")).toString());

                    int keywords_length = keywords_title.length();

                    // Keywords are always reported as neutral, so they show up but never change
                    // the grades.
                    got_value("keywords", -1, keywords_title, String.valueOf(keywords_length) + " " + getString(R.string.character));
                }

                // Headings
                Object[] foundH1 = null;
                Object[] foundH2 = null;
                Object[] foundH3 = null;
                Object[] foundH4 = null;
                Object[] foundH5 = null;
                Object[] foundH6 = null;

                TextView r_h1_value = (TextView) findViewById(R.id.r_h1_value);
                TextView r_h2_value = (TextView) findViewById(R.id.r_h2_value);
                TextView r_h3_value = (TextView) findViewById(R.id.r_h3_value);
                TextView r_h4_value = (TextView) findViewById(R.id.r_h4_value);
                TextView r_h5_value = (TextView) findViewById(R.id.r_h5_value);
                TextView r_h6_value = (TextView) findViewById(R.id.r_h6_value);

                // An XPath error stops the remaining queries. Arrays left null are treated as 0
                // headings below.
                try {
                    foundH1 = rootNode.evaluateXPath("//h1");
                    foundH2 = rootNode.evaluateXPath("//h2");
                    foundH3 = rootNode.evaluateXPath("//h3");
                    foundH4 = rootNode.evaluateXPath("//h4");
                    foundH5 = rootNode.evaluateXPath("//h5");
                    foundH6 = rootNode.evaluateXPath("//h6");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                Integer h1_length = 0;
                if (foundH1 != null) {
                    h1_length = foundH1.length;
                }

                Integer h2_length = 0;
                if (foundH2 != null) {
                    h2_length = foundH2.length;
                }

                Integer h3_length = 0;
                if (foundH3 != null) {
                    h3_length = foundH3.length;
                }

                // Fails with no h1, or with h3 present but no h2. h1=1, h2=0, h3=2 fails; h1=1,
                // h2=0, h3=0 passes.
                if (h1_length == 0 || (h3_length > 0 && h2_length == 0))
                    got_value("headings", 0, getString(R.string.no_headings_present_or_malformed), "");
                else {

                    got_value("headings", 1, "", "");
                }

                // Update values
                HashMap mod_hashmap = full_res_list.get("headings");

                String h1_value = String.valueOf(h1_length);
                r_h1_value.setText(h1_value);
                mod_hashmap.put("h1", h1_value);

                String h2_value = String.valueOf(h2_length);
                r_h2_value.setText(h2_value);
                mod_hashmap.put("h2", h2_value);

                String h3_value = String.valueOf(h3_length);
                r_h3_value.setText(h3_value);
                mod_hashmap.put("h3", h3_value);

                Integer h4_length = 0;
                if (foundH4 != null) {
                    h4_length = foundH4.length;
                }

                String h4_value = String.valueOf(h4_length);
                r_h4_value.setText(h4_value);
                mod_hashmap.put("h4", h4_value);

                Integer h5_length = 0;
                if (foundH5 != null) {
                    h5_length = foundH5.length;
                }

                String h5_value = String.valueOf(h5_length);
                r_h5_value.setText(h5_value);
                mod_hashmap.put("h5", h5_value);

                Integer h6_length = 0;
                if (foundH6 != null) {
                    h6_length = foundH6.length;
                }

                String h6_value = String.valueOf(h6_length);
                r_h6_value.setText(h6_value);
                mod_hashmap.put("h6", h6_value);

                // The final result
                full_res_list.put("headings", mod_hashmap);
                // Img
                Object[] foundimg = null;
                try {
                    foundimg = rootNode.evaluateXPath("//img");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                // No images is neutral. Otherwise only a page where every img has an alt attribute
                // passes, even an empty one: 5 images with 2 missing alt fails.
                if (foundimg == null || foundimg.length == 0 ) {
                    got_value("img", -1, getString(R.string.no_img_present_or_malformed), "");
                }
                else {
                    int img_length = foundimg.length;
                    int number_missing_alt = 0;

                    for (Object foundImgItem : foundimg) {
                        TagNode imgNode = (TagNode) foundImgItem;
                        if (!imgNode.hasAttribute("alt")) {
                            number_missing_alt++;
                        }
                    }

                    String img_res = String.valueOf(img_length) + " " + getString(R.string.number_of_images) + " " + String.valueOf(number_missing_alt) + " " + getString(R.string.number_of_missing_alt);

                    if (number_missing_alt == 0) {
                        got_value("img", 1, img_res, "");
                    }
                    else {
                        got_value("img", 0, img_res, "");
                    }
                }

                // Content
                // We first remove all scripts from the tree
                TagNode[] foundscripts = rootNode.getElementsByName("script", true);

                for (TagNode foundscript : foundscripts)
                {
                    foundscript.removeFromTree();
                }

                // Body text with newlines removed, divided by the raw HTML length, as a rounded
                // percent. 3000 of 10000 characters gives 30, which passes; the range is 25 to 70
                // inclusive.
                int body_text_length = rootNode.getElementsByName("body", true)[0].getText().toString().replaceAll("\n", "").length();

                int full_html_length = answer.length();

                int ratio = Math.round(((float)body_text_length / (float)full_html_length)*100);

                if (ratio >= 25 && ratio <= 70) {
                    got_value("content", 1, String.valueOf(ratio) + " %", "");
                }
                else {
                    got_value("content", 0, String.valueOf(ratio) + " %", "");
                }

                // Frames test

                TagNode[] frames = rootNode.getElementsByName("frame", true);

                // Any frame element fails the check.
                if (frames.length > 0) {
                    got_value("frames", 0, "Yes, we found some frames", "");
                }
                else {
                    got_value("frames", 1, "No frames found", "");
                }

                // Links
                int link_counter = 0;
                // Only anchors with an href are counted. Fewer than 200 passes: 199 passes and 200
                // fails.
                TagNode[] links = rootNode.getElementsByName("a", true);

                for (TagNode clink : links)
                {
                    if (clink.hasAttribute("href"))
                    {
                        link_counter++;
                    }
                }

                if (link_counter < 200) {
                    got_value("links", 1, "We found a total of " + String.valueOf(link_counter) + " link(s)", "");
                }
                else {
                    got_value("links", 0, "We found a total of " + String.valueOf(link_counter) + " link(s)", "");
                }

                // Favicon
                Object[] favicon_a = null;
                Object[] favicon_b = null;

                try {
                    // Matches only the exact rel values "icon" and "shortcut icon" in the head.
                    favicon_a = rootNode.evaluateXPath("//head/link[@rel=\"icon\"]");
                    favicon_b = rootNode.evaluateXPath("//head/link[@rel=\"shortcut icon\"]");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                if ((favicon_a != null && favicon_a.length != 0) || (favicon_b != null && favicon_b.length != 0))
                    got_value("favicon", 1, "Yes", "");
                else
                    got_value("favicon", 0, "No", "");

                // Link print
                Object[] printability_a = null;

                try {
                    // Passes when any head link declares media="print".
                    printability_a = rootNode.evaluateXPath("//head/link[@media=\"print\"]");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                if (printability_a != null && printability_a.length != 0)
                    got_value("printability", 1, "Yes", "");
                else
                    got_value("printability", 0, "No", "");

                // HTML size
                float full_size = answer.length();
                full_size = full_size / 1024;

                if (full_size < 600) {
                    got_value("htmlsize", 1, full_size + " Kb", "");
                }
                else {
                    got_value("htmlsize", 0, full_size + " Kb", "");
                }

                // Declared language
                // The lang attribute is checked on the root node that HtmlCleaner returns.
                if (rootNode != null && rootNode.hasAttribute("lang"))
                    got_value("declaredlang", 1, "Yes, " + rootNode.getAttributeByName("lang"), "");
                else
                    got_value("declaredlang", 0, "No", "");

                // Encoding
                Object[] foundencoding_html = null;
                Object[] foundencoding_xhtml = null;

                try {
                    // HTML 5
                    foundencoding_html = rootNode.evaluateXPath("//head/meta[@charset]");
                    // XHTML
                    foundencoding_xhtml = rootNode.evaluateXPath("//head/meta[@http-equiv=\"Content-Type\"]");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                // A meta charset wins. Otherwise the Content-Type meta content is uppercased and
                // the text after "CHARSET=" is taken: "text/html; charset=utf-8" gives "UTF-8".
                // Without "CHARSET=" the check fails.
                if ((foundencoding_html != null && foundencoding_html.length != 0) || (foundencoding_xhtml != null && foundencoding_xhtml.length != 0)) {

                    if (foundencoding_html != null && (foundencoding_html.length > 0)) {
                        TagNode encoding = (TagNode) foundencoding_html[0];
                        got_value("encoding", 1, encoding.getAttributeByName("charset").toUpperCase(Locale.US), "");
                    }
                    else {
                        TagNode encoding = (TagNode) foundencoding_xhtml[0];
                        String enc_content = encoding.getAttributeByName("content").toUpperCase(Locale.US);
                        if (enc_content.contains("CHARSET=")) {
                            got_value("encoding", 1, enc_content.split("CHARSET=")[1], "");
                        }
                        else {
                            got_value("encoding", 0, "No", "");
                        }
                    }
                }
                else {
                    got_value("encoding", 0, "No", "");
                }

                // Doctype

                if (answer.toUpperCase(Locale.US).contains("<!DOCTYPE"))
                {
                    // Matching is done on the uppercased page. Only the exact "<!DOCTYPE HTML>"
                    // counts as HTML 5. Otherwise the text between "W3C//DTD" and the next "//" is
                    // shown: "-//W3C//DTD XHTML 1.0 STRICT//EN" gives " XHTML 1.0 STRICT".
                    if (answer.toUpperCase(Locale.US).contains("<!DOCTYPE HTML>")) {
                        got_value("doctype", 1, "HTML 5", "");
                    }
                    else {
                        // Dirty stuff
                        try {
                            got_value("doctype", 1,
                                    answer.toUpperCase(Locale.US).split("W3C//DTD")[1].split("//")[0],
                                    "");
                        }
                        catch (ArrayIndexOutOfBoundsException e) {
                            // Without "W3C//DTD" the split has one element, so index 1 throws and
                            // the doctype is reported as missing.
                            got_value("doctype", 0, "No doctype found", "");
                        }
                    }
                }
                else {
                    got_value("doctype", 0, "No doctype found", "");
                }

                // Appleicon

                Object[] appleicon_a = null;

                try {
                    // Passes when the head has a link with rel exactly "apple-touch-icon".
                    appleicon_a = rootNode.evaluateXPath("//head/link[@rel=\"apple-touch-icon\"]");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                if (appleicon_a != null && appleicon_a.length != 0)
                    got_value("appleicon", 1, "Yes", "");
                else
                    got_value("appleicon", 0, "No", "");

                // Metaviewport
                Object[] viewport_a = null;

                try {
                    // Passes when the head has a meta named "viewport", whatever its content.
                    viewport_a = rootNode.evaluateXPath("//head/meta[@name=\"viewport\"]");
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                if (viewport_a != null && viewport_a.length != 0)
                    got_value("metaviewport", 1, "Yes", "");
                else
                    got_value("metaviewport", 0, "No", "");

                Boolean found_some_flash = false;

                // Use flash

                // embed
                try {
                    // An embed whose src ends in "swf" counts as Flash. Objects are checked for a
                    // data value ending in "swf" only if no embed matched. endsWith is
                    // case-sensitive.
                    Object[] flash_a = rootNode.evaluateXPath("//embed");

                    for (int i = 0; i < flash_a.length; i++) {
                        TagNode potent_flash = (TagNode) flash_a[i];

                        if (potent_flash.hasAttribute("src")) {
                            if (potent_flash.getAttributeByName("src").endsWith("swf")) {
                                found_some_flash = true;
                            }
                        }
                    }

                    if (!found_some_flash) {
                        Object[] flash_b = rootNode.evaluateXPath("//object");

                        for (int i = 0; i < flash_b.length; i++) {
                            TagNode potent_flash = (TagNode) flash_b[i];

                            if (potent_flash.hasAttribute("data")) {
                                if (potent_flash.getAttributeByName("data").endsWith("swf")) {
                                    found_some_flash = true;
                                }
                            }
                        }
                    }
                } catch (XPatherException e1) {
                    e1.printStackTrace();
                }

                if (!found_some_flash)
                    got_value("useflash", 1, "No", "");
                else
                    got_value("useflash", 0, "Yes", "");

                // Deprecated tags
                //acronym, applet, basefont, big, center, dir, font, frame, frameset, noframes, strike, and tt
                ArrayList<String> deprecatedList = new ArrayList<>();

                deprecatedList.add("acronym");
                deprecatedList.add("applet");
                deprecatedList.add("basefont");
                deprecatedList.add("big");
                deprecatedList.add("center");
                deprecatedList.add("dir");
                deprecatedList.add("font");
                deprecatedList.add("frame");
                deprecatedList.add("frameset");
                deprecatedList.add("noframes");
                deprecatedList.add("strike");
                deprecatedList.add("tt");

                Boolean found_some_deprecated = false;

                try {
                    Object[] tmp_depr;

                    String c_depr;

                    Iterator<String> deprecatedIter = deprecatedList.iterator();

                    // The loop stops at the first deprecated tag found, so only that tag is logged
                    // as found.
                    while (deprecatedIter.hasNext()) {
                        c_depr = deprecatedIter.next();
                        tmp_depr = rootNode.evaluateXPath("//"+ c_depr);

                        Log.d("WMP", "deprecated tags testing: //"+ c_depr + " - " + tmp_depr.length);

                        if (tmp_depr.length > 0) {
                            Log.d("WMP", "deprecated tags found: "+ c_depr);
                            found_some_deprecated = true;
                            break;
                        }
                    }
                }
                catch (XPatherException e) {
                    Log.e("WMP", e.toString());
                    e.printStackTrace();
                }

                if (!found_some_deprecated)
                    got_value("usedeprecated", 1, "No", "");
                else
                    got_value("usedeprecated", 0, "Yes", "");

            }
            else
            {
                // With no page every criterion from this task is neutral, so none of them affects
                // the grades but all count toward progress.
                got_value("title", -1, "Request error", "");
                got_value("description", -1, "Request error", "");
                got_value("keywords", -1, "Request error", "");
                got_value("headings", -1, "Request error", "");
                got_value("img", -1, "Request error", "");
                got_value("content", -1, "Request error", "");
                got_value("frames", -1, "Request error", "");
                got_value("links", -1, "Request error", "");
                got_value("favicon", -1, "Request error", "");
                got_value("printability", -1, "Request error", "");
                got_value("htmlsize", -1, "Request error", "");
                got_value("declaredlang", -1, "Request error", "");
                got_value("encoding", -1, "Request error", "");
                got_value("doctype", -1, "Request error", "");
                got_value("appleicon", -1, "Request error", "");
                got_value("metaviewport", -1, "Request error", "");
                got_value("useflash", -1, "Request error", "");
                got_value("usedeprecated", -1, "Request error", "");
            }
        }
    }

    /**
     * Touches that reach the activity itself also go to the gesture detector.
     */
    public boolean onTouchEvent(MotionEvent me) {
        super.onTouchEvent(me);
        return gestureScanner.onTouchEvent(me);
    }

    /**
     * Returning true on down lets the detector keep tracking the gesture until onFling.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Start x 400, end x 200 at -900 px/s moves to the next page. The reverse direction moves to
     * the previous one. From page 2 "next" is 3 and from page 0 "previous" is -1; set_tab ignores
     * both. Exceptions, such as from a null start event, are swallowed.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            if (e1.getX() > e2.getX() && Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                set_tab(current_tab+1);
            } else if (e1.getX() < e2.getX() && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                set_tab(current_tab-1);
            }
        } catch (Exception e) {

        }
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean status = true;
        // Back steps 2 to 1 to 0. Only on page 0, or for other keys, does the default handling
        // run, so back leaves the activity only from page 0.
        if (keyCode == KeyEvent.KEYCODE_BACK && current_tab != 0) {
            if (current_tab == 2) { set_tab(1); } else if (current_tab == 1) { set_tab(0); }
        }
        else {
            status = super.onKeyDown(keyCode, event);
        }
        return status;
    }

    /**
     * Ignores -1 and 3, which swipes produce past either end. It moves the flipper one or two
     * pages with the animation for that direction: 0 to 2 calls showNext twice, and choosing the
     * current page flips nothing.
     */
    private void set_tab(int tab_to_select) {

        if (tab_to_select == -1 || tab_to_select == 3) {
            return;
        }
        // Before API 11 there is no list navigation, so the page shows as the activity title
        // instead.
        if (Build.VERSION.SDK_INT < 11) {
            if (tab_to_select == 0) {
                setTitle(getString(R.string.activity_title_tab_one));
            }
            else if (tab_to_select == 1) {
                setTitle(getString(R.string.activity_title_tab_two));
            }
            else {
                setTitle(getString(R.string.activity_title_tab_three));
            }
        }
        ab_set_tab(tab_to_select);

        if (tab_to_select == current_tab-1) { // Animation backward
            vf.setInAnimation(animFlipInBackward);
            vf.setOutAnimation(animFlipOutBackward);
            vf.showPrevious();
        }
        else if (tab_to_select == current_tab+1) { // Animation foreward
            vf.setInAnimation(animFlipInForeward);
            vf.setOutAnimation(animFlipOutForeward);
            vf.showNext();
        }
        else if (tab_to_select == current_tab-2) { // Animation backward
            vf.setInAnimation(animFlipInBackward);
            vf.setOutAnimation(animFlipOutBackward);
            vf.showPrevious();
            vf.showPrevious();
        }
        else if (tab_to_select == current_tab+2) { // Animation foreward
            vf.setInAnimation(animFlipInForeward);
            vf.setOutAnimation(animFlipOutForeward);
            vf.showNext();
            vf.showNext();
        }
        current_tab = tab_to_select;
    }

    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) { }
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) { }
    public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) { }
    public void onGesture(GestureOverlayView overlay, MotionEvent event) { }

    public static void setFont(Context cont, TextView tv){
        // The font is loaded from the assets on first use and reused from then on.
        if (icon_font == null) { icon_font = Typeface.createFromAsset(cont.getAssets(), "ionicons.ttf"); }
        tv.setTypeface(icon_font);
    }

}
