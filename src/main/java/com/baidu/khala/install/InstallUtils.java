/*
 * Static helpers that start activities to install, open or launch apps, and that check whether a
 * package is installed. installApk sends ACTION_VIEW with the APK MIME type and retries once
 * without an explicit component if the launch throws. openInBrowser serves the file over a local
 * HTTP server and points a browser at it, falling back to installApk if no browser starts. The
 * helpers return booleans instead of throwing, and true means an activity was started.
 */
package com.baidu.khala.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.baidu.khala.server.http.FileUtils;

import java.io.File;
import java.util.List;

public class InstallUtils {

    /**
     * Build.BRAND is compared ignoring case.
     */
    public static boolean isNotMeizu() {
        return !Build.BRAND.equalsIgnoreCase("meizu");
    }

    /**
     * getPackageInfo throws when the package is absent. That exception is caught, so absence, like
     * a null context, yields false.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        boolean installed = false;
        try {
            if (context != null && context.getPackageManager() != null) {
                if (context.getPackageManager().getPackageInfo(pkgName, 0) != null) {
                    installed = true;
                }
            }
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    private static boolean grantUriPermissions(Context context, File file, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri;
            try {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (uri != null) {
                intent.setDataAndType(uri, intent.getType());
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
                if (resInfoList == null) {
                    return true;
                }

                for (ResolveInfo resInfo : resInfoList) {
                    if (resInfo != null && resInfo.activityInfo != null && resInfo.activityInfo.packageName != null) {
                        context.grantUriPermission(resInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean installApk(Context context, File file, boolean returnResult) {
        if (context == null || file == null || !file.isFile() || !file.exists()) {
            return false;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // The file URI set here is replaced with a content URI by grantUriPermissions on N and
            // later.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());

            if (returnResult) {
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            }

            // Below N the stock installer activity is targeted directly. If it does not exist,
            // startActivity throws and the catch block retries with any handler.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                intent.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity"));
            grantUriPermissions(context, file, intent);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Clears the explicit component so the system picks the handler, then grants the URI
            // again because setDataAndType reset the data.
            intent.setComponent(null);
            grantUriPermissions(context, file, intent);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    public static boolean openInBrowser(Context context, File file) {
        if (context == null || file == null || !file.isFile() || !file.exists()) {
            return false;
        }
        // The file must be served before the browser requests its name from the loopback server on
        // port 7877.
        FileUtils.serveFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("http://127.0.0.1:7877/" + file.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Some brands get their own browser activity. If it is absent, startActivity throws, and a
        // fresh intent without a component is tried.
        if (TextUtils.equals(Build.BRAND.toUpperCase(), "VIVO")) {
            ComponentName cn = new ComponentName("com.vivo.browser", "com.vivo.browser.MainActivity");
            intent.setComponent(cn);
        } else if (TextUtils.equals(Build.BRAND.toUpperCase(), "OPPO")) {
            ComponentName cn = new ComponentName("com.heytap.browser", "com.android.browser.RealBrowserActivity");
            intent.setComponent(cn);
        }
        boolean start = false;
        try {
            context.startActivity(intent);
            start = true;
        } catch (Exception e1) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("http://127.0.0.1:7877/" + file.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                start = true;
            } catch (Exception e2) {

            }
        }
        // If both browser attempts threw, the direct install path is used instead.
        if (!start) {
            return installApk(context, file, false);
        }

        return true;
    }

    /**
     * Only the first launcher activity that the package manager returns for the package is
     * started.
     */
    public static boolean launchApp(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setPackage(pkgName);
        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(launcher, 0);
        if (apps == null || apps.size() <= 0 || apps.iterator().next() == null) {
            return false;
        }
        ResolveInfo topApp = apps.iterator().next();
        String launchActivity = topApp.activityInfo.name;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(pkgName, launchActivity);
        intent.setComponent(cn);
        // RESET_TASK_IF_NEEDED brings an existing task forward the way a home-screen tap would.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
