/*
 * Installs an APK and reports the outcome to an InstallListener. start (or run) calls onPrepare,
 * checks that the file exists, calls onStart, then has InstallUtils open either the system
 * installer or a browser, depending on installType. Launch failures report "-4", and a missing
 * path or file reports "-2". After a successful launch, the result comes from a package-added
 * broadcast that matches targetPackage, or, when InstallUtils.isNotMeizu is false, from an
 * installed check on the next return to foreground. Callbacks fire only if setListener was called
 * before start.
 */
package com.baidu.khala.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.baidu.khala.ForegroundTracker;

import app.runtime.core.context.holder.AppContextHolder;

import java.io.File;

public class ApkInstaller implements Runnable {

    /**
     * Callbacks arrive in this order: onPrepare from start, onStart just before the intent is
     * launched, then onResult with one of the result codes below.
     */
    public interface InstallListener {
        void onStart();

        void onResult(boolean success, String resultCode);

        void onPrepare();
    }

    private static final String RESULT_SUCCESS = "0";
    private static final String RESULT_ERROR_INSTALLED_APK_NOT_MATCHED = "-1";
    private static final String RESULT_ERROR_CAN_NOT_FIND_INSTALL_PATH = "-2";
    private static final String RESULT_FAILED_APK_INSTALL_ERROR = "-4";

    private InstallListener listener;
    private Context context;
    private String apkPath;
    private String targetPackage;
    /**
     * Any value other than 0 or 1 makes installFile report "-4" without launching anything.
     */
    private int installType = 0; // 0 直接跳转， 1 打开系统浏览器

    private ForegroundTracker.ForegroundListener observer;

    /**
     * Registered only after a successful launch. The filter also delivers ACTION_PACKAGE_REPLACED,
     * which the action check ignores, so installing over an existing copy gives no result here.
     */
    private BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                return;
            }
            final String pkgName = intent.getDataString();
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            // The data string has the form "package:com.example.app", so the text after the first
            // colon is the package name. With no colon, indexOf returns -1 and the whole string is
            // compared.
            String addedPackage = pkgName.substring(pkgName.indexOf(':') + 1);
            if (!targetPackage.equals(addedPackage)) {
                return;
            }
            // Unregistering before reporting means only the first matching broadcast reports
            // success.
            unregisterReceiver();
            if (listener != null) {
                listener.onResult(true, RESULT_SUCCESS);
            }
        }
    };

    public ApkInstaller(String apkPath, String targetPackage, Context context) {
        this.apkPath = apkPath;
        this.targetPackage = targetPackage;
        this.context = context;
    }

    /**
     * The int argument is not stored, so installType stays 0.
     */
    public ApkInstaller(String apkPath, String targetPackage, Context context, int ignored) {
        this.apkPath = apkPath;
        this.targetPackage = targetPackage;
        this.context = context;
    }

    public ApkInstaller(String apkPath, String targetPackage, Context context, int ignored, int installType) {
        this.apkPath = apkPath;
        this.targetPackage = targetPackage;
        this.context = context;
        this.installType = installType;
    }

    /**
     * A null path and a missing file give the same code, and onStart is not called in either case.
     */
    private void checkFileAndInstall() {
        if (apkPath == null) {
            if (listener != null) {
                listener.onResult(false, RESULT_ERROR_CAN_NOT_FIND_INSTALL_PATH);
            }
            return;
        }

        File file = new File(apkPath);
        if (!file.exists()) {
            if (listener != null) {
                listener.onResult(false, RESULT_ERROR_CAN_NOT_FIND_INSTALL_PATH);
            }
            return;
        }

        installFile(file);
    }

    private void installFile(File file) {
        if (listener != null) {
            listener.onStart();
        }

        // The install uses the application context from AppContextHolder. The context field is
        // used only for the receiver and the installed check.
        boolean installOk;
        if (installType == 0) {
            installOk = InstallUtils.installApk(AppContextHolder.getAppContext(), file, false);
        } else if (installType == 1) {
            installOk = InstallUtils.openInBrowser(AppContextHolder.getAppContext(), file);
        } else {
            installOk = false;
        }
        // True means only that an activity was started, not that installation finished.
        if (!installOk) {
            if (listener != null) {
                listener.onResult(false, RESULT_FAILED_APK_INSTALL_ERROR);
            }
            return;
        }

        if (InstallUtils.isNotMeizu()) {
            registerReceiver();
        } else {
            registerObserver();
        }

    }

    /**
     * Without a listener no one can receive a result, so no observer is added. The observer
     * reports once, on the next foreground transition, and then removes itself.
     */
    private void registerObserver() {
        if (listener == null) {
            return;
        }
        observer = new ForegroundTracker.ForegroundListener() {
            @Override
            public void onForeground() {
                // The check goes by package name only, so any installed copy counts as success.
                if (InstallUtils.isPackageInstalled(context, targetPackage)) {
                    if (listener != null) {
                        listener.onResult(true, RESULT_SUCCESS);
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(false, RESULT_ERROR_INSTALLED_APK_NOT_MATCHED);
                    }
                }

                ForegroundTracker.INSTANCE.getListeners().remove(observer);
            }

            @Override
            public void onBackground() {
            }
        };
        ForegroundTracker.INSTANCE.getListeners().add(observer);
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a "package:" URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("package");
        context.registerReceiver(packageAddedReceiver, filter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(packageAddedReceiver);
        packageAddedReceiver = null;
    }

    public void setListener(InstallListener listener) {
        this.listener = listener;
    }

    /**
     * setListener must be called first, or every callback is skipped.
     */
    public void start() {
        if (listener != null) {
            listener.onPrepare();
        }

        checkFileAndInstall();
    }

    @Override
    public void run() {
        start();
    }
}
