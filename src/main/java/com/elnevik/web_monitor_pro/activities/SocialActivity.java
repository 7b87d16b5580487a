/*
 * Shows search-ranking and social-share counts for one monitored website picked from a navigation
 * drawer, next to the change since the last saved run. Picking an entry calls updatevaluesfor,
 * which loads the previous scores from DbConnector, clears the screen and starts eleven
 * AsyncTasks, one per source, each kept in all_async under a fixed key. Each task fetches its
 * value over HTTP in doInBackground. On the main thread it then passes the value to write_result,
 * adds its weight to progress_value and calls update_progress with its key. When all eleven have
 * reported, progress reaches 100 and, if every expected score was collected, the scores are
 * written back through update_social, so the next run compares against them.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.adapters.DrawerEntryAdapter;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.JenkinsHash;
import com.elnevik.web_monitor_pro.utils.MainActivity;
import com.elnevik.web_monitor_pro.utils.Misc;
import com.elnevik.web_monitor_pro.utils.StaticVar;
import com.elnevik.web_monitor_pro.utils.URLBasic;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialActivity extends MainActivity {

    /**
     * Icon typeface shared by every instance of this class; setFont loads it once and reuses it
     * afterwards.
     */
    private static Typeface icon_font=null;

	/**
	 * Value cells, one per metric. write_result puts the fetched text here, or a task writes "No
	 * data", "NA" or "error" when it could not get a number.
	 */
	private TextView google_rank;
	private TextView delicious;
	private TextView stumbleupon;
	private TextView pinterest;
	private TextView like;
	private TextView share;
	private TextView comments;
	private TextView twitter_share;
	private TextView linkedin_share;
	private TextView google_p;
	private TextView google_indexed;
	private TextView google_backlinks;
	private TextView alexa;
	
	/**
	 * Change cells paired with the value cells above. updatevaluesfor empties and hides them, and
	 * write_result shows one only when the new number differs from the stored one.
	 */
	private TextView google_rank_evolution;
	private TextView delicious_evolution;
	private TextView stumbleupon_evolution;
	private TextView pinterest_evolution;
	private TextView like_evolution;
	private TextView share_evolution;
	private TextView comments_evolution;
	private TextView twitter_share_evolution;
	private TextView linkedin_share_evolution;
	private TextView google_p_evolution;
	private TextView google_indexed_evolution;
	private TextView google_backlinks_evolution;
	private TextView alexa_evolution;
	
	/**
	 * Drawer entries: every non-empty stored URL in database order, or one placeholder entry when
	 * there is none, so the list is never empty.
	 */
	private List<String> urlList;
	/**
	 * URL of the current run. It stays null until the first selection, which lets onDrawerClosed
	 * auto-select entry 0, and it names the row update_social writes to.
	 */
	private String social_url=null;
	
	private ProgressBar progressBar;
	/**
	 * Completed work in units out of 130. Each task adds 10, except AsyncFacebook, which adds 30
	 * because it fills three cells: 10 × 10 + 30 = 130.
	 */
	private int progress_value;
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout mDrawerView;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * Scores saved by the previous run for social_url; write_result reads them to compute each
	 * change.
	 */
	private HashMap<String,String> social_score;
	/**
	 * Scores gathered in the current run, one key per metric. write_result fills it and
	 * update_progress saves it at completion.
	 */
	private HashMap<String,String> new_social_score;
	
	private DbConnector db_helper;
	/**
	 * Running tasks keyed by metric name. cancel_tasks cancels every entry, and update_progress
	 * removes a task once it has reported. The keys are fixed, so a new run's put replaces a
	 * cancelled task left from the run before.
	 */
	private HashMap<String,AsyncTask> all_async;

	
	/**
	 * Binds the views, builds the drawer from the stored websites and wires the buttons. On a
	 * fresh start, a single stored website row is selected at once; otherwise the drawer opens for
	 * a choice. After a restore neither happens, and the first drawer close selects entry 0 if
	 * nothing is selected yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.root_social);
	    
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_lv);
        mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
        
        setTitle(getString(R.string.social_activity_title));
        mTitle=mDrawerTitle = getTitle();
	    
	    // Below API 11 this row opens the drawer, and selectItem writes the URL into current_url
	    // instead of the action bar subtitle. On newer versions the row is hidden.
	    TableRow url_selector = (TableRow) findViewById(R.id.url_selector);
        if (Build.VERSION.SDK_INT < 11) {
	        url_selector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDrawerLayout.openDrawer(mDrawerView);
				}

			});
        }
        else {
        	url_selector.setVisibility(View.GONE);
        }
        
        // Icon labels use the icon font; setFont loads it on the first call and every later call
        // reuses it.
        setFont(this,(TextView) findViewById(R.id.icon_google_rank));
        setFont(this,(TextView) findViewById(R.id.icon_google_indexed));
        setFont(this,(TextView) findViewById(R.id.icon_google_bl));
        setFont(this,(TextView) findViewById(R.id.icon_fb_like));
        setFont(this,(TextView) findViewById(R.id.icon_fb_comments));
        setFont(this,(TextView) findViewById(R.id.icon_fb_shares));
        setFont(this,(TextView) findViewById(R.id.icon_twitter));
        setFont(this,(TextView) findViewById(R.id.icon_linkedin));
        setFont(this,(TextView) findViewById(R.id.icon_stumbleupon));
        setFont(this,(TextView) findViewById(R.id.icon_delicious));
        setFont(this,(TextView) findViewById(R.id.icon_pinterest));
        setFont(this,(TextView) findViewById(R.id.icon_google_p));
        
        like = (TextView) findViewById(R.id.facebook_l);
        share = (TextView) findViewById(R.id.facebook_s);
        comments = (TextView) findViewById(R.id.facebook_c);
        linkedin_share = (TextView) findViewById(R.id.linkedin);
        twitter_share = (TextView) findViewById(R.id.twitter_b);
        google_p = (TextView) findViewById(R.id.google_p);
	    google_indexed = (TextView) findViewById(R.id.google_indexed);
        google_backlinks = (TextView) findViewById(R.id.google_backlinks);
        alexa = (TextView) findViewById(R.id.alexa_rank);
        google_rank = (TextView) findViewById(R.id.google_rank);
        delicious = (TextView) findViewById(R.id.delicious);
        stumbleupon = (TextView) findViewById(R.id.stumbleupon);
        pinterest = (TextView) findViewById(R.id.pinterest);
        
        like_evolution = (TextView) findViewById(R.id.facebook_l_evolution);
        share_evolution = (TextView) findViewById(R.id.facebook_s_evolution);
        comments_evolution = (TextView) findViewById(R.id.facebook_c_evolution);
        linkedin_share_evolution = (TextView) findViewById(R.id.linkedin_evolution);
        twitter_share_evolution = (TextView) findViewById(R.id.twitter_b_evolution);
        google_p_evolution = (TextView) findViewById(R.id.google_p_evolution);
	    google_indexed_evolution = (TextView) findViewById(R.id.google_indexed_evolution);
        google_backlinks_evolution = (TextView) findViewById(R.id.google_backlinks_evolution);
        alexa_evolution = (TextView) findViewById(R.id.alexa_rank_evolution);
        google_rank_evolution = (TextView) findViewById(R.id.google_rank_evolution);
        delicious_evolution = (TextView) findViewById(R.id.delicious_evolution);
        stumbleupon_evolution = (TextView) findViewById(R.id.stumbleupon_evolution);
        pinterest_evolution = (TextView) findViewById(R.id.pinterest_evolution);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.blue_pb));

        all_async=new HashMap<String, AsyncTask>();
        
        urlList=new ArrayList<String>();
        Context context = getApplicationContext();
        db_helper=new DbConnector(context);
        ArrayList<HashMap<String, String>> all_data=db_helper.get_websites();
        		
        boolean something_added=false;
        String first_url="";
        // Rows with an empty url are left out of the drawer, so drawer positions can differ from
        // row positions in all_data.
        for(int i=0;i<all_data.toArray().length;i++)
        {
        	String current_url=all_data.get(i).get("url");
        	if(current_url.equals(""))
        		continue;
        	urlList.add(current_url);
        	something_added=true;
        	if(first_url.equals(""))
        		first_url=current_url;
        }
        // With nothing added, a placeholder text fills the list, so the drawer still shows one
        // entry and onDrawerClosed's size check passes.
        if(!something_added)
        	urlList.add("Nothing to monitor yet");
        mDrawerList.setAdapter(new DrawerEntryAdapter(this,urlList));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        
    	// From API 14 the action bar home icon is made clickable, so the drawer toggle can open
    	// and close the drawer from it.
    	if(Build.VERSION.SDK_INT>=14)
    		set_home_as_up();
        
        // Swaps the action bar title between the screen title and the drawer title on API 11 and
        // up, and rebuilds the options menu each time.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
        		R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
            	if(Build.VERSION.SDK_INT>=11)
            	{
	                getActionBar().setTitle(mTitle);
	                invalidateOptionsMenu();
            	}
            	// Closing the drawer before any URL was chosen picks entry 0; once selectItem has
            	// set social_url, later closes select nothing.
            	if(social_url==null && urlList.size()>0)
	            	selectItem(0);
            }
            
            public void onDrawerOpened(View drawerView) {
            	if(Build.VERSION.SDK_INT>=11)
            	{
	                getActionBar().setTitle(mDrawerTitle);
	                invalidateOptionsMenu();
            	}
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // This screen is finished first, so it is not left on the back stack under LocalConfig.
        Button go_manage = (Button)findViewById(R.id.manage_urls);
    	go_manage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				Intent myIntent = new Intent(getApplicationContext(), LocalConfig.class);
				startActivityForResult(myIntent, 0);
	        }
		});

        // Cancels every running task and closes the screen, the same as the back key.
        Button go_cancell = (Button)findViewById(R.id.go_cancell);
    	go_cancell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancellAll();
	        }
		});
    	
    	// StaticVar.create_or_change_add runs only when is_free_version is set and true; the null
    	// check keeps the Boolean from being unboxed while unset.
    	if(StaticVar.is_free_version!=null && StaticVar.is_free_version)
    	{
    		StaticVar.create_or_change_add(this);
    	}

    	// A null bundle means a fresh start rather than a recreation. The count is of stored rows,
    	// including any with an empty url.
    	if (savedInstanceState == null) {
	    	if(all_data.toArray().length==1)
	    		selectItem(0);
	    	else
	    		mDrawerLayout.openDrawer(mDrawerView);
        }
  
	}
	
	/**
	 * Enables the home button so taps on it reach onOptionsItemSelected, where the drawer toggle
	 * gets them first.
	 */
	@TargetApi(14)
	private void set_home_as_up() {
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (NullPointerException e) { }
		getActionBar().setHomeButtonEnabled(true);
	}
	
	/**
	 * Starts a run for the drawer entry at position. It tags the crash reporter and sends
	 * analytics events with the URL, shows the URL, and starts the tasks through updatevaluesfor.
	 * Because social_url is set by then, the onDrawerClosed that follows the close below does not
	 * select again.
	 */
	private void selectItem(int position) {
		
    	String entry_selected=urlList.get(position);

		Crashlytics.setString("url",  entry_selected);

		Map<String, String> evParams = Misc.getFlurryParams(this);
		evParams.put("url", entry_selected);
		FlurryAgent.logEvent("Social_Started",evParams);
						
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder.createEvent("ui_action","Social", "Started", null).build());
        
        if(Build.VERSION.SDK_INT>=11)
        	try {
            	getActionBar().setSubtitle(entry_selected);
			} catch (NullPointerException e) { }
        else
        {
            TextView current_url_tv = (TextView) findViewById(R.id.current_url);
            current_url_tv.setText(entry_selected);
        }

        updatevaluesfor(entry_selected);

        // Marks the entry as checked in the drawer list and closes the drawer, which fires
        // onDrawerClosed.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerView);
    }
	
    /**
     * The drawer toggle sees the item first, so a home tap that toggles the drawer never reaches
     * the home case. Help opens HelpActivity; a home tap the toggle did not take cancels all tasks
     * and closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        
        // Handle the other action bar items
        switch (item.getItemId()) {
            case R.id.menu_help:
    	    	Intent myIntent = new Intent(getApplicationContext(), HelpActivity.class);
    			startActivityForResult(myIntent, 0);
                return true;
    		case android.R.id.home:
    	       	cancellAll();
    		    return true;
    	    default:
    	        return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Syncs the drawer indicator with the drawer's open or closed state once the restored state is
     * applied.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      mDrawerToggle.syncState();
    }

    /**
     * The toggle is told of configuration changes so its indicator matches the new configuration.
     */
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
    
    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * A tap on any entry, the placeholder included, starts a run for that entry.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	selectItem(position);
        }
    }
    
    /**
     * Converts progress_value to a percentage of 130; for example, 30 units give round(23.08) =
     * 23. Intermediate values never round to 0 or 100: the smallest, 10 units, gives 8, and the
     * largest short of completion, 120, gives 92. So 0 only follows the reset in updatevaluesfor,
     * which shows the bar, and 100 only follows the last report, which hides it and saves.
     * task_name is the reporting task's all_async key, or empty for the reset.
     */
    void update_progress(String task_name)
    {
    	int current_progress=Math.round((progress_value/130F)*100F);
        progressBar.setProgress(current_progress);
        if(current_progress==0)
        	progressBar.setVisibility(View.VISIBLE);
        else if(current_progress==100)
        {
        	progressBar.setVisibility(View.GONE);
        	Log.d("WMP", new_social_score.keySet().toString());
        	Log.d("WMP", social_score.keySet().toString());
        	// Scores are saved only if this run collected as many keys as the stored map holds. A
        	// task that ended without calling write_result, for example on a null answer or a
        	// missing JSON field, leaves its key out, and then nothing is written.
        	if(new_social_score.keySet().toArray().length==social_score.keySet().toArray().length)
        	{
            	db_helper.update_social(social_url,new_social_score.get("Pagerank"),new_social_score.get("Indexed"),new_social_score.get("Backlinks"),new_social_score.get("Alexa"),new_social_score.get("FacebookL"),new_social_score.get("FacebookC"),new_social_score.get("FacebookS"),new_social_score.get("Google"),new_social_score.get("Twitter"),new_social_score.get("Linkedin"),new_social_score.get("Delicious"),new_social_score.get("Stumbleupon"),new_social_score.get("Pinterest"));
        	}
        }
        	
        // The reset call passes an empty name and removes nothing.
        if(!task_name.equals(""))
        	all_async.remove(task_name);
    }
    
    /**
     * Cancels every running task, and then the activity closes.
     */
    private void cancellAll()
    {
        cancel_tasks();
        finish();
    }

    /**
     * Cancels every running task. Each onCancelled aborts its HTTP request.
     */
    private void cancel_tasks()
    {
        // Cancelled tasks stay in the map. Their onPostExecute does not run, so they add no
        // progress, and the next run's put replaces them.
        for(String mapKey: all_async.keySet()){
            all_async.get(mapKey).cancel(true);
        }
    }
    
    /**
     * Back cancels every task and finishes, then still passes the key on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancellAll();        
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Resets the screen for url and starts one task per metric. social_score is read before the
	 * tasks start, so every write_result in this run compares against the same stored values. A
	 * null or empty url stops after the reset, leaving the bar shown at 0 and no tasks running.
	 */
	void updatevaluesfor(String url)
	{
		// The previous run's tasks are stopped first, so none of them writes into this run.
		cancel_tasks();
		social_url=url;
		social_score=db_helper.get_social(url);
		new_social_score=new HashMap<String, String>();
    
	    like.setText("");
	    share.setText("");
	    comments.setText("");
	    linkedin_share.setText("");
	    twitter_share.setText("");
	    google_p.setText("");
	    alexa.setText("");
        google_rank.setText("");
        delicious.setText("");
        stumbleupon.setText("");
        pinterest.setText("");
	    
        like_evolution.setText("");
	    share_evolution.setText("");
	    comments_evolution.setText("");
	    linkedin_share_evolution.setText("");
	    twitter_share_evolution.setText("");
	    google_p_evolution.setText("");
	    google_indexed_evolution.setText("");
	    google_backlinks_evolution.setText("");
	    alexa_evolution.setText("");
        google_rank_evolution.setText("");
        delicious_evolution.setText("");
        stumbleupon_evolution.setText("");
        pinterest_evolution.setText("");
	    
	    like_evolution.setVisibility(View.GONE);
	    share_evolution.setVisibility(View.GONE);
	    comments_evolution.setVisibility(View.GONE);
	    linkedin_share_evolution.setVisibility(View.GONE);
	    twitter_share_evolution.setVisibility(View.GONE);
	    google_p_evolution.setVisibility(View.GONE);
	    google_indexed_evolution.setVisibility(View.GONE);
	    google_backlinks_evolution.setVisibility(View.GONE);
	    alexa_evolution.setVisibility(View.GONE);
        google_rank_evolution.setVisibility(View.GONE);
        delicious_evolution.setVisibility(View.GONE);
        stumbleupon_evolution.setVisibility(View.GONE);
        pinterest_evolution.setVisibility(View.GONE);

        // Progress restarts at 0 for the new run; update_progress then shows the bar because 0
        // percent is reached.
        progress_value=0;
        update_progress("");
		
		if(url==null || url.equals(""))
			return;
		
	    // Each task is started, then stored under its metric key. update_progress later removes it
	    // by the key its onPostExecute passes, so the two strings must match.
	    AsyncGooglePR asyncGooglePR=new AsyncGooglePR();
	    asyncGooglePR.execute(url);
	    all_async.put("pagerank", asyncGooglePR);
	    
	    AsyncGoogleIndexed asyncGoogleIndexed=new AsyncGoogleIndexed();
	    asyncGoogleIndexed.execute(url);
	    all_async.put("indexed", asyncGoogleIndexed);
	    
	    AsyncGoogleBacklinks asyncGoogleBacklinks=new AsyncGoogleBacklinks();
	    asyncGoogleBacklinks.execute(url);
	    all_async.put("backlinks", asyncGoogleBacklinks);
	    
	    AsyncAlexa asyncAlexa = new AsyncAlexa();
		asyncAlexa.execute(url);
		all_async.put("alexa", asyncAlexa);
	    
	    AsyncFacebook asyncFacebook = new AsyncFacebook();
		asyncFacebook.execute(url);
		all_async.put("facebook", asyncFacebook);

		AsyncGoogle asyncGoogle = new AsyncGoogle();
		asyncGoogle.execute(url);
		all_async.put("google", asyncGoogle);

		AsyncTwitter asyncTwitter = new AsyncTwitter();
		asyncTwitter.execute(url);
		all_async.put("twitter", asyncTwitter);

		AsyncLinkedIn asyncLinkedIn = new AsyncLinkedIn();
		asyncLinkedIn.execute(url);
		all_async.put("linkedin", asyncLinkedIn);
		
		AsyncDelicious asyncDelicious = new AsyncDelicious();
		asyncDelicious.execute(url);
		all_async.put("delicious", asyncDelicious);
		
		AsyncStumbleUpon asyncStumbleUpon = new AsyncStumbleUpon();
		asyncStumbleUpon.execute(url);
		all_async.put("stumbleupon", asyncStumbleUpon);
		
		AsyncPinterest asyncPinterest = new AsyncPinterest();
		asyncPinterest.execute(url);
		all_async.put("pinterest", asyncPinterest);

	}
	
	/**
	 * Fetches a rank number through a plain URLConnection, so unlike the other tasks it keeps no
	 * request for onCancelled to abort. doInBackground never returns null: any failure yields "0".
	 */
	public class AsyncGooglePR extends AsyncTask <String,String,String> {

		@Override
		protected String doInBackground(final String... params) {
		    int result;
		    long hash;
		    JenkinsHash jHash=new JenkinsHash();
		    String googlePrResult="";
		    // The query carries a JenkinsHash of the bytes of "info:" plus the URL, placed after
		    // the fixed prefix in the ch parameter.
		    hash = jHash.hash(("info:"+params[0]).getBytes());
		    String url = "http://toolbarqueries.google.com/tbr?client=navclient-auto&hl=en&ch=6"+hash+"&ie=UTF-8&oe=UTF-8&features=Rank&q=info:"+params[0];
		    try{
		        URLConnection con = new URL(url).openConnection();
		        InputStream is = con.getInputStream();
		        // The stream is read in 1024-byte blocks, and googlePrResult holds the text of the
		        // block read last.
		        byte[] buff= new byte[1024];
		        int read = is.read(buff);
		        while(read > 0){
		            googlePrResult=new String (buff, 0, read);
		            read = is.read(buff);
		        } 
		        is.close();
		        // The third colon-separated field is the rank, so a body a:b:3 gives "3". Fewer
		        // fields or a non-number throw and land in the catch, which returns "0".
		        googlePrResult = googlePrResult.split(":")[2].trim();
		        result = Long.valueOf(googlePrResult).intValue();
		    }catch(Exception e){
		        return "0";
		    }
		    return String.valueOf(result);
			}

		@Override
		protected void onPostExecute(String answer) {
			if (answer!=null) 
			{
				write_result(google_rank,google_rank_evolution,answer,"Pagerank","+");
			}
			else
				google_rank.setText("error");
			progress_value+=10;
			update_progress("pagerank");
		}
		
		/**
		 * No request is kept here, so there is nothing to abort; cancel(true) can still interrupt
		 * the background thread.
		 */
		@Override
		protected void onCancelled() { }
	}

	/**
	 * Fetches a result count for a site: query. The request is kept in post so onCancelled can
	 * abort it mid-transfer. Returns the parsed JSON, or null on a non-200 status, an unparsable
	 * body or any other exception.
	 */
	public class AsyncGoogleIndexed extends AsyncTask <String,String,JSONObject> {

		private HttpGet post;
		@Override
		protected JSONObject doInBackground(final String... params) {
			JSONObject json = null;
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://ajax.googleapis.com/ajax/services/search/web?v=1.0&filter=0&q=site:"+URLEncoder.encode(params[0],"utf-8"));
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					String str = new String(result, "UTF-8");

					try {
						json = new JSONObject(str);
					} catch (JSONException e) {
						 e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) { }
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			progress_value+=10;
			// "No data" is set first and stays only when the JSON or its path is missing.
			// write_result overwrites it on success; in the failure case the Indexed key is not
			// collected.
			google_indexed.setText("No data");
			if (answer!=null) 
			{
				try {
					// Follows responseData, then cursor, then estimatedResultCount. The count
					// arrives as a string, and write_result records 0 for any value that does not
					// fit an int.
					String number_s=answer.getJSONObject("responseData").getJSONObject("cursor").getString("estimatedResultCount");
					write_result(google_indexed,google_indexed_evolution,number_s,"Indexed","+");
				
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			update_progress("indexed");
		}
		@Override
		protected void onCancelled() {
			cancel_request(post);
		}
	}

	/**
	 * Counts pages that mention the host while excluding the host's own site, reading the same
	 * estimatedResultCount field as AsyncGoogleIndexed.
	 */
	public class AsyncGoogleBacklinks extends AsyncTask <String,String,String> {

		private HttpGet post;
		@Override
		protected String doInBackground(final String... params) {
			String count = null;
			HttpClient client = URLBasic.getClient();
			URL url;
			// new URL needs a scheme: a bare example.com throws MalformedURLException. The
			// returned "malformed url" text is then shown as the value and stored as 0.
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return "malformed url";
			}
			String host = url.getHost();
			if(host.startsWith("www."))
				host = host.substring(4);
			post = new HttpGet("http://ajax.googleapis.com/ajax/services/search/web?v=1.0&rsz=large&q=%22"+host+"%22-site:"+host);
			try {
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					String str = new String(result, "UTF-8");

					try {
						count = new JSONObject(str).getJSONObject("responseData").getJSONObject("cursor").getString("estimatedResultCount");
					} catch (JSONException e) {
						 e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) { }
			return count;
		}

		@Override
		protected void onPostExecute(String answer) {
			progress_value+=10;
			// "No data" stays unless a count came back, and a null answer leaves the Backlinks key
			// uncollected.
			google_backlinks.setText("No data");
			if (answer!=null) 
			{
				write_result(google_backlinks,google_backlinks_evolution,answer,"Backlinks","+");
			}
			update_progress("backlinks");
		}
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}

	/**
	 * Fetches an XML-like text and returns it raw, or an empty string on any failure, so
	 * onPostExecute always gets non-null text.
	 */
	public class AsyncAlexa extends AsyncTask <String,String,String> {

		private HttpGet post;
		@Override
		protected String doInBackground(final String... params) {
			String str="";
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://data.alexa.com/data?cli=10&dat=snbamz&url="+URLEncoder.encode(params[0],"utf-8"));
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					str = new String(result, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) { }
			return str;
		}

		@Override
		protected void onPostExecute(String answer) {
			if (answer!=null) 
			{
				if(answer.contains("<POPULARIT"))
				{
					// Takes the text after the first <POPULARIT, then after TEXT=", up to the next
					// quote. From <POPULARITY URL="x" TEXT="1234"/> this yields 1234.
					String alexa_rank=answer.split("<POPULARIT")[1].split("TEXT=\"")[1].split("\"")[0];
					// Alexa passes "-", so a lower number than last time is shown green.
					write_result(alexa,alexa_evolution,alexa_rank,"Alexa","-");
				}
				else
				{
					alexa.setText("No data");
				}
			}
			progress_value+=10;
			update_progress("alexa");
		}
		
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}
	
	/**
	 * Fetches a count from a plain-text endpoint and returns the body, or an empty string on
	 * failure.
	 */
	public class AsyncGoogle extends AsyncTask <String,String,String> {

		private HttpGet post;
		@Override
		protected String doInBackground(final String... params) {
			String str="";
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://share.yandex.ru/gpp.xml?url="+URLEncoder.encode(params[0],"utf-8"));
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					str = new String(result, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}

		@Override
		protected void onPostExecute(String answer) {
			if (answer!=null) 
			{
				// Splitting on double quotes yields three parts only when the body holds one
				// quoted value with text on both sides: c("57") gives c(, 57 and ). An empty body
				// gives one part and takes the else branch.
				String[] split_a=answer.split("\"");
				if(split_a.length==3)
				{
					String google_plus=split_a[1];
					write_result(google_p,google_p_evolution,google_plus,"Google","+");
				}
				else
				{
					// Any other shape records 0 for Google through write_result, which keeps the
					// key so the run can still be saved, and then replaces the shown value with
					// NA.
					write_result(google_p,google_p_evolution,"0","Google","+");
					Log.d("WMP",answer);
					google_p.setText("NA");
				}
			}
			progress_value+=10;
			update_progress("google");
		}
		
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}

	/**
	 * Reads the count field of a JSON response. A null answer leaves the Twitter key uncollected;
	 * a missing field does the same and also shows error.
	 */
	public class AsyncTwitter extends AsyncTask <String,String,JSONObject> {

		private HttpGet post;
		@Override
		protected JSONObject doInBackground(final String... params) {
			JSONObject json = null;
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://urls.api.twitter.com/1/urls/count.json?url="+URLEncoder.encode(params[0],"utf-8"));
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					String str = new String(result, "UTF-8");

					try {
						json = new JSONObject(str);
					} catch (JSONException e) {
						 e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) { }
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			if (answer!=null) 
			{
				try {
					write_result(twitter_share,twitter_share_evolution,answer.getString("count"),"Twitter","+");
				} catch (JSONException e) {
					e.printStackTrace();
					twitter_share.setText("error");
				}
			}
			progress_value+=10;
			update_progress("twitter");
		}
		
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}

	/**
	 * Same flow as AsyncTwitter, against a count endpoint asked for JSON through format=json.
	 */
	public class AsyncLinkedIn extends AsyncTask <String,String,JSONObject> {

		private HttpGet post;
		@Override
		protected JSONObject doInBackground(final String... params) {
			JSONObject json = null;
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://www.linkedin.com/countserv/count/share?url="+URLEncoder.encode(params[0],"utf-8")+"&format=json");
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					String str = new String(result, "UTF-8");

					try {
						json = new JSONObject(str);
					} catch (JSONException e) {
						 e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) { }
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			if (answer!=null) 
			{
				try {
					write_result(linkedin_share,linkedin_share_evolution,answer.getString("count"),"Linkedin","+");
				} catch (JSONException e) {
					e.printStackTrace();
					linkedin_share.setText("error");
				}
			}
			progress_value+=10;
			update_progress("linkedin");
		}
		
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}

    /**
     * Fetches share, like and comment counts in one request and packs them as share-like-comment,
     * for example "12-30-4". Any failure or non-200 status gives "error-error-error", so answer is
     * never null.
     */
    public class AsyncFacebook extends AsyncTask<String, String, String> {

        private HttpGet post;

        @Override
        protected String doInBackground(final String... params) {
            HttpClient client = URLBasic.getClient();

            try {
            	post = new HttpGet("http://api.facebook.com/restserver.php?method=links.getStats&urls="+URLEncoder.encode(params[0],"utf-8"));
            	HttpResponse response = client.execute(post);
            	StatusLine status = response.getStatusLine();

	            if (status.getStatusCode() == 200) 
	            {
	                byte[] result = EntityUtils.toByteArray(response.getEntity());
	                String str = new String(result, "UTF-8");
	                // Each count is the text between its opening and closing tag. A missing tag
	                // makes index 1 throw, and the outer catch turns that into the error triple.
	                String facebook_share=str.split("<share_count>")[1].split("</share_count>")[0];
	                String facebook_like=str.split("<like_count>")[1].split("</like_count>")[0];
	                String facebook_comment=str.split("<comment_count>")[1].split("</comment_count>")[0];
	                return facebook_share+"-"+facebook_like+"-"+facebook_comment;
	            }
        	} catch (UnsupportedEncodingException e) {
               e.printStackTrace();
       		} catch (Exception e) { }
            return "error-error-error";
        }

        @Override
        protected void onPostExecute(String answer) {
			if (answer!=null) 
			{
				// Fields are unpacked by position: index 1 is likes, 0 is shares and 2 is
				// comments, matching the order built in doInBackground. "error" parts show as
				// error and are stored as 0.
				write_result(like,like_evolution,answer.split("-")[1],"FacebookL","+");
				write_result(share,share_evolution,answer.split("-")[0],"FacebookS","+");
				write_result(comments,comments_evolution,answer.split("-")[2],"FacebookC","+");
			}
			// 30 units, because this one task covers three of the thirteen scores.
			progress_value+=30;
			update_progress("facebook");
		}
        
		@Override
		protected void onCancelled() {
        	  cancel_request(post);
        }
    }
	
	/**
	 * Reads total_posts from the first object of a JSON array.
	 */
	public class AsyncDelicious extends AsyncTask <String,String,JSONObject> {

		private HttpGet post;
		@Override
		protected JSONObject doInBackground(final String... params) {
			JSONObject json = null;
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://feeds.delicious.com/v2/json/urlinfo/data?url="+URLEncoder.encode(params[0],"utf-8"));
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					String str = new String(result, "UTF-8");

					try {
						JSONArray json_a=new JSONArray(str);
						// An empty array is replaced by one object with total_posts 0, so a URL
						// with no entries shows 0 rather than nothing.
						if(json_a.length()==0)
							json_a=new JSONArray("[{\"total_posts\": 0}]");
						json = json_a.getJSONObject(0);
					} catch (JSONException e) {
						 e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) { }
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			if (answer!=null) 
			{
				try {
					String number_s=answer.getString("total_posts");
					write_result(delicious,delicious_evolution,number_s,"Delicious","+");
				} catch (JSONException e) {
					e.printStackTrace();
					delicious.setText("error");
				}
			}
			progress_value+=10;
			update_progress("delicious");
		}
		
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}

	/**
	 * Shows value in initial, compares it with the stored score for key and records the new score.
	 * A value of error or any non-int text counts as 0, and so does a missing or unparsable stored
	 * score. plus_or says which direction is shown green. With "+", stored 40 and new 45 give diff
	 * 5 and the text ( + 5 ) in green. With "-", stored 1200 and new 1000 give ( - 200 ) in green.
	 */
	void write_result(TextView initial,TextView evolution,String value,String key,String plus_or)
	{
		initial.setText(value);
		Integer new_score;
		if(value.equals("error"))
			new_score=0;
		else
		{
			try
			{
				new_score=Integer.valueOf(value);
			}
			catch (NumberFormatException e) 
			{
				new_score=0;
			}
		}
		Integer previous_score;
		try
		{
			previous_score=Integer.valueOf(social_score.get(key));
		}
		catch (Exception e) 
		{
			previous_score=0;
		}
		int diff=new_score-previous_score;
		String str_diff="";
		if(diff>0)
		{
			str_diff="+ "+String.valueOf(diff);
			evolution.setVisibility(View.VISIBLE);
		}
		else if(diff<0)
		{
			str_diff="- "+String.valueOf(diff*-1);
			evolution.setVisibility(View.VISIBLE);
		}
		// Runs for diff 0 too, giving "(  )" in red. The cell stays hidden, though, because only
		// the two branches above make it visible.
		evolution.setText("( "+str_diff+" )");
		if((plus_or.equals("+") && diff>0) || (plus_or.equals("-") && diff<0))
			evolution.setTextColor(getResources().getColor(R.color.green_text));
		else
			evolution.setTextColor(getResources().getColor(R.color.red_text));
		// The parsed number is stored, not the shown text, so error is saved as 0.
		new_social_score.put(key, String.valueOf(new_score));
	}

    /**
     * True while an active network exists and is connected or connecting. With no active network,
     * getActiveNetworkInfo returns null and this returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) 
          	  return true;
            return false;
    }
    
	/**
	 * post is null when cancellation comes before doInBackground built the request, and then there
	 * is nothing to abort. Aborting makes a blocked execute throw, which each doInBackground
	 * catches.
	 */
	private void cancel_request(HttpGet post)
	{
		if (post != null) {
			post.abort();
		}
	}

	/**
	 * Errors go to Misc.manageException. onPostExecute calls write_result on every path, so the
	 * Stumbleupon key is always collected, as 0 when nothing was read.
	 */
	public class AsyncStumbleUpon extends AsyncTask <String,String,JSONObject> {

		private HttpGet post;
		@Override
		protected JSONObject doInBackground(final String... params) {
			JSONObject json = null;
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://www.stumbleupon.com/services/1.01/badge.getinfo?url="+URLEncoder.encode(params[0],"utf-8"));
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					String str = new String(result, "UTF-8");

					try {
						json = new JSONObject(str);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// On a 200 status the parsed object is returned, or null if the body was not
					// JSON.
					return json;
				}
			}
			catch (Exception e) {
				Misc.manageException(SocialActivity.this, e, "Error while trying to get StumbleUpon count");
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			String number_s="0";
			if (answer!=null)
			{
				try {
					JSONObject tmp = answer.getJSONObject("result");
					// A result object without views keeps the default 0.
					if(tmp.has("views"))
						number_s=tmp.getString("views");
				}
				catch (Exception e) {
					Misc.manageException(SocialActivity.this, e, "Error while trying to get StumbleUpon count");
				}
			}
			write_result(stumbleupon,stumbleupon_evolution,number_s,"Stumbleupon","+");
			progress_value+=10;
			update_progress("stumbleupon");
		}
		
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}
	
	/**
	 * Reads count from a JSON object cut out of the response body.
	 */
	public class AsyncPinterest extends AsyncTask <String,String,JSONObject> {

		private HttpGet post;
		@Override
		protected JSONObject doInBackground(final String... params) {
			JSONObject json = null;
			HttpClient client = URLBasic.getClient();

			try {
				post = new HttpGet("http://api.pinterest.com/v1/urls/count.json?url="+URLEncoder.encode(params[0],"utf-8"));
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == 200) {

					byte[] result = EntityUtils.toByteArray(response.getEntity());
					String str = new String(result, "UTF-8");
					// The first 13 characters and the last one are dropped before parsing. A body
					// shorter than 14 characters makes substring throw into the outer catch, and
					// exactly 14 leaves empty text that fails to parse; both give null.
					str=str.substring(13, str.length()-1); 

					try {
						json = new JSONObject(str);
					} catch (JSONException e) {
						 e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) { }
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			if (answer!=null) 
			{
				try {
					String number_s=answer.getString("count");
					write_result(pinterest,pinterest_evolution,number_s,"Pinterest","+");
				} catch (JSONException e) {
					e.printStackTrace();
					pinterest.setText("error");
				}
			}
			progress_value+=10;
			update_progress("pinterest");
		}
		
		@Override
		protected void onCancelled() {
			cancel_request(post);
        }
	}

	/**
	 * Loads fontawesome.ttf from the assets of the first context passed and keeps it in the static
	 * field; later calls, from any instance, reuse it.
	 */
	public static void setFont(Context context, TextView textView){
	    if(icon_font==null)
	        icon_font = Typeface.createFromAsset(context.getAssets(), "fontawesome.ttf");
	    textView.setTypeface(icon_font);
	}

}
