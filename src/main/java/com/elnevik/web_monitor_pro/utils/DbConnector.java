/*
 * Creates two tables on first use: websites, whose urls are unique and keyed by an autoincrement
 * uid, and social, which holds one row of 13 text figures per url. Callers receive uids as decimal
 * strings and pass them back as strings to update_website and drop_website. The social helpers
 * read and write columns by position in SOCIAL_KEYS, so the argument order of update_social must
 * match that array.
 */
package com.elnevik.web_monitor_pro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's SQLite store: the watched websites and the last complete run of social figures per url.
 * Each call opens the database and closes it again.
 */
public class DbConnector extends SQLiteOpenHelper {

    private static final String DB_NAME = "web_monitor.db";
    private static final int DB_VERSION = 1;

    /** Social figures, in the order update_social takes them. */
    private static final String[] SOCIAL_KEYS = {"Pagerank", "Indexed", "Backlinks", "Alexa", "FacebookL",
            "FacebookC", "FacebookS", "Google", "Twitter", "Linkedin", "Delicious", "Stumbleupon", "Pinterest"};

    public DbConnector(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint is what makes insert_website throw for a url that is already
        // stored.
        db.execSQL("CREATE TABLE websites (uid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE)");
        // Each entry of SOCIAL_KEYS becomes its own TEXT column, so editing that array changes the
        // table layout.
        StringBuilder social = new StringBuilder("CREATE TABLE social (url TEXT PRIMARY KEY");
        for (String key : SOCIAL_KEYS) {
            social.append(", ").append(key).append(" TEXT");
        }
        db.execSQL(social.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean have_some_urls() {
        // Counts rows without loading them; true as soon as one website is stored.
        boolean some = DatabaseUtils.queryNumEntries(getReadableDatabase(), "websites") > 0;
        close();
        return some;
    }

    /** Every stored website as {"uid", "url"}, uid as decimal text, oldest first. */
    public ArrayList<HashMap<String, String>> get_websites() {
        ArrayList<HashMap<String, String>> websites = new ArrayList<HashMap<String, String>>();
        // Ordered by uid, that is, by insertion order, because uids autoincrement.
        Cursor cursor = getReadableDatabase().query("websites", new String[]{"uid", "url"}, null, null, null, null, "uid");
        while (cursor.moveToNext()) {
            HashMap<String, String> entry = new HashMap<String, String>();
            // The uid is read as a long and handed out as text, for example 7 becomes "7".
            entry.put("uid", String.valueOf(cursor.getLong(0)));
            entry.put("url", cursor.getString(1));
            websites.add(entry);
        }
        cursor.close();
        close();
        return websites;
    }

    /** Stores a new website and returns its uid as text; throws when the url is already stored. */
    public String insert_website(String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        try {
            // insertOrThrow throws an SQLException on the duplicate url, and the finally block
            // still closes the database.
            return String.valueOf(getWritableDatabase().insertOrThrow("websites", null, values));
        } finally {
            close();
        }
    }

    public void update_website(String uid, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        // When no row has this uid, nothing changes and no error is raised.
        getWritableDatabase().update("websites", values, "uid = ?", new String[]{uid});
        close();
    }

    public void drop_website(String uid) {
        // Only the website row is deleted; any social row for its url is left in place.
        getWritableDatabase().delete("websites", "uid = ?", new String[]{uid});
        close();
    }

    /** The last saved figures of url under their 13 keys; a key holds null when none is saved yet. */
    public HashMap<String, String> get_social(String url) {
        HashMap<String, String> scores = new HashMap<String, String>();
        Cursor cursor = getReadableDatabase().query("social", SOCIAL_KEYS, "url = ?", new String[]{url}, null, null, null);
        // false when the url has never been saved, and then every key is put with null.
        boolean found = cursor.moveToFirst();
        for (int i = 0; i < SOCIAL_KEYS.length; i++) {
            // Column i of the cursor is SOCIAL_KEYS[i], because the projection is that same array.
            scores.put(SOCIAL_KEYS[i], found ? cursor.getString(i) : null);
        }
        cursor.close();
        close();
        return scores;
    }

    public void update_social(String url, String pagerank, String indexed, String backlinks, String alexa,
                              String facebook_l, String facebook_c, String facebook_s, String google,
                              String twitter, String linkedin, String delicious, String stumbleupon,
                              String pinterest) {
        // Must follow the order of SOCIAL_KEYS, because values[i] is stored under SOCIAL_KEYS[i].
        String[] values = {pagerank, indexed, backlinks, alexa, facebook_l, facebook_c, facebook_s, google,
                twitter, linkedin, delicious, stumbleupon, pinterest};
        ContentValues row = new ContentValues();
        row.put("url", url);
        for (int i = 0; i < SOCIAL_KEYS.length; i++) {
            row.put(SOCIAL_KEYS[i], values[i]);
        }
        // url is the primary key, so CONFLICT_REPLACE swaps the earlier row for this complete one;
        // a null figure is stored as NULL.
        getWritableDatabase().insertWithOnConflict("social", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }
}
