/*
 * Holds a volatile debug flag, false until configure runs, which AbTestCenter reads to decide
 * whether a value that fails to parse throws. The nested AppInfo reads the installed package's
 * version through the context in AppContextHolder, so it works only after that holder has been
 * attached.
 */
package app.sdk.platform.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import app.runtime.core.context.holder.AppContextHolder;

/**
 * The app's one set of debug flags.
 */
public final class DebugFlags {
    private static volatile boolean debug;

    private DebugFlags() {
    }

    public static boolean isDebug() {
        return debug;
    }

    /** The platform's four start-up flags; of them this app reads only the first, debug. */
    public static void configure(boolean debug, boolean flag2, boolean flag3, boolean flag4) {
        DebugFlags.debug = debug;
    }

    /** Version code and name of the installed app. */
    public static final class AppInfo {
        private AppInfo() {
        }

        public static String getVersionCode() {
            // The long version code is returned as decimal text.
            return String.valueOf(PackageInfoCompat.getLongVersionCode(packageInfo()));
        }

        public static String getVersionName() {
            return packageInfo().versionName;
        }

        private static PackageInfo packageInfo() {
            // The package info is looked up again on every call. The context is null until
            // AppContextHolder.attach runs, and this call then fails.
            Context context = AppContextHolder.getAppContext();
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package should always be found, so this checked exception is
                // turned into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
    }
}
