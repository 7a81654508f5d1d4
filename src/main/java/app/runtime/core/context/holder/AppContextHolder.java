/*
 * A static holder that attach fills once and that any code can read afterwards. Both getters
 * return null until attach has run.
 */
package app.runtime.core.context.holder;

import android.app.Application;
import android.content.Context;

/**
 * The app's one holder of its application context, filled when the app attaches.
 */
public final class AppContextHolder {
    private static volatile Context appContext;

    private AppContextHolder() {
    }

    public static void attach(Context context) {
        // While an Application attaches its base context it has no application context yet.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Application getApplication() {
        // The cast expects the stored context to be the Application. If attach fell back to a
        // context of another type, this throws ClassCastException.
        return (Application) appContext;
    }
}
