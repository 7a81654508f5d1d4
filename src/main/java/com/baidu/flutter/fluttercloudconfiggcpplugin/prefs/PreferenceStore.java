package com.baidu.flutter.fluttercloudconfiggcpplugin.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.runtime.core.context.holder.AppContextHolder;

/**
 * Provider preference store.
 */
public class PreferenceStore {

    /**
     * Created on first use and then reused for the life of the process.
     */
    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            // Needs AppContextHolder to hold a context before the first read or write.
            prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getAppContext());
        }

        return prefs;
    }


    /**
     * @param key  the key to read value if not exist return defValue.
     * @return the value of the specify preference.
     */
    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    /**
     * @param key   the key to store the value under.
     * @param value the value to store.
     */
    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getString already sees the new value.
        editor.apply();
    }
}
