package common.prefs;

import android.content.SharedPreferences;

import app.runtime.core.context.holder.AppContextHolder;

/**
 * Stand-in for the platform's preferences helper: opens the app's own SharedPreferences through
 * the app's context holder.
 */
public final class PrefsHelper {
    private PrefsHelper() {
    }

    public static SharedPreferences getPreferences(String name, int mode) {
        return AppContextHolder.getAppContext().getSharedPreferences(name, mode);
    }
}
