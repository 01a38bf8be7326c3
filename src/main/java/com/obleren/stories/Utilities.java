package com.obleren.stories;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

class Utilities {

    private SharedPreferences prefs;
    private static final String PREFS_NAME = "stories";

    int getRowcount(Context context) {
        int rowcount;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Orientation 1 is portrait, giving 2 columns; any other value gives 4.
        rowcount = (context.getResources().getConfiguration().orientation == 1) ? 2 : 4;
        return rowcount;
    }

    /**
     * Depends on prefs having been loaded by getRowcount first. Reads true only once, then stores
     * false.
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
