/*
 * Manages the list of websites the app watches, stored through DbConnector and shown as one
 * inflated row per entry. onCreate rebuilds the rows from the database and wires up the add,
 * remove and cancel controls. Adding or editing opens show_popup, whose Save button normalizes the
 * typed url and sends a PingRequest through the spice manager. The shared pingRequestListener
 * inserts or updates the row only when the ping reports success; otherwise it reopens the dialog
 * with the same url. The fields current_uid, currentURL and progressDialog carry state between the
 * dialog and the asynchronous listener, and leaving the screen is refused while no url is stored.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.models.PingResult;
import com.elnevik.web_monitor_pro.requests.PingRequest;
import com.elnevik.web_monitor_pro.utils.DbConnector;
import com.elnevik.web_monitor_pro.utils.MainActivity;
import com.elnevik.web_monitor_pro.utils.Misc;
import com.elnevik.web_monitor_pro.utils.StaticVar;
import com.elnevik.web_monitor_pro.utils.WebsitesData;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalConfig extends MainActivity {
    /**
     * Created by the Save button and dismissed by the listener, so both sides reach the same
     * spinner through this field.
     */
    private ProgressDialog progressDialog;
    private DbConnector db_helper;
    private LinearLayout websites_ll;
    private View.OnClickListener remove_entry;
    private LayoutInflater mInflate;
    /**
     * Static, so the font file is loaded once and reused by every instance of this screen.
     */
    private static Typeface icon_font = null;
    private PendingRequestListener<PingResult> pingRequestListener;
    /**
     * Holds "new" for an insert, or the numeric uid as text of the row being edited; it is read
     * when a ping succeeds.
     */
    private String current_uid;
    /**
     * Url last submitted or being edited; it refills the dialog when a request is not found or
     * fails, since those callbacks carry no url.
     */
    private String currentURL;
    private AlertDialog.Builder urlDialog;
    private View popup_view;
    private EditText popup_input;
    private Button add_a_domain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_config);
        this.setTitle(getString(R.string.config_activity_title));
        improve_if_supported();
        setupRequestsListener();
        add_a_domain = (Button) findViewById(R.id.add_a_domain);
        Context context = getApplicationContext();
        db_helper = new DbConnector(context);
        // One handler serves every row's remove button and recovers the uid from its own view id:
        // button 30007 gives uid 7, which is dropped, and row view 90007 is removed.
        remove_entry = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db_helper.drop_website(String.valueOf(view.getId() - 30000));
                LinearLayout url_ll = (LinearLayout) findViewById(view.getId() - 30000 + 90000);
                websites_ll.removeView(url_ll);
            }
        };
        mInflate = getLayoutInflater();
        websites_ll = (LinearLayout) findViewById(R.id.websites_ll);
        // One row per stored website, in the order get_websites returns them; each map must carry
        // "uid" and "url".
        ArrayList<HashMap<String, String>> all_data = db_helper.get_websites();
        for (int i = 0; i < all_data.toArray().length; i++) {
            HashMap<String, String> entry = all_data.get(i);
            add_a_website(entry.get("uid"), entry.get("url"));
        }
        add_a_domain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "new" tells the listener to insert a fresh row rather than update one.
                current_uid = "new";
                currentURL = "";
                show_popup("");
            }
        });
        new WebsitesData(getApplicationContext());
        Button go_cancel = (Button) findViewById(R.id.go_cancell);
        go_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel refuses to close while the database holds no url, so the list is never
                // left empty.
                if (!db_helper.have_some_urls()) {
                    Toast.makeText(LocalConfig.this, getString(R.string.set_one_url_min), Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            }
        });
        // The Boolean is null-checked first because unboxing a null flag would throw.
        if (StaticVar.is_free_version != null && StaticVar.is_free_version) {
            StaticVar.create_or_change_add(this);
        }
        // With nothing stored, the add dialog opens at once, since the screen cannot be left until
        // one url is saved.
        if (!db_helper.have_some_urls()) {
            current_uid = "new";
            currentURL = "";
            show_popup("");
        }
    }

    private void setupRequestsListener() {
        // One listener is reused for every ping; the not-found and failure callbacks fall back to
        // currentURL.
        pingRequestListener = new PendingRequestListener<PingResult>() {
            @Override
            public void onRequestNotFound() {
                pingErrorDialog(currentURL);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                pingErrorDialog(currentURL);
            }

            @Override
            public void onRequestSuccess(PingResult pingResult) {
                // A delivered result can still report failure, and only a successful ping is
                // written to the database.
                if (pingResult.getSuccess()) {
                    try {
                        // current_uid holds either the literal "new" or the uid of the row being
                        // edited, as text; it decides insert versus update.
                        if (current_uid.equals("new")) {
                            String uid = db_helper.insert_website(pingResult.getUrl());
                            add_a_website(uid, pingResult.getUrl());
                        } else {
                            db_helper.update_website(current_uid, pingResult.getUrl());
                            // The text view id is uid + 10000, so editing uid 7 updates view
                            // 10007; a uid that is not a number throws here and lands in the catch
                            // below.
                            TextView tv = (TextView) findViewById(Integer.valueOf(current_uid) + 10000);
                            tv.setText(pingResult.getUrl());
                        }
                    } catch (Exception e) {
                        currentURL = pingResult.getUrl();
                        show_popup(pingResult.getUrl());
                        Toast.makeText(LocalConfig.this, getString(R.string.please_check_url), Toast.LENGTH_SHORT).show();
                    }
                    // Runs after either the try or the catch, so the spinner goes away on both
                    // outcomes of a successful ping.
                    Misc.safeDismissProgress(progressDialog);
                } else {
                    pingErrorDialog(pingResult.getUrl());
                }
            }
        };
    }

    /**
     * Shared by every failure path: it dismisses the spinner, reopens the dialog with the url and
     * picks the toast by connectivity, a bad-url hint when online and a connection hint when
     * offline.
     */
    private void pingErrorDialog(String url) {
        Misc.safeDismissProgress(progressDialog);
        currentURL = url;
        show_popup(url);
        Toast.makeText(LocalConfig.this,
                getString(isOnline() ? R.string.please_check_url : R.string.check_your_connection),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Same guard as the cancel button: back is swallowed until at least one url is stored.
        if (!db_helper.have_some_urls()) {
            Toast.makeText(LocalConfig.this, getString(R.string.set_one_url_min), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    // View ids derive from the entry uid: +10000 url text, +30000 remove button, +90000 row
    private void add_a_website(String uid, String url) {
        // Throws NumberFormatException if uid is not a decimal number, so ids from get_websites
        // and insert_website must be numeric.
        final Integer entry_uid = Integer.valueOf(uid);
        View inflated = mInflate.inflate(R.layout.config_entry, null);
        TextView url_tv = (TextView) inflated.findViewById(R.id.url_tv);
        url_tv.setText(url);
        url_tv.setId(entry_uid + 10000);
        url_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView current_view = (TextView) view;
                currentURL = current_view.getText().toString();
                show_popup(current_view.getText().toString());
                // Set after the dialog is built but before the user can press Save, because the
                // dialog does not block; view 10007 gives uid "7".
                current_uid = String.valueOf(view.getId() - 10000);
            }
        });
        TextView remove_this_entry = (TextView) inflated.findViewById(R.id.remove_this_entry);
        remove_this_entry.setId(entry_uid + 30000);
        LocalConfig.setFont(this, remove_this_entry);
        remove_this_entry.setOnClickListener(remove_entry);
        // The row id lets the remove handler find and detach the whole row.
        inflated.findViewById(R.id.entry_ll).setId(90000 + entry_uid);
        websites_ll.addView(inflated);
    }

    /**
     * Loads the ionicons asset on first use and caches it in the static field for every later
     * call.
     */
    public static void setFont(Context context, TextView textView) {
        if (icon_font == null)
            icon_font = Typeface.createFromAsset(context.getAssets(), "ionicons.ttf");
        textView.setTypeface(icon_font);
    }

    /**
     * Builds a new dialog on each call and replaces the builder, view and input fields, so the
     * Save handler reads the most recent input.
     */
    void show_popup(String url) {
        urlDialog = new AlertDialog.Builder(LocalConfig.this);
        popup_view = mInflate.inflate(R.layout.popup_layout, null);
        popup_input = (EditText) popup_view.findViewById(R.id.url_field);
        popup_input.setText(url);
        // Puts the cursor at the end of the prefilled url.
        popup_input.setSelection(url.length(), url.length());
        urlDialog.setTitle(getString(R.string.please_enter_the_url));
        urlDialog.setView(popup_view);
        urlDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String url_string = popup_input.getText().toString().trim();
                if (!url_string.startsWith("http://") && !url_string.startsWith("https://")) {
                    url_string = "http://" + url_string;
                }
                if (url_string.equals("") || url_string.equals("http://")) {
                    Toast.makeText(LocalConfig.this, getString(R.string.url_is_empty), Toast.LENGTH_SHORT).show();
                    currentURL = url_string;
                    show_popup(url_string);
                } else if (!URLUtil.isValidUrl(url_string)) {
                    Toast.makeText(LocalConfig.this, getString(R.string.url_seems_wrong), Toast.LENGTH_SHORT).show();
                    currentURL = url_string;
                    show_popup(url_string);
                } else {
                    progressDialog = new ProgressDialog(LocalConfig.this);
                    // Not cancelable, so the spinner stays until the listener dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.checking_the_url));
                    progressDialog.show();
                    // The PingResult carries the url into the request, and the listener reads it
                    // back through getUrl.
                    PingResult pingResult = new PingResult();
                    pingResult.setUrl(url_string);
                    // A failed request reopens the dialog with this url, the one just typed.
                    currentURL = url_string;
                    // The request runs asynchronously, and its outcome arrives at
                    // pingRequestListener.
                    getSpiceManager().execute(new PingRequest(LocalConfig.this, pingResult), pingRequestListener);
                }
            }
        });
        urlDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        urlDialog.show();
    }

    /**
     * A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void improve_if_supported() {
        // The up arrow is set only from Honeycomb on; older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The up arrow follows the same rule as back and cancel, and the event is consumed even
        // when the screen stays open.
        if (item.getItemId() == android.R.id.home) {
            if (!db_helper.have_some_urls()) {
                Toast.makeText(LocalConfig.this, getString(R.string.set_one_url_min), Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
