/*
 * Builds one row per Four0FourRequest from the layout passed to the constructor, reusing recycled
 * rows. It fills the path, mime-type and code text views and sets the code's colour from its HTTP
 * code.
 */
package com.elnevik.web_monitor_pro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.models.Four0FourRequest;

import java.util.List;

/**
 * Rows of the broken-link search: path, mime type and HTTP code, the code green for 200 and red
 * otherwise.
 */
public class Four0FourAdapter extends ArrayAdapter<Four0FourRequest> {

    /**
     * Kept because getView inflates this same layout itself instead of using the ArrayAdapter
     * default.
     */
    private final int layout;

    public Four0FourAdapter(Context context, int layout, List<Four0FourRequest> requests) {
        super(context, layout, requests);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is; only when none is offered is a new one inflated,
        // attached to parent's layout parameters but not added to it.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        Four0FourRequest request = getItem(position);
        ((TextView) row.findViewById(R.id.four_path)).setText(request.getPath());
        ((TextView) row.findViewById(R.id.four_mime)).setText(request.getMime_type());
        TextView code = (TextView) row.findViewById(R.id.four_code);
        code.setText(request.getHttp_code());
        // equals is called on the literal, so a null code is coloured red instead of throwing.
        code.setTextColor(getContext().getResources().getColor(
                "200".equals(request.getHttp_code()) ? R.color.green_text : R.color.red_text));
        return row;
    }
}
