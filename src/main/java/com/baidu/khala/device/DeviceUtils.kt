/*
 * Groups standalone Android helpers: URL-encoding, reading and caching a bundled raw text
 * resource, measuring the top inset from the display cutout or status bar, formatting a network
 * interface's hardware address, opening notification or settings screens, and setting status-bar
 * flags. The only shared state is cachedConfig, which getConfig fills from readTnConfig.
 * getStatusBarOrNotchHeight falls back from getNotchHeight to getStatusBarHeight, and
 * openNotificationSettings falls back to openSystemSettings. Several helpers catch exceptions and
 * return an empty string or zero instead of throwing.
 */
@file:JvmName("DeviceUtils")

package com.baidu.khala.device

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.baidu.xiuxiu.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.URLEncoder
import app.runtime.core.context.holder.AppContextHolder

/**
 * Null input, or any failure while encoding, yields an empty string; spaces become '+' as in form
 * encoding, so "a b&c" gives "a+b%26c".
 */
fun urlEncode(s:String?): String  {
    s?.let {
        try {
            return URLEncoder.encode(it, "utf-8")
        } catch (e:Throwable) {

        }
    }
    return ""
}


/**
 * Empty means not loaded yet; since an empty read result is stored as empty, getConfig rereads the
 * resource on each call until a read returns text.
 */
private var cachedConfig: String = ""

fun getConfig(): String {
    if (cachedConfig.isNotEmpty()) {
        return cachedConfig
    }
    cachedConfig = readTnConfig()
    return cachedConfig
}

@TargetApi(Build.VERSION_CODES.P)
fun getNotchHeight(activity: Activity): Int {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val displayCutout =
                activity.window.decorView.rootWindowInsets.displayCutout
            return if (displayCutout != null) {
                 displayCutout.safeInsetTop
            } else 0
        }
    } catch (e:Exception) {
        return 0
    }
    return 0
}

fun getStatusBarOrNotchHeight(activity: Activity): Int {
    val height = getNotchHeight(activity)
    // Zero from the cutout check means no cutout or no data, so the status bar height is used
    // instead.
    if(height == 0) {
        return getStatusBarHeight(activity)
    }
    return height
}

fun getMacAddress(): String {
    return try {
        // Tries eth1 first and only then wlan0; with neither present the result is empty.
        var nif = NetworkInterface.getByName("eth1")
        if (nif == null) {
            nif = NetworkInterface.getByName("wlan0")
        }
        if (nif == null) {
            return ""
        }
        // If the interface has no hardware address, the loop throws and the catch turns that into
        // an empty string.
        val macBytes = nif.hardwareAddress
        val sb = StringBuilder()
        for (b in macBytes) {
            // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A and 0xFF give
            // "0A:FF:" before the trailing colon is removed.
            sb.append(String.format("%02X:", b))
        }
        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.length - 1)
        }
        sb.toString()
    } catch (e: Exception) {
        ""
    }
}

fun getStatusBarHeight(context: Context): Int {
    val res = context.resources
    var resId = res.getIdentifier("status_bar_height", "dimen", "android")
    // When the platform dimension is not found, the app's own DP_24 dimension is used.
    if (resId == 0) {
        resId = R.dimen.DP_24
    }
    return res.getDimensionPixelSize(resId)
}

fun openNotificationSettings() {
    val sdkVersion = Build.VERSION.SDK_INT
    if (sdkVersion >= Build.VERSION_CODES.O) {
        // On API 26 and above this opens the app's notification settings, passing both the package
        // name and the uid.
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, AppContextHolder.getAppContext().packageName)
        intent.putExtra("app_uid", AppContextHolder.getAppContext().applicationInfo.uid)
        // The start comes from the application context, not an activity, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppContextHolder.getAppContext().startActivity(intent)
    } else {
        // On API 23 to 25 this tries the app details screen; on 22 and below, or if that start
        // throws, it falls back to the general settings screen.
        if (sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", AppContextHolder.getAppContext().packageName, null)
                AppContextHolder.getAppContext().startActivity(intent)
                return
            } catch (e: Exception) {
                Log.e("AppUtil", e.toString())
            }
        }
        openSystemSettings()
    }
}

private fun openSystemSettings() {
    try {
        val intent = Intent(Settings.ACTION_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppContextHolder.getAppContext().startActivity(intent)
    } catch (e: Exception) {
        Log.e("AppUtil", e.toString())
    }
}

fun readTnConfig(): String {
    var reader: BufferedReader? = null
    var isr: InputStreamReader? = null
    try {
        // Reads every line of the raw resource and joins them without line breaks, so lines "a"
        // and "b" become "ab".
        val `is` = AppContextHolder.getAppContext().resources.openRawResource(R.raw.tnconfig)
        isr = InputStreamReader(`is`)
        reader = BufferedReader(isr)
        val config = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            config.append(line)
        }
        return config.toString()

    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        try {
            isr?.close()
            reader?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }
    // Reached only after an exception while reading.
    return ""
}

fun enableLightStatusBar(activity: Activity): Boolean {
    // Devices whose lowercase manufacturer name contains the excluded string get no change and
    // return false.
    val manufacturer = Build.MANUFACTURER.lowercase()
    if (manufacturer.contains("letv")) {
        return false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Reads the flags back, so the result is true only if the view kept exactly the three
        // flags just set.
        return activity.window.decorView.systemUiVisibility == (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    return false
}


fun makeStatusBarTransparent(activity: Activity) {
    val window = activity.window
    // Clearing the translucent flag lets the window draw the bar background itself, which is then
    // set to transparent; the layout flags let content extend under the status bar.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    val visibilityFlags: Int = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window.decorView.systemUiVisibility = visibilityFlags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    @Suppress("DEPRECATION")
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.TRANSPARENT
}
