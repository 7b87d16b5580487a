package com.elnevik.web_monitor_pro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The action bar's list of pages; createFromResource builds it from a string array.
 */
public class ActionBarAdapter extends ArrayAdapter<CharSequence> {

    /**
     * One row per page, in the given order, drawn with layout.
     */
    public ActionBarAdapter(Context context, int layout, CharSequence[] pages) {
        super(context, layout, pages);
    }
}
