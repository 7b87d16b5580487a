package com.elnevik.web_monitor_pro.utils;

import android.app.Activity;
import android.view.ViewGroup;

import ads.AdBanner;

public class StaticVar {

    /** This is the pro build: it shows no ads. */
    public static Boolean is_free_version = false;

    /** Puts the ad banner at the bottom of the screen's content. */
    public static void create_or_change_add(Activity activity) {
        put_banner(activity, (ViewGroup) activity.findViewById(android.R.id.content));
    }

    /** Puts the ad banner into the layout slot with the given id name. */
    public static void create_or_change_add_slot(Activity activity, String idName) {
        // idName must name an id in this package's resources.
        int slot_id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        put_banner(activity, (ViewGroup) activity.findViewById(slot_id));
    }

    private static void put_banner(Activity activity, ViewGroup slot) {
        // The banner is tagged with its class, so a later call replaces it and a slot holds at
        // most one.
        AdBanner old_banner = (AdBanner) slot.findViewWithTag(AdBanner.class);
        if (old_banner != null) {
            slot.removeView(old_banner);
        }
        AdBanner banner = new AdBanner(activity);
        banner.setTag(AdBanner.class);
        slot.addView(banner);
    }
}
