package com.raltanex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in one preferences file for the whole app. The context is touched only
 * when reading or writing, so this may be built in an activity's field initializer.
 */
public class SharedPreferencesClass {

    private static final String PREFS_NAME = "app_settings";
    private Context context;

    public SharedPreferencesClass(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when the key was never written. */
    public String read_data(String key) {
        return prefs().getString(key, "");
    }

    public void wirte_data(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
