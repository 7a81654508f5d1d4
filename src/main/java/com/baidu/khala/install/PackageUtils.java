/*
 * Gathers installed-package data for reporting. getNonSystemPackages takes the list from
 * getAllPackages, which falls back to querying launcher activities when the installed-package call
 * fails or returns fewer than 20 entries. getAllPackages also replaces version codes of
 * Integer.MAX_VALUE with the code read from each package's APK. The result leaves out this app and
 * system-flagged packages. toJson serializes a package's name and version fields.
 */
package com.baidu.khala.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageUtils {
    /**
     * A null packageInfo gives "{}". A null versionName leaves out its key, since JSONObject.put
     * removes a key when given a null value.
     */
    public static String toJson(PackageInfo packageInfo) {
        JSONObject jsonObject = new JSONObject();
        if (packageInfo != null) {
            try {
                jsonObject.put("package_name", packageInfo.packageName);
                jsonObject.put("version_name", packageInfo.versionName);
                jsonObject.put("version_code", packageInfo.versionCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * Apps with several launcher activities appear several times in the query, so names are
     * deduplicated. A name is recorded even when getPackageInfo returns null, so it is not looked
     * up again. An exception stops the loop but keeps the packages already collected.
     */
    private static List<PackageInfo> queryLauncherPackages(Context context) {
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> res = packageManager.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
            if (res != null) {
                Set<String> pkgNames = new HashSet<String>();
                for (ResolveInfo ri : res) {
                    if (ri != null && ri.activityInfo != null && ri.activityInfo.applicationInfo != null) {
                        String pkgName = ri.activityInfo.applicationInfo.packageName;
                        if (!TextUtils.isEmpty(pkgName) && !pkgNames.contains(pkgName)) {
                            PackageInfo info = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                            if (info != null) {
                                packages.add(info);
                            }
                            pkgNames.add(pkgName);
                        }
                    }
                }
                pkgNames.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packages;
    }

    public static List<PackageInfo> getNonSystemPackages(Context context) {
        List<PackageInfo> allApps = getAllPackages(context);
        List<PackageInfo> nonSysApps = new ArrayList<>();
        for (PackageInfo info : allApps) {
            if (info == null) {
                continue;
            }
            // Excludes this app itself, matching names without regard to case.
            if (info.packageName != null && info.packageName.equalsIgnoreCase(context.getPackageName())) {
                continue;
            }
            // Entries without applicationInfo are dropped, and FLAG_SYSTEM also excludes updated
            // system apps.
            if (info.applicationInfo != null) {
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    nonSysApps.add(info);
                }
            }
        }
        return nonSysApps;
    }

    private static List<PackageInfo> getAllPackages(Context context) {
        List<PackageInfo> installedPackages = null;
        try {
            installedPackages = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A list shorter than 20 is replaced entirely by the launcher-activity result.
        if (installedPackages == null || installedPackages.size() < 20) {
            installedPackages = PackageUtils.queryLauncherPackages(context);
        }

        for (int i = 0; i < installedPackages.size(); i++) {
            // Entries are changed in place. The code is replaced only if the APK yields one
            // between 1 and MAX_VALUE−1, otherwise MAX_VALUE stays.
            if ((installedPackages.get(i).versionCode == Integer.MAX_VALUE)) {
                int v = PackageUtils.getArchiveVersionCode(context, installedPackages.get(i).applicationInfo.publicSourceDir);
                if (v >= 0) {
                    installedPackages.get(i).versionCode = v;
                }
            }
        }

        return installedPackages;
    }


    /**
     * Any Throwable, including from an unreadable path, gives null.
     */
    private static PackageInfo getArchiveInfo(PackageManager pmgr, String apkPath, int flag) {
        try {
            return pmgr.getPackageArchiveInfo(apkPath, flag);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns -1 for an unreadable archive or a code outside 1..MAX_VALUE−1. For example, an
     * archive code of 0 gives -1, and the caller keeps MAX_VALUE.
     */
    private static int getArchiveVersionCode(Context context, String apkPath) {
        PackageManager pmgr = context.getPackageManager();
        PackageInfo archiveInfo = PackageUtils.getArchiveInfo(pmgr, apkPath, 0);
        if (archiveInfo != null) {
            int versionCode = archiveInfo.versionCode;
            if (versionCode > 0 && versionCode < Integer.MAX_VALUE) {
                return versionCode;
            }
        }
        return -1;
    }

}
