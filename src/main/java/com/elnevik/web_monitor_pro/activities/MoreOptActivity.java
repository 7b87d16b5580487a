/*
 * Shows a menu of promotion and sharing actions plus a close button, and each row opens another
 * app or a web page through an intent. Every action handler first calls check_online, which shows
 * a toast and blocks the action when no network is active. The two store rows go through
 * open_store_listing, which falls back to the web listing when nothing handles the market scheme.
 * For the Google row, onCreate checks once whether the Google+ app package is installed and
 * attaches either a share aimed at that app or a web share link. Icon labels get an icon font
 * loaded once into a static field.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.utils.MainActivity;

public class MoreOptActivity extends MainActivity {
    /**
     * Separate from the font cache in LocalConfig; this one holds the fontawesome asset.
     */
    private static Typeface icon_font = null;
    /**
     * Web address of the store listing, appended to every share text and used as the fallback in
     * open_store_listing.
     */
    private final String share_url = "https://play.google.com/store/apps/details?id=com.elnevik.web_monitor_pro";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_more);
        improve_if_supported();
        // The first call loads the font, and the five later calls reuse the cached Typeface.
        setFont(this, (TextView) findViewById(R.id.icon_fb));
        setFont(this, (TextView) findViewById(R.id.icon_twitter));
        setFont(this, (TextView) findViewById(R.id.icon_google_plus));
        setFont(this, (TextView) findViewById(R.id.icon_envelope));
        setFont(this, (TextView) findViewById(R.id.icon_share));
        setFont(this, (TextView) findViewById(R.id.icon_star));
        Button go_cancell = (Button) findViewById(R.id.go_cancell);
        go_cancell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // This row and rate_us open the same store listing.
        TableRow go_pro = (TableRow) findViewById(R.id.go_pro);
        go_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_online()) {
                    open_store_listing();
                }
            }
        });
        TableRow rate_us = (TableRow) findViewById(R.id.rate_us);
        rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_online()) {
                    open_store_listing();
                }
            }
        });
        TableRow share_by_mail = (TableRow) findViewById(R.id.share_by_mail);
        share_by_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_online()) {
                    // SENDTO with a mailto: uri limits handlers to mail apps; the subject and body
                    // come from string resources plus the listing address.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.discover_title));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.discover_body) + "\n\n" + share_url);
                    intent.setData(Uri.parse("mailto:"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        TableRow share_on_facebook = (TableRow) findViewById(R.id.share_on_facebook);
        share_on_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_online()) {
                    // Opens the mobile sharer page in a browser with the listing address as the
                    // shared link.
                    String fb_url = "http://m.facebook.com/sharer.php?u=" + share_url;
                    Uri uri = Uri.parse(fb_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        TableRow share_on_twitter = (TableRow) findViewById(R.id.share_on_twitter);
        share_on_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_online()) {
                    // Opens Twitter's web intent with the title as tweet text and the listing as
                    // the url.
                    String tweetUrl = "https://twitter.com/intent/tweet?text="
                            + getString(R.string.discover_title) + "&url=" + share_url;
                    Uri uri = Uri.parse(tweetUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        });
        TableRow share_on_google = (TableRow) findViewById(R.id.share_on_google);
        // Decided once here, so installing or removing the app while the screen is open does not
        // change which handler is attached.
        if (isIntentAvailable(getApplicationContext(), "com.google.android.apps.plus")) {
            share_on_google.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (check_online()) {
                        // ShareCompat builds an ACTION_SEND intent carrying the text, and
                        // setPackage sends it to the Google+ app only, with no chooser.
                        Intent shareIntent = ShareCompat.IntentBuilder.from(MoreOptActivity.this)
                                .setText(getString(R.string.discover_title) + " " + share_url)
                                .setType("text/plain").getIntent().setPackage("com.google.android.apps.plus");
                        startActivity(shareIntent);
                    }
                }
            });
        } else {
            share_on_google.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (check_online()) {
                        // Without the app, the share page opens in a browser instead.
                        String google_url = "https://plus.google.com/share?url=" + share_url;
                        Uri uri = Uri.parse(google_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
        }
        TableRow share_by_otherw = (TableRow) findViewById(R.id.share_by_otherw);
        share_by_otherw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_online()) {
                    // The generic share goes through a chooser titled share_via, so the user can
                    // pick any app that accepts plain text.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.discover_title));
                    String shareMessage = getString(R.string.discover_body) + "\n" + share_url;
                    share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                }
            }
        });
    }

    /**
     * Opens the store listing through the market: scheme; without an app for that scheme the same
     * listing opens on the web.
     */
    private void open_store_listing() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.elnevik.web_monitor_pro"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(share_url)));
        }
    }

    /**
     * Checks for an installed package by name, not for an intent handler; getPackageInfo throws
     * NameNotFoundException when the package is absent, which yields false.
     */
    private static boolean isIntentAvailable(Context context, String pName) {
        boolean found;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(pName, 0);
            if (info != null) {
                found = true;
            } else {
                found = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void improve_if_supported() {
        // Enables the up arrow on Honeycomb and later, and onOptionsItemSelected handles its
        // click.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up closes this screen directly, with no check on stored urls.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Same connectivity test as check_online but without the toast; a network that is still
     * connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Returns false and shows a connection toast when no network is active, so the calling handler
     * skips its intent.
     */
    boolean check_online(){
        Boolean no_error;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (!(netInfo != null && netInfo.isConnectedOrConnecting())) {
            Toast.makeText(this, getString(R.string.check_your_connection), Toast.LENGTH_SHORT).show();
            no_error = false;
        }else{
            no_error = true;
        }
        return no_error;
    }

    /**
     * Lazily loads the fontawesome asset into the static cache shared by all calls.
     */
    public static void setFont(Context context, TextView textView) {
        if ( icon_font == null )
            icon_font = Typeface.createFromAsset(context.getAssets(), "fontawesome.ttf");
        textView.setTypeface(icon_font);
    }
}
