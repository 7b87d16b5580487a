/*
 * Pings each stored website that has a non-empty URL and marks its row with a success or failure
 * icon as the results arrive. onCreate reads the rows from DbConnector, inflates one row per URL
 * with a spinning bullet, queues a PingRequest for each row and counts how many it queued. The
 * shared listener finds the row's bullet through the uid carried back in the PingResult, stops its
 * spin, sets the icon and color, and advances the progress bar through update_progress. The two
 * counters are shared between onCreate and the listener, so the listener has to exist before any
 * request is executed.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.models.PingResult;
import com.elnevik.web_monitor_pro.requests.PingRequest;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.MainActivity;
import com.elnevik.web_monitor_pro.utils.StaticVar;
import com.elnevik.web_monitor_pro.utils.WebsitesData;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class PingActivity  extends MainActivity {

    /**
     * One listener serves every queued ping. Each result is tied back to its row only through its
     * uid, never through the listener instance.
     */
    private PendingRequestListener<PingResult> pingRequestListener;
    private ProgressBar progressBar;
    private Animation rotation;
    /**
     * Number of successful results received so far. It is the numerator of the progress
     * percentage.
     */
    private int total_ping_done;
    /**
     * Number of pings queued in onCreate, counting only rows with a non-empty URL. It is the
     * denominator of the progress percentage.
     */
    private int total_ping_required;

    private void setupRequestsListener() {
        pingRequestListener = new PendingRequestListener<PingResult>() {

          @Override
          public void onRequestNotFound() {
          }

          @Override
          public void onRequestFailure(SpiceException spiceException) {
          }

          @Override
          public void onRequestSuccess(PingResult pingResult) {
            // The bullet was given the id uid + 20000 in onCreate, so a result with uid 7 finds
            // the view with id 20007.
            TextView curr_bullet = (TextView) findViewById(pingResult.getUid() + 20000);

            // The counter is raised before update_progress so the finished ping is included. With
            // 4 pings queued, the third success gives 75 percent.
            total_ping_done += 1;
            update_progress();

            // Stops the rotation started in onCreate before the icon text is replaced.
            curr_bullet.clearAnimation();
            if (pingResult.getSuccess()) {
                curr_bullet.setText(getString(R.string.icon_ok));
                curr_bullet.setTextColor(getResources().getColor(R.color.green_text));
            } else {
                curr_bullet.setText(getString(R.string.icon_ko));
                curr_bullet.setTextColor(getResources().getColor(R.color.red_invalid));
            }
          }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_ping);

        this.setTitle(getString(R.string.ping_activity_title));
        setupRequestsListener();

        // A single Animation instance is loaded once and started on every bullet.
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        Context context = getApplicationContext();
        DbConnector db_helper = new DbConnector(context);
        LayoutInflater mInflate = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        improve_if_supported();

        progressBar = (ProgressBar) findViewById(R.id.ping_progress);
        progressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.blue_pb));

        new WebsitesData(this.getApplicationContext());
        total_ping_required = 0;
        total_ping_done = 0;

        LinearLayout ping_table_layout = (LinearLayout)findViewById(R.id.ping_table_layout);

        ArrayList<HashMap<String,String>> all_data = db_helper.get_websites();
        TextView nothing_to_monitor = (TextView) findViewById(R.id.nothing_to_monitor);
        // With no stored rows at all, the empty-state message is shown instead of the table.
        if (all_data.toArray().length == 0) {
            nothing_to_monitor.setVisibility(View.VISIBLE);
        } else {
            nothing_to_monitor.setVisibility(View.GONE);
        }

        for(int i = 0; i< all_data.toArray().length; i++){
            HashMap<String, String> entry = all_data.get(i);
            View inflated = mInflate.inflate(R.layout.tab_ping_entry, null);
            String current_url = entry.get("url");

            // Rows with a null or empty URL get no table row and no request, and they are not
            // counted in total_ping_required.
            if ((current_url != null) && !(current_url.equals(""))) {

                TextView website_one = (TextView)inflated.findViewById(R.id.website_one);
                website_one.setText(current_url.replace("http://www.", "").replace("http://", ""));
                // The stored uid must be numeric text, because Integer.valueOf throws on anything
                // else.
                Integer entry_uid = Integer.valueOf(entry.get("uid"));
                // The label and bullet ids are offset by 10000 and 20000 so the two views in one
                // row get distinct ids. The listener relies on the 20000 offset.
                website_one.setId(entry_uid + 10000);

                TextView bullet_one = (TextView)inflated.findViewById(R.id.bullet_one);
                bullet_one.setId(entry_uid + 20000);
                // Switches the bullet to the icon font, so the icon strings set later render as
                // glyphs.
                setFont(this, bullet_one);
                bullet_one.startAnimation(rotation);
                ping_table_layout.addView(inflated);

                // The PingResult carries the URL and uid into the request, and the same uid comes
                // back in the result the listener receives.
                PingResult pingResult = new PingResult();
                pingResult.setUrl(current_url);
                pingResult.setUid(entry_uid);

                getSpiceManager().execute(new PingRequest(this, pingResult),
                        pingRequestListener);

                // Incremented only after the request is executed, so the denominator equals the
                // number of bullets that can be resolved.
                total_ping_required ++;
            }
        }

        Button go_cancell = (Button)findViewById(R.id.go_cancell);
        go_cancell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button go_manage = (Button)findViewById(R.id.manage_urls);
        go_manage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The ping screen is closed first, so it does not stay on the back stack behind
                // the URL manager.
                finish();
                Intent myIntent = new Intent(getApplicationContext(), LocalConfig.class);
                startActivityForResult(myIntent, 0);
            }
        });

        // The null check keeps the Boolean from being unboxed while it is unset.
        if ((StaticVar.is_free_version != null) && (StaticVar.is_free_version)) {
            StaticVar.create_or_change_add(this);
        }
    }


    @TargetApi(11)
    private void improve_if_supported() {
        // The action bar Up arrow is enabled only on API 11 or later, where getActionBar exists.
        if (Build.VERSION.SDK_INT >= 11) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The home (Up) item and the help item are handled here. Any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home ) {
            finish();

        } else if (item.getItemId() == R.id.menu_help ){
            Intent myIntent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivityForResult(myIntent, 0);

        } else {
            result =  super.onOptionsItemSelected(item);
        }
        return result;
    }


    void update_progress() {
        // The percentage is computed in float and then rounded. For example, 2 of 3 done gives
        // round(66.67) = 67, and 3 of 3 gives 100, which hides the bar.
        int current_progress = Math.round((float) total_ping_done/(float) total_ping_required * 100);
        progressBar.setProgress(current_progress);

        // The bar is shown again only when rounding yields 0, and it is hidden once all pings have
        // reported.
        if (current_progress == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (current_progress == 100){
            progressBar.setVisibility(View.GONE);
        }
    }


    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, and true while the active one is
        // connected or connecting.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    /**
     * Shared by every instance, so the font asset is read from disk only once per process.
     */
    static private Typeface icon_font = null;

    public static void setFont(Context context, TextView textView) {
        // The typeface is created lazily from the assets of whichever context calls first. Later
        // calls reuse it.
        if (icon_font == null) icon_font = Typeface.createFromAsset(context.getAssets(), "ionicons.ttf");
        textView.setTypeface(icon_font);
    }
}
