/*
 * Picks the grid column count from screen orientation and keeps a SharedPreferences first-launch
 * flag.
 */
package com.obleren.stories;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

class Utilities {

    private SharedPreferences prefs;
    private static final String PREFS_NAME = "stories";

    int getRowcount(Context context) {
        // Also stores the preferences that firstRun reads, so this method must run before
        // firstRun.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Portrait gives 2 columns; any other orientation gives 4.
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 4;
    }

    /**
     * Returns true on the first call ever and writes the flag as false, so every later call
     * returns false.
     */
    private boolean firstRun() {
        boolean firstRun;
        if (prefs.getBoolean("firstLaunch", true)) {
            Log.e("FirstLaunch", "True");
            prefs.edit().putBoolean("firstLaunch", false).apply();
            firstRun = true;
        } else {
            Log.e("FirstLaunch", "False");
            firstRun = false;
        }
        return firstRun;
    }
}
