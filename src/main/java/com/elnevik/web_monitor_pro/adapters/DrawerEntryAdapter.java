/*
 * Shows each url as the text of the drawer_url view inside a drawer_entry row, in the order of the
 * list it is given.
 */
package com.elnevik.web_monitor_pro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.elnevik.web_monitor_pro.R;

import java.util.List;

/**
 * The navigation drawer's rows: one stored url each.
 */
public class DrawerEntryAdapter extends ArrayAdapter<String> {

    public DrawerEntryAdapter(Context context, List<String> urls) {
        super(context, R.layout.drawer_entry, R.id.drawer_url, urls);
    }
}
