/*
 * Answers Flutter method-channel calls by switching on the method name and running native Android
 * work: download and install checks, APK installs, app launching, storage and notification
 * queries, vibration, gallery saves and launch-timing reports. Quick lookups reply at once on the
 * calling thread. APK installs and the installed-package scan run on a single-thread executor, so
 * they happen one at a time in the order they were submitted. Replies made on a worker thread or
 * inside a callback are posted back through the main-looper handler before the Result is called. A
 * method name with no matching branch falls through the when and gets no reply.
 */
package com.baidu.khala.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.runtime.core.context.holder.AppContextHolder
import com.baidu.down.manage.DownloadManager
import com.baidu.khala.MainActivity
import com.baidu.khala.device.DeviceInfoCache
import com.baidu.khala.device.ImageSaver
import com.baidu.khala.device.StorageStats
import com.baidu.khala.device.openNotificationSettings
import com.baidu.khala.install.ApkInstaller
import com.baidu.khala.install.InstallUtils
import com.baidu.khala.install.PackageUtils
import com.baidu.khala.privacy.PrivacyManager
import com.baidu.khala.sofile.SoFileFilter
import com.google.common.util.concurrent.ThreadFactoryBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class NativeMethodHandler : MethodChannel.MethodCallHandler {

    /**
     * Serial queue shared by installApp, installExternalApp and getInstalledApp, so a long install
     * delays any package scan queued after it.
     */
    private val executor: Executor
    /**
     * Moves results from worker threads and callbacks back onto the main thread before the channel
     * Result is called.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        val builder = ThreadFactoryBuilder().apply {
            // Every thread from this factory is named main_channel, which makes the worker easy to
            // find in thread dumps.
            setNameFormat("main_channel")
            setPriority(Thread.NORM_PRIORITY)
        }
        executor = Executors.newSingleThreadExecutor(builder.build())
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A null method name returns without replying.
        when (call.method ?: return) {
            "checkDownloadFile" -> {
                val packageName = call.argument<String>("package_name")
                // The package name is used as the download's user key. If no record is found there
                // is nothing on disk to check, so the answer is false.
                val download = DownloadManager.getInstance(AppContextHolder.getAppContext()).getDownloadByUserKey(packageName)
                if (download == null) {
                    result.success(false)
                    return
                }
                // The file counts as downloaded only if the joined path exists. For example,
                // directory /sdcard/d and file name a.apk give /sdcard/d/a.apk.
                val path = download.realDownloadDir + File.separator + download.fileName
                result.success(File(path).exists())
            }
            "getCommonParams" -> {
                DeviceInfoCache.requestInfo {
                    // The thread that runs the info callback is not fixed here, so the reply is
                    // posted to the main looper.
                    mainHandler.post {
                        result.success(it)
                    }
                }
            }
            "openNativeWebView" -> {
                val url = call.argument<String>("url")
                if (url.isNullOrEmpty()) {
                    // The error code itself carries the rejected url text.
                    result.error("params error " + url, null, null)
                    return
                }
                try {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        // The activity is started from the application context rather than an
                        // activity, which requires FLAG_ACTIVITY_NEW_TASK.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ContextCompat.startActivity(AppContextHolder.getAppContext(), intent, null)
                    result.success(true)
                } catch (e: Throwable) {
                    // Any failure, such as no app being able to handle the URI, is reported with
                    // code false and the exception text.
                    result.error("false", e.toString(), null)
                }
            }
            "installApp" -> {
                val packageName = call.argument<String>("package_name")
                val download = DownloadManager.getInstance(AppContextHolder.getAppContext()).getDownloadByUserKey(packageName)
                if (download == null) {
                    result.error("-3", "params error $packageName", null)
                    return
                }
                val filePath = download.realDownloadDir + File.separator + download.fileName
                // Both flags and install_mode default to 0 when the caller leaves them out.
                val flag: Int = call.argument("flags") ?: 0
                if (filePath.isEmpty() || packageName.isNullOrEmpty()) {
                    result.error(
                        "-3",
                        "params error $filePath $packageName",
                        null
                    )
                    return
                }
                val installer =
                    ApkInstaller(filePath, packageName, AppContextHolder.getAppContext(), flag, call.argument("install_mode") ?: 0)
                installer.setListener(object : ApkInstaller.InstallListener {
                    override fun onStart() {
                    }

                    override fun onResult(success: Boolean, resultCode: String?) {
                        // onResult may be called on the executor thread, so the reply is posted to
                        // the main thread. Success replies with the string 0.
                        mainHandler.post {
                            // On failure the result code serves as both the error code and the
                            // error text.
                            if (success) result.success("0") else result.error(resultCode, resultCode, null)
                        }
                    }

                    override fun onPrepare() {
                    }
                })
                // The install waits behind any earlier install or package scan on the same queue.
                executor.execute(installer)
            }
            "getInstalledApp" -> {
                // The package scan runs off the main thread, and only the finished list is posted
                // back.
                executor.execute {
                    val pkgs = PackageUtils.getNonSystemPackages(AppContextHolder.getAppContext())
                    val jsonList = ArrayList<Any?>(pkgs.size)
                    if (pkgs.isNotEmpty()) {
                        for (pkg in pkgs) {
                            jsonList.add(PackageUtils.toJson(pkg))
                        }
                    }
                    mainHandler.post {
                        result.success(jsonList)
                    }
                }
            }
            "isNewInstall" -> {
                val privacy: PrivacyManager.Companion = PrivacyManager.Companion
                result.success(privacy.needPrivacy)
            }
            "installExternalApp" -> {
                val packageName = call.argument<String>("package_name")
                val filePath = call.argument<String>("apk_file_path")
                val flags: Int? = call.argument("flags")
                // Unlike installApp, the APK path comes straight from the caller, and the file
                // must exist before an installer is built.
                if (filePath.isNullOrEmpty() || packageName.isNullOrEmpty() || !File(filePath).exists()) {
                    result.error(
                        "-3",
                        "params error $filePath $packageName",
                        null
                    )
                    return
                }
                val context = AppContextHolder.getAppContext()
                // Without flags the shorter constructor is used, which keeps its own defaults.
                // install_mode is not read in this branch.
                val installer = flags?.let {
                    ApkInstaller(filePath, packageName, context, it)
                } ?: ApkInstaller(filePath, packageName, context)
                installer.setListener(object : ApkInstaller.InstallListener {
                    override fun onStart() {
                    }

                    override fun onResult(success: Boolean, resultCode: String?) {
                        mainHandler.post {
                            if (success) result.success("0") else result.error(resultCode, resultCode, null)
                        }
                    }

                    override fun onPrepare() {
                    }
                })
                executor.execute(installer)
            }
            "soLoad" -> {
                val files = call.argument<ArrayList<String>>("files")
                // A missing or empty list gets an empty map at once. Otherwise the filter's
                // callback result is posted to the main thread.
                if (files.isNullOrEmpty()) result.success(mapOf<String, Any>()) else SoFileFilter.checkSoFiles(files) {
                    mainHandler.post {
                        result.success(it)
                    }
                }
            }
            "getAvailableInternalMemorySize" -> {
                val path = Environment.getDataDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val availableBlocks = stat.availableBlocksLong
                // Free space on the data partition is block size times available blocks. For
                // example, 4096 × 250000 gives 1,024,000,000 bytes.
                result.success(blockSize * availableBlocks)
            }
            "getFreeDiskSpace" -> {
                result.success(StorageStats().getAvailableBytes())
            }
            "getTotalDiskSpace" -> {
                result.success(StorageStats().getTotalBytes())
            }
            "openApp" -> {
                val packageName = call.argument<String>("package_name")
                if (packageName.isNullOrEmpty()) {
                    result.error("params error $packageName", null, null)
                    return
                }
                result.success(InstallUtils.launchApp(AppContextHolder.getAppContext(), packageName))
            }
            "vibrateGenerator" -> {
                // The duration defaults to 30 ms when vibrateMsec is absent.
                val durationMs = call.argument<Int>("vibrateMsec")?.toLong() ?: 30L
                val vibrator =
                    AppContextHolder.getApplication().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // On API 26 and later a one-shot effect is used with amplitude 1, the lowest
                // non-zero level on the 1–255 scale. Older versions use the duration-only call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        durationMs,
                        1
                    )
                ) else vibrator.vibrate(durationMs)
                result.success("")
            }
            "saveImageToGallery" -> {
                // A missing imagePath returns without sending any reply.
                val path = call.argument<String>("imagePath") ?: return
                val fileName = call.argument<String>("name")
                val imageSaver = ImageSaver()
                result.success(imageSaver.saveImageToGallery(AppContextHolder.getAppContext(), path, fileName))
            }
            "goNotificationSettings" -> {
                openNotificationSettings()
                result.success("")
            }
            "notificationHasOpened" -> result.success(
                NotificationManagerCompat.from(AppContextHolder.getAppContext()).areNotificationsEnabled()
            )
            "uploadAppLaunchData" -> {
                // The three timing maps are removed from the argument map, so only the remaining
                // entries reach reportLaunch.
                val map: HashMap<Any?, Any?>? = call.arguments as HashMap<Any?, Any?>?
                val map4PageDuration: Map<String, Int>? =
                    map?.remove("page_duration") as HashMap<String, Int>?
                val map4MethodDuration = map?.remove("method_duration") as HashMap<String, Int>?
                val map4KeyTimestamp = map?.remove("key_timestamp") as HashMap<String, Any>?
                if (map4PageDuration == null && map4MethodDuration == null && map4KeyTimestamp == null) {
                    result.error("-1", "无数据", "")
                    return
                }
                if (!map4PageDuration.isNullOrEmpty()) {
                    for ((key, value) in map4PageDuration) {
                        AppLaunchTracer.instance.recordPageDuration(key, value.toLong())
                    }
                }
                if (!map4MethodDuration.isNullOrEmpty()) {
                    for ((key, value) in map4MethodDuration) {
                        AppLaunchTracer.instance.recordMethodDuration(key, value.toLong())
                    }
                }
                if (!map4KeyTimestamp.isNullOrEmpty()) {
                    for ((key, value) in map4KeyTimestamp) {
                        // The channel codec sends integers as Int or Long depending on their size,
                        // so both are accepted. Values of any other type are skipped.
                        when (value) {
                            is Int -> AppLaunchTracer.instance.recordKeyTimestamp(key, value.toLong(), false)
                            is Long -> AppLaunchTracer.instance.recordKeyTimestamp(key, value, false)
                        }
                    }
                }
                result.success(AppLaunchTracer.instance.reportLaunch(map as HashMap<String, Any>?))
            }
            "isFromPush" -> result.success(MainActivity.isFromPush())
            "isAppLaunchUpload" -> result.success(AppLaunchTracer.instance.isEnabled)
        }
    }

}
