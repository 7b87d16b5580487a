package com.elnevik.web_monitor_pro.utils;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens built on the support library's FragmentActivity.
 */
public class MainFragmentActivity extends FragmentActivity {
}
