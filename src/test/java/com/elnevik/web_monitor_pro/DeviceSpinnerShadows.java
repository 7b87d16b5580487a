package com.elnevik.web_monitor_pro;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Spinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for spinners, as a device plays it: a selection made in code tells the
 * listener later, on the main looper, of the selection then current, and only when it changed
 * since the listener was last told. (Robolectric's own
 * shadow tells it at once, every time, so the action bar's page list would call back forever.)
 */
public class DeviceSpinnerShadows {

    @Implements(AbsSpinner.class)
    public static class DeviceAbsSpinner extends ShadowAbsSpinner {

        @RealObject
        private AbsSpinner spinner;
        /**
         * The position last reported, starting at INVALID_POSITION, so the first real selection is
         * always reported.
         */
        private int notified = AdapterView.INVALID_POSITION;

        @Implementation
        @Override
        protected void setSelection(int position) {
            reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
            // Posted, so the listener runs on a later looper idle and reads the selection current
            // then; quick repeated calls can give a single callback.
            spinner.post(() -> {
                int selected = spinner.getSelectedItemPosition();
                AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
                // Repeats are skipped, which stops a listener that sets the selection again from
                // looping.
                if (selected != notified && listener != null && spinner.getAdapter() != null) {
                    notified = selected;
                    // The view argument is always null here.
                    listener.onItemSelected(spinner, null, selected, spinner.getAdapter().getItemId(selected));
                }
            });
        }
    }

    /**
     * Spinner gets its own shadow so that this behaviour also applies to Spinner instances.
     */
    @Implements(Spinner.class)
    public static class DeviceSpinner extends DeviceAbsSpinner {
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {

        @Direct
        void setSelection(int position);
    }
}
