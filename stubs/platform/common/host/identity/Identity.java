/*
 * Stand-in for the host platform's identity parameters, which no registry serves: UA and device
 * info are read from the device and the app, zid (the device-security id) is the device id, and
 * the network type id is Android's type of the active network ("-1" without one).
 */
package platform.common.host.identity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import app.runtime.core.context.holder.AppContextHolder;
import app.sdk.platform.debug.DebugFlags;
import platform.common.device.util.cuid.CuidHelper;

public class Identity {
    private static final Identity INSTANCE = new Identity();

    public static Identity getInstance() {
        return INSTANCE;
    }

    /** Screen size, platform, OS version and app version: "1080_1920_android_15_1.0.0". */
    public String getUa() {
        DisplayMetrics metrics = AppContextHolder.getAppContext().getResources().getDisplayMetrics();
        return metrics.widthPixels + "_" + metrics.heightPixels + "_android_" + Build.VERSION.RELEASE
                + "_" + DebugFlags.AppInfo.getVersionName();
    }

    /** Model, OS version, SDK level and maker: "Pixel_15_35_Google". */
    public String getDeviceInfo() {
        return Build.MODEL + "_" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT + "_" + Build.MANUFACTURER;
    }

    public String getZid() {
        return CuidHelper.getCuid(AppContextHolder.getAppContext());
    }

    public String getCurrentNetTypeId() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return String.valueOf(info == null ? -1 : info.getType());
    }
}
