package com.zentelin.island.dynamicbar.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's saved settings.
 */
public class SharedPref {

    SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** "Dark Mode", "Light Mode", or anything else to follow the system. */
    public String loadThemeMode() {
        return sharedPreferences.getString("theme_mode", "");
    }
}
