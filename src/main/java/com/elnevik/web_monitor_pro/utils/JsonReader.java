/*
 * Loads the whole criteria asset into memory as UTF-8 and parses it as a JSON array of objects.
 * The lookup by title reads and parses the file again on every call.
 */
package com.elnevik.web_monitor_pro.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the SEO criteria and their rule texts from the criteria.json asset.
 */
public class JsonReader {

    private static final String CRITERIA_FILE = "criteria.json";

    public static JSONArray GetDataFromFile(Context context) throws IOException {
        InputStream input = context.getAssets().open(CRITERIA_FILE);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read returns -1 at the end of the stream, which stops the loop.
        while ((read = input.read(buffer)) > 0) {
            content.write(buffer, 0, read);
        }
        input.close();
        try {
            return new JSONArray(content.toString("UTF-8"));
        } catch (JSONException e) {
            // A parse failure is passed on as an IOException that keeps the JSONException as its
            // cause, so callers handle only one checked type.
            throw new IOException(CRITERIA_FILE + " is not a JSON array", e);
        }
    }

    /** The HTML text of the rule behind the criterion with this title. */
    public static String GetRuleFromTitle(Context context, String title) throws IOException, JSONException {
        JSONArray criteria = GetDataFromFile(context);
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject criterion = criteria.getJSONObject(i);
            // The first exact, case-sensitive title match wins; an entry without a title or rule
            // throws a JSONException.
            if (criterion.getString("title").equals(title)) {
                return criterion.getString("rule");
            }
        }
        // Reached when no entry has this title.
        throw new IOException("No rule for " + title);
    }
}
