/*
 * Shows the help layout with its title. Both the cancel button and the action bar Up arrow finish
 * the activity, returning to whichever screen started it. In the free version an ad is also
 * created through StaticVar.
 */
package com.elnevik.web_monitor_pro.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.elnevik.web_monitor_pro.R;
import com.elnevik.web_monitor_pro.utils.MainActivity;
import com.elnevik.web_monitor_pro.utils.StaticVar;

public class HelpActivity extends MainActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_help);
        setTitle( getString(R.string.help_activity_title) );

        // improve design
        improve_if_supported();

        // define actions
        // define buttons and actions
        Button go_cancell = (Button) findViewById(R.id.go_cancell);
        go_cancell.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Finishing closes help and returns to the activity that started it.
                finish();

            }
        });

        // ads in the free version
        if ( StaticVar.is_free_version != null && StaticVar.is_free_version ) {
            StaticVar.create_or_change_add(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void improve_if_supported() {
        // The action bar exists only from API level 11, so on older devices the Up arrow is not
        // enabled. The TargetApi annotation only tells lint that this call is guarded.
        if( android.os.Build.VERSION.SDK_INT >= 11 ) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toret = false;
        // Respond to the action bar's Up/Home button
        switch ( item.getItemId() ){
            // Up/Home acts like the cancel button, finishing and returning true so the event is
            // consumed; other items return the superclass result.
            case android.R.id.home: {
                finish();
                toret = true;
            }
            break;
            default:
                toret = super.onOptionsItemSelected(item);
        }

        return toret;
    }
}
