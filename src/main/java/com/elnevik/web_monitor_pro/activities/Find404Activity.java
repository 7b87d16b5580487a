/*
 * Checks a saved website for broken links and resources by crawling its pages from the device. The
 * drawer lists the site URLs read through DbConnector; picking one resets the screen and counters,
 * and the launch button starts a run at that URL. Each page is fetched in full by Async404, and
 * HtmlCleaner pulls out its img, link, script and anchor targets. Every URL not seen before gets
 * an Async404File HEAD check, which records its status code and queues same-domain HTML pages for
 * analysis. The run moves to the next queued page only when no checks are left in flight, and it
 * stops when the queue is empty or the request budget runs low; all progress lives in activity
 * fields shared by these tasks, and started tasks are kept in a map so they can be cancelled.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.adapters.DrawerEntryAdapter;
import com.elnevik.web_monitor_pro.adapters.Four0FourAdapter;
import com.elnevik.web_monitor_pro.models.Four0FourRequest;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.InputFilterMinMax;
import com.elnevik.web_monitor_pro.utils.MainFragmentActivity;
import com.elnevik.web_monitor_pro.utils.Misc;
import com.elnevik.web_monitor_pro.utils.StaticVar;
import com.elnevik.web_monitor_pro.utils.URLBasic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class Find404Activity extends MainFragmentActivity {

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Drawer entries, in the same order as the drawer rows, so a clicked position indexes this
	 * list directly.
	 */
	private List<String> urlList;
	private LinearLayout mDrawerView;
	private ProgressBar progressBar;
	private LinearLayout before_analysis_ll;
	private LinearLayout during_analysis_ll;
	private LinearLayout res_ll;
	private LinearLayout after_analysis_ll;
	private TextView req_done;
	private TextView req_to_do;
	private String tested_domain_url;
	/**
	 * Checks whose status was anything other than "200", including redirects and connection
	 * failures reported as -1.
	 */
	private int total_failed_req;
	/**
	 * Finished file checks; divided by max_number_of_request to give the progress percentage.
	 */
	private int total_req_done;
	private ProgressDialog progressDialog;
	/**
	 * True from the launch until update_progress gets a value above 10 (or the final 100) and
	 * dismisses the dialog.
	 */
	private Boolean progress_dialog_visible;
	private TextView analyzing;
	/**
	 * Running tasks keyed by the URL they handle; each task removes its own entry when its result
	 * is handled, and cancel_tasks walks what is left. A second task for the same URL replaces the
	 * first entry.
	 */
	private HashMap<String, AsyncTask> all_async;
	private TextView req_done_after;
	private TextView failed_req_after;
	private CheckBox only_show_failing_cb;
	private Button go_launch;
	private EditText max_number_of_request_et;
	/**
	 * Request budget for one run, read from the input field, or 25 when the field is empty.
	 */
	private int max_number_of_request;
	private TextView request_left;
	/**
	 * Copied from the checkbox at launch, so ticking the box during a run has no effect until the
	 * next launch.
	 */
	private boolean only_show_failing;
	private Four0FourAdapter customAdapter;
	/**
	 * Rows behind customAdapter; notifyDataSetChanged follows each change so the list redraws.
	 */
	private List<Four0FourRequest> req_list;
	/**
	 * Pages waiting for a full analysis, taken from the front by start_next_request. Created by
	 * selectItem, so it is null until a site has been picked.
	 */
	private List<String> todo_list;
	/**
	 * Every URL already analysed or queued for a check in this selection, so no URL is queued
	 * twice; the start page is added before its own links are read, so links back to it are
	 * skipped.
	 */
	private List<String> done_list;
	/**
	 * Requests still allowed in this run; starts at max_number_of_request, drops by one for each
	 * check queued, and the link loops stop once it falls below 1.
	 */
	private int request_counter;
	/**
	 * File checks queued but not yet handled; only when it returns to 0 does the run choose
	 * between the next page and the end.
	 */
	private int before_next_request;
	/**
	 * Set when the page just analysed queued at least one new check.
	 */
	private boolean something_added = false;
	/**
	 * Site chosen in the drawer; null until selectItem runs, and the launch button analyses this
	 * URL.
	 */
	private String selected_url = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_four_o_four);
		
		// Starts false so update_progress does not try to dismiss a dialog that was never shown.
		progress_dialog_visible = false;
	    
		ListView res_lv = (ListView) findViewById(R.id.res_lv);
        
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mDrawerList = (ListView) findViewById(R.id.left_drawer_lv);
	    mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
	    progressBar = (ProgressBar) findViewById(R.id.four_progress);
	    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.blue_pb));
	    
	    before_analysis_ll = (LinearLayout) findViewById(R.id.before_analysis);
	    during_analysis_ll = (LinearLayout) findViewById(R.id.during_analysis);
	    after_analysis_ll = (LinearLayout) findViewById(R.id.after_analysis);
	    res_ll = (LinearLayout) findViewById(R.id.res_ll);
	    
	    req_done = (TextView) findViewById(R.id.req_done);
	    req_to_do = (TextView) findViewById(R.id.req_to_do);
	    request_left = (TextView) findViewById(R.id.request_left);
	    analyzing = (TextView) findViewById(R.id.analyzing);
	    only_show_failing_cb = (CheckBox) findViewById(R.id.only_show_failing);
	    max_number_of_request_et = (EditText) findViewById(R.id.max_number_of_request);
	    max_number_of_request_et.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "250")});
	    req_done_after = (TextView) findViewById(R.id.req_done_after);
	    failed_req_after = (TextView) findViewById(R.id.failed_req_after);
	    go_launch = (Button) findViewById(R.id.go_launch);
	    
	    setTitle(getString(R.string.find_404_activity_title));
		mTitle = mDrawerTitle = getTitle();
		
		TableRow url_selector = (TableRow)findViewById(R.id.url_selector);
		// Before Honeycomb there is no action bar subtitle to show the site, so a table row shows
		// it and opens the drawer when tapped; later versions hide that row and show the
		// pre-launch layout at once.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			url_selector.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	mDrawerLayout.openDrawer(mDrawerView);
			    	show_launch_button();
					before_analysis_ll.setVisibility(View.VISIBLE);
					during_analysis_ll.setVisibility(View.GONE);
					after_analysis_ll.setVisibility(View.GONE);
					res_ll.setVisibility(View.GONE);
			    }
			});
		} else {
			show_launch_button();
			before_analysis_ll.setVisibility(View.VISIBLE);
			during_analysis_ll.setVisibility(View.GONE);
			after_analysis_ll.setVisibility(View.GONE);
			res_ll.setVisibility(View.GONE);
			url_selector.setVisibility(View.GONE);
		}
		
		all_async = new HashMap<String, AsyncTask>();
		urlList = new ArrayList<String>();
        Context context = getApplicationContext();
        DbConnector db_helper = new DbConnector(context);
        
        req_list = new ArrayList<Four0FourRequest>();
        
        customAdapter = new Four0FourAdapter(this, R.layout.entry_four_success, req_list);
        res_lv.setAdapter(customAdapter);
        /* Read the already saved config */
        ArrayList<HashMap<String, String>> all_data = db_helper.get_websites();
        String first_url = "";
        // Entries with an empty url are skipped, so drawer positions match urlList and not
        // all_data.
        for(int i=0;i<all_data.toArray().length;i++){
        	String current_url = all_data.get(i).get("url");
        	if ( ! current_url.equals("") ) {
        		urlList.add(current_url);
        		if (first_url.equals("")) {
        			first_url = current_url;
        		}
        	}
        }
        mDrawerList.setAdapter(new DrawerEntryAdapter(this, urlList));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the app and the ActionBar. 
        if (Build.VERSION.SDK_INT >= 14) {
        	set_home_as_up();
        }
        // The toggle's callbacks switch the action bar title between the activity title and the
        // drawer title and rebuild the options menu on Honeycomb and later.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            
        	/** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            	
            	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            		try {
						getActionBar().setTitle(mTitle);
            		} catch (NullPointerException e) {
            			// getActionBar() can be null
            		}
	            	invalidateOptionsMenu(); // Activate the menu for the android system to build it
            	}
            	// Closing the drawer without picking a site selects the first one, so a site is
            	// chosen once the drawer closes, provided the list is not empty.
            	if (selected_url == null && urlList.size() > 0) {
            		Find404Activity.this.selectItem(0);
            	}
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            	
            	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            		try {
            			getActionBar().setTitle(mDrawerTitle);
            		} catch (NullPointerException e) {
            			// getActionBar() can be null
            		}
            		invalidateOptionsMenu(); // Tell vthe android system that we want the menu to be created
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        Button go_manage = (Button) findViewById(R.id.manage_urls);
        go_manage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// cancellAll also finishes this activity, so this screen closes while LocalConfig
				// opens.
				cancellAll();
				Intent myIntent = new Intent(getApplicationContext(), LocalConfig.class);
				startActivityForResult(myIntent, 0);
			}
		});
        
        Button go_cancell = (Button) findViewById(R.id.go_cancell);
        go_cancell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancellAll();
			}
		});
        go_launch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				InputMethodManager inputManager = (InputMethodManager)
			            getSystemService(Context.INPUT_METHOD_SERVICE);
				try {
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				    InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (NullPointerException e) {
					// no view has the focus
				}
				
				// This reset runs while progress_dialog_visible is still false, so it cannot
				// dismiss the dialog shown next.
				update_progress(0);
				// The dialog stays until update_progress gets a value above 10 or the run ends
				// with 100; with the default budget of 25 that is the third finished check (3 / 25
				// gives 12).
				progressDialog = ProgressDialog.show(Find404Activity.this, "",
						getString(R.string.launching_wayback), true);
				
				progress_dialog_visible = true;
				// Change which layout we display
				hide_launch_button();
				before_analysis_ll.setVisibility(View.GONE);
				after_analysis_ll.setVisibility(View.GONE);
				during_analysis_ll.setVisibility(View.VISIBLE);
				res_ll.setVisibility(View.VISIBLE);
				res_ll.removeAllViews();
				// launch the search
				updatevaluesfor(selected_url);
			}
		});
        
        // StaticVar.create_or_change_add is called only when the flag is set and true; a null flag
        // counts as false.
        if (StaticVar.is_free_version != null && StaticVar.is_free_version == true ) {
        	StaticVar.create_or_change_add(this);
        }
        
        // On a fresh start a single saved site is selected at once, while zero or several sites
        // open the drawer for a choice; after a restore neither happens.
        if (savedInstanceState == null) {
        	if (urlList.size() == 1) {
        		selectItem(0);
        	} else {
        		mDrawerLayout.openDrawer(mDrawerView);
        	}
        }
	}
	
	@TargetApi(14)
	private void set_home_as_up() {
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (NullPointerException e) {
			// getActionBar() can be null
		}
    	getActionBar().setHomeButtonEnabled(true);
    }
	
	private void show_launch_button() {
		go_launch.setVisibility(View.VISIBLE);
	}
	private void hide_launch_button() {
		go_launch.setVisibility(View.GONE);
	}
	
	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}
	
	/**
	 * Takes a percentage: values from 1 to 99 show the bar, 100 hides it, and 0 leaves its
	 * visibility unchanged. The launch dialog is dismissed on the first value above 10, and only
	 * once, since the flag is then cleared.
	 */
	void update_progress(int progress) {
		if (progress_dialog_visible == true && progress > 10) {
			// We dismiss the dialog
			Misc.safeDismissProgress(progressDialog);
			progress_dialog_visible = false;
		}
		progressBar.setProgress(progress);
		if (progress > 0 && progress != 100) {
			progressBar.setVisibility(View.VISIBLE);
		} else if (progress == 100) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resets everything for the site at position in urlList: the layouts return to the pre-launch
	 * state, the result list and both URL lists are emptied, and the subtitle (or the
	 * pre-Honeycomb text view) shows the URL. It also sends a start event with the URL to
	 * Crashlytics, Flurry and Google Analytics, though nothing is fetched until the launch button
	 * is pressed.
	 */
	private void selectItem(int position) {
		// The checks still running for the previous site are stopped, so none of them writes into
		// this one.
		cancel_tasks();
		update_progress(0);
		show_launch_button();
		before_analysis_ll.setVisibility(View.VISIBLE);
		during_analysis_ll.setVisibility(View.GONE);
		after_analysis_ll.setVisibility(View.GONE);
		res_ll.setVisibility(View.GONE);
		res_ll.removeAllViews();
		req_list.clear();
        customAdapter.notifyDataSetChanged();
		// New lists here mean a new selection can recheck URLs that were seen for the previous
		// site.
		done_list = new ArrayList<String>();
		todo_list = new ArrayList<String>();
        
        String entry_selected = urlList.get(position);
        // Change the displayed domain name (action bar subtitle)
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	try {
        		getActionBar().setSubtitle(entry_selected);
        	} catch (NullPointerException e) {
        		// getActionBar() can be null
        	}
        } else {
        	TextView current_url_tv = (TextView) findViewById(R.id.current_url);
        	current_url_tv.setText(entry_selected);
        }
    	selected_url = entry_selected;
    	
    	Crashlytics.setString("url", selected_url);
        Map<String, String> evParams = Misc.getFlurryParams(Find404Activity.this);
    	evParams.put("url", selected_url);
        FlurryAgent.logEvent("Find404_Started", evParams);
        
        EasyTracker easyTracker = EasyTracker.getInstance(Find404Activity.this);
        easyTracker.send(MapBuilder
            .createEvent("ui_action",     // Event category (required)
                         "Find404",  // Event action (required)
                         "Started",   // Event label
                         null)            // Event value
            .set(Fields.customDimension(1), selected_url)
            .build()
        );
        
        // Closing the drawer fires onDrawerClosed, which finds selected_url already set and
        // selects nothing more.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerView);
	}
	
	/**
	 * Starts a run from url: it reads the options, resets the counters, seeds the queue with the
	 * URL and starts its analysis. It needs the lists created by selectItem; selected_url is null
	 * only before any selection, and that case returns before the lists are touched.
	 */
	void updatevaluesfor(String url) {
		if ( url == null || url.equals("") ) {
			// error if empty or null url: the run ends at once, with nothing checked
			test_finished();
			return;
		}
		only_show_failing = only_show_failing_cb.isChecked();

		String tmp_max = "";
		try {
			tmp_max = max_number_of_request_et.getText().toString();
		} catch (NullPointerException e) {
		}
		
		if (tmp_max.equals("")) {
			max_number_of_request = 25;
		} else {
			max_number_of_request = Integer.parseInt(tmp_max);
		}
		total_failed_req = 0;
		req_list.clear();
        customAdapter.notifyDataSetChanged();
		tested_domain_url = url;
		
        // With a budget of 25, the 25th queued check brings this to 0 and the link loops stop
        // queuing more.
        request_counter = max_number_of_request;
		total_req_done = 0;
		before_next_request = 0;
		update_progress(0);
		todo_list.add(url);
		start_next_request();
	}
	/**
	 * Adds delta to the remaining budget and shows it; every call in this class passes -1.
	 */
	private void update_request_left(int delta) {
		request_counter = request_counter + delta;
		request_left.setText("" + request_counter);
	}
	
	/**
	 * Queues a HEAD check for each resource URL not seen before, until the budget runs out. Each
	 * new URL is resolved against base_url, counted in before_next_request, charged to
	 * request_counter and added to done_list before its task starts, so a repeat later in the same
	 * array is skipped. A null array, left by a failed XPath evaluation, does nothing.
	 */
	private void loop_test(Object[] foundSrc, String base_url) {
		if (foundSrc == null) {
			return;
		}
		for(Object element : foundSrc){
			if (request_counter < 1) {
				return;
			}
			String tmp_url = complete_url((String) element, base_url);
			
			if (done_list.indexOf(tmp_url) == -1) {
				something_added = true;
				add_request_todo(1);
				update_request_left(-1);
				done_list.add(tmp_url);
				Async404File asyncPageFilePing = new Async404File();
				asyncPageFilePing.execute(tmp_url);
				all_async.put(tmp_url, asyncPageFilePing);
			}
		}
	}
	
	private void add_request_done() {
		total_req_done++;
		// The float cast keeps the ratio fractional: 7 checks out of 25 give 0.28, so the progress
		// is 28.
		int current_progress = Math.round( (float) total_req_done / max_number_of_request * 100 );
		update_progress(current_progress);
		req_done.setText("" + total_req_done);
	}
	
	private void add_request_todo(int delta) {
		before_next_request = before_next_request + delta;
		req_to_do.setText("" + before_next_request);
	}
	
	/**
	 * Ends the run: update_progress(100) hides the bar and dismisses the launch dialog if it is
	 * still shown, and the after-run layout shows the totals.
	 */
	private void test_finished() {
		update_progress(100);
		// Analysis is over
		during_analysis_ll.setVisibility(View.GONE);
		
		req_done_after.setText("" + total_req_done);
		failed_req_after.setText("" + total_failed_req);
		
		after_analysis_ll.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Takes the first queued page, records it in done_list and starts its Async404 analysis. The
	 * queue must not be empty: updatevaluesfor adds to it just before the call, and the callbacks
	 * check its size first.
	 */
	private void start_next_request() {
		String do_now = todo_list.get(0);
		todo_list.remove(0);
		done_list.add(do_now);
		analyzing.setVisibility(View.VISIBLE);
		analyzing.setText(do_now.replace( "http://", "" ).replace( "https://", "" ));
		
		Async404 asyncPageAnalysis = new Async404();
		asyncPageAnalysis.execute(do_now);
		all_async.put(do_now, asyncPageAnalysis);
	}
	
	/**
	 * Host of the url, without a leading "www."
	 * @param url
	 * @return
	 * @throws URISyntaxException
	 */
	private static String getDomainName(String url) throws URISyntaxException {
		URI uri = new URI(url.replace(" ", "%20") );
		String domain = uri.getHost();
		return domain.startsWith("www.") ? domain.substring(4) : domain;
	}
	
	private String complete_url (String file_url, String base_url) {
		if ( file_url.trim().equals("") || file_url.trim().equals("/") || file_url.trim().contains("maps.google.com") ) {
			return base_url;
		}
		if ( ! file_url.startsWith("http://") && ! file_url.startsWith("https://") && ! file_url.startsWith("//") && ! file_url.startsWith("www") ) {
			// relative url detected, resolved against the page's url as a browser does
			try {
				return new URL(new URL(base_url), file_url).toString();
			} catch (MalformedURLException e) {
			}
		}
		return file_url;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Pass the event to ActionBarDrawerToggle, if it returns
       // true, then it has handled the app icon touch event
       if (mDrawerToggle.onOptionsItemSelected(item)) {
           return true;
       }
       // Handle action buttons
       switch(item.getItemId()) {
       case R.id.menu_help:
	       Intent myIntent = new Intent(getApplicationContext(), HelpActivity.class);
	       startActivityForResult(myIntent, 0);
	       return true;
       case android.R.id.home:
	       // Home stops all tasks and leaves the screen.
	       cancellAll();
	       return true;
       default:
          return super.onOptionsItemSelected(item);
       }
    }
	
	/**
	 * Stops every task, then closes the activity; used by the manage button, the home item and the
	 * back key.
	 */
	private void cancellAll() {
		cancel_tasks();
		finish();
	}
	
	/**
	 * cancel(true) may interrupt each task's background work, and a cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so its counters are never updated. Entries stay in the
	 * map, so a later call cancels them again with no effect.
	 */
	private void cancel_tasks() {
		// We cancel all async jobs still alive
		for (String mapKey : all_async.keySet()) {
		    all_async.get(mapKey).cancel(true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// cancellAll already calls finish; super then handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancellAll();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class Async404File extends AsyncTask <String, String, String> {
        
		@Override
		protected String doInBackground(String... params) {
            HttpURLConnection urlc = null;
            try {
                URL url = new URL(params[0]);
                // This is a static, process-wide switch, read when a connection is made. It is
                // turned off so the real status, such as 301, is recorded, and turned back on once
                // the check is over, whatever its outcome.
                HttpURLConnection.setFollowRedirects(false);
                urlc = (HttpURLConnection) url.openConnection();
                // HEAD fetches only the headers, which is all the check needs; the other headers
                // ask the server to close the socket and not to compress.
                urlc.setRequestProperty("User-Agent", "AndroidApp/WMP");
                urlc.setRequestProperty("Connection", "close");
                urlc.setRequestProperty("Accept-Encoding", "");
                urlc.setRequestMethod("HEAD");
                // Only the connect step is limited, to 30 seconds; no read timeout is set.
                urlc.setConnectTimeout(1000 * 30);
                urlc.connect();
                
                try {
                	// This runs inside its own try, so a failure while reading the type or parsing
                	// the domains skips only the queueing and not the status report.
                	String tmp_content_type = urlc.getContentType();
                	// HTML pages of the tested domain are queued for a full analysis
	                if (tmp_content_type != null && 
	                		(tmp_content_type.startsWith("text/html") || tmp_content_type.startsWith("application/xhtml+xml"))
	                		&& getDomainName(params[0]).equals(getDomainName(tested_domain_url))) {
	                	todo_list.add(params[0]);
	                }
	            } catch (URISyntaxException e) {
	                e.printStackTrace();
	                Log.e("WMP", "URISyntaxException exception", e);
                } catch (Exception e) {
                    // We catch every exception
                    Log.e("WMP", "Exception", e);
                }
                
	            // A missing content type becomes the text "null" in the answer string.
	            String content_type = urlc.getContentType();
	            int response_code = urlc.getResponseCode();
                
                return "1~~~" + params[0] + "~~~" + content_type + "~~~" + response_code;
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                Log.e("WMP", "exception", e1);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("WMP", "exception", e);
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
                HttpURLConnection.setFollowRedirects(true);
            }
            // Reached only after a malformed URL or an I/O error: the content type is "/" and the
            // code -1, which onPostExecute counts as failed.
            return "0~~~" + params[0] + "~~~/~~~-1";
        }
        @Override
        protected void onPostExecute(String answer) {
        	// After the split, index 1 is the URL, 2 the content type and 3 the status code.
        	String[] splitted = answer.split("~~~");
        	if (answer != null) {
        		boolean failed = false;
	        	// Only exactly 200 passes, so redirects such as 301, which stay visible because
	        	// redirect following is off, count as failures.
	        	if (! splitted[3].equals("200")) {
					failed = true;
					total_failed_req = total_failed_req + 1;
				}
        		// With only_show_failing set, passing checks still count toward progress but get
        		// no row.
        		if (! only_show_failing || failed) {
        			Four0FourRequest tmp_req = new Four0FourRequest();
        			tmp_req.setPath(splitted[1].replace( "http://", "" ).replace( "https://", "" ));
        			tmp_req.setMime_type(splitted[2].split(";")[0]); // keep only the mime type, without its parameters
        			
        			tmp_req.setHttp_code(splitted[3]);
        			req_list.add(tmp_req);
                    customAdapter.notifyDataSetChanged();
				}
        	}
            // display the result
        	add_request_todo(-1);
			add_request_done();
			
			// The last outstanding check of a page decides what comes next: the run ends if no
			// page is queued or the budget is at 1 or less; otherwise the next queued page is
			// analysed.
			if (before_next_request == 0) {
				if (todo_list.size() == 0 || request_counter <= 1) {
					test_finished();
				} else {
					start_next_request();
				}
			}
            // The key is the URL from the answer, the same string used when the task was stored.
            all_async.remove(splitted[1]);
        }
    }
	
	
	/**
	 * Fetches one page with a GET through URLBasic's client and returns a list holding the page
	 * URL and its body; any non-200 status or exception gives the body "<html></html>", which
	 * yields no links.
	 */
	public class Async404 extends AsyncTask <String, String, ArrayList<String>> {
		
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			
			ArrayList<String> resp = new ArrayList<String>();
			resp.add(params[0]); // the first value is always the url tested
			
			HttpClient client = URLBasic.getClient();
    		
    		try {
    			HttpGet post = new HttpGet(params[0]);
				HttpResponse response = client.execute(post);
				
				StatusLine statusLine = response.getStatusLine();
				
	    		if (statusLine.getStatusCode() == 200){
	    			byte result[] = EntityUtils.toByteArray(response.getEntity());
	    			// The body is decoded as UTF-8 whatever charset the server declares.
	    			String str = new String(result, "UTF-8");
	    			// we dont need the HTTP HEADERS
	    			resp.add(str);
	    			return resp;
	    		}
			} catch (IllegalArgumentException e) {
                Log.e("WMP", "exception", e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("WMP", "exception", e);
			} catch (Exception e) {
				// We catch every exception
				Log.e("WMP", "exception", e);
			}
			// an error occured, so we return the void HTML page
			resp.add("<html></html>");
			return resp;
        }

        @Override
        protected void onPostExecute(ArrayList<String> answer) {
        	if (answer != null && ! answer.get(1).equals("error") ) {
        		// there was no error
        		
        		HtmlCleaner cleaner = new HtmlCleaner();
    			TagNode rootNode = cleaner.clean(answer.get(1));
        		
        		Object[] foundHref = null;
        		Object[] foundLink = null;
        		Object[] foundImgs = null;
        		Object[] foundScript = null;
        		
        		try {
					// If one evaluation throws, it and the ones after it stay null, and the loops
					// below skip null arrays.
					foundHref = rootNode.evaluateXPath("//a/@href");
					foundLink = rootNode.evaluateXPath("//link/@href");
					foundScript = rootNode.evaluateXPath("//script/@src");
					foundImgs = rootNode.evaluateXPath("//img/@src");
        		} catch (XPatherException e) {
					Log.e("WMP", "XPath exception", e);
					e.printStackTrace();
				}
    			// Reset before the loops so the flag reflects only this page.
    			something_added = false;
        		// We now treat everything that might have been added
        		loop_test(foundImgs, answer.get(0));
        		loop_test(foundLink, answer.get(0));
        		loop_test(foundScript, answer.get(0));
        		
        		if (foundHref != null) {
        			for(Object element : foundHref){
        				if (request_counter  < 1) {
        					break;
        				}
        				String tmp_href = (String) element;
        				// Script, mail and phone links and bare "#" anchors are skipped without
        				// using the budget.
        				if ( tmp_href.startsWith("javascript:") || tmp_href.startsWith("mailto:") || tmp_href.startsWith("tel:") || tmp_href.equals("#")) {
        					continue;
        				}
        				
        				// "page.html#top" is checked as "page.html", so links to parts of one page
        				// count once.
        				if (tmp_href.contains("#")) {
            				// we remove the internal bookmark
            				tmp_href = tmp_href.split("#")[0];
            			}
        				String tmp_url = complete_url(tmp_href, answer.get(0));
	        			if (done_list.indexOf(tmp_url) == -1) {
	        				something_added = true;
	        				add_request_todo(1);
	        				update_request_left(-1);
	        				done_list.add(tmp_url);
	        				Async404File asyncPageFilePing = new Async404File();
	        				asyncPageFilePing.execute(tmp_url);
	        				all_async.put(tmp_url, asyncPageFilePing);
	        			}
        			}
        		}
        		// When this page queued no checks at all, the next step is decided here; otherwise
        		// the last check to finish decides it.
        		if (before_next_request == 0) {
        			if (todo_list.size() == 0 || request_counter <= 1  || something_added == true) {
        				test_finished();
	    			} else {
	    				start_next_request();
	    			}
        		}
                // Removes this page's task from the map by its URL.
                all_async.remove(answer.get(0));
        	}
        }
	}
	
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
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	/**
	 * True when the active network is connected or connecting; false when there is no active
	 * network.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
}
