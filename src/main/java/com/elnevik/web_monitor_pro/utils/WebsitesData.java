package com.elnevik.web_monitor_pro.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stored websites, read from the database when it is made.
 */
public class WebsitesData {

    private final ArrayList<HashMap<String, String>> websites;

    public WebsitesData(Context context) {
        // The list is read once, here; sites stored after this object is made are not in it.
        websites = new DbConnector(context).get_websites();
    }
}
