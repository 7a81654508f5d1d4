/*
 * Shows one ongoing progress notification per download, tracked in an in-memory map from download
 * id to DownloadInfo. The first updateProgress for an id reads a display name from the download's
 * JSON fromParam, then builds, stores and shows the notification. Later calls refresh it only when
 * the rounded percent goes up. cancelNotification removes both the notification and the map entry,
 * while clearAll only empties the map. On API 26 and later, createNotificationChannel has to run
 * before these notifications can appear.
 */
package com.baidu.khala.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.baidu.down.manage.Download
import com.baidu.down.manage.DownloadManager
import com.baidu.khala.MainActivity
import com.baidu.xiuxiu.R
import org.json.JSONObject
import kotlin.math.roundToInt

object DownloadNotifier {

    private val downloadInfos = hashMapOf<Long, DownloadInfo>()

    fun updateProgress(context: Context, id: Long, percent: Float, speed: Long) {
        val percent = percent.roundToInt()
        if (downloadInfos.containsKey(id)) {
            val info = downloadInfos[id]
            if (info != null) {
                // Only a higher rounded percent triggers a refresh. For example, 41.6 and 42.4
                // both round to 42, so the second call changes nothing.
                if (percent > info.percent) {
                    val title = context.getString(
                        R.string.download_content_title, info.name,
                        percent.toString() + "%"
                    )
                    info.update(percent, speed, title)
                    updateNotification(context, info)
                }
            }
        } else {
            val download = DownloadManager.getInstance(context).getDownloadInfo(id)
            // If no name can be read, nothing is stored, so the next update for this id tries
            // again.
            readDownloadName(download)?.let { name ->
                val info = DownloadInfo(name, speed, name.hashCode(), percent, null)
                showProgressNotification(context, info)
                downloadInfos[id] = info
                updateNotification(context, info)
            }
        }
    }

    private fun showProgressNotification(context: Context, info: DownloadInfo) {
        val intent = Intent(context, MainActivity::class.java)
        // Tapping the notification opens MainActivity with a schema extra that points to the
        // download manager page.
        intent.putExtra("schema", "brouter://khala/downloadManagerPage")

        val builder = NotificationCompat.Builder(
            context,
            "xiuxiu_download_progress"
        )
        builder.setContentTitle(
            context.getString(
                R.string.download_content_title, info.name,
                info.percent.toString() + "%"
            )
        )
            .setSmallIcon(R.mipmap.download)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.ic_launcher
                )
            )
            .setSubText(formatSize(info.speed) + "/S")
            .setColor(Color.WHITE)
            .setOngoing(true)
            .setProgress(100, info.percent, false)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0, intent,
                    0
                )
            )

        // The builder is kept on the info object so later updates can reuse it.
        info.bindBuilder(builder)
    }

    private fun updateNotification(context: Context, info: DownloadInfo) {
        try {
            // Nothing is shown until a builder has been bound to the info.
            info.builder?.let {
                NotificationManagerCompat.from(context).notify(info.id, it.build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cancelNotification(context: Context, id: Long) {
        val info = downloadInfos[id]
        info?.let {
            NotificationManagerCompat.from(context).cancel(it.id)
        }
        downloadInfos.remove(id)
    }

    fun clearAll() {
        downloadInfos.clear()
    }

    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "xiuxiu_download_progress",
                context.getString(R.string.download_progress), // 这里设置成业务对应名称
                NotificationManager.IMPORTANCE_MIN
            )
            val manager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            manager.createNotificationChannel(notificationChannel)
        }
    }

    private fun readDownloadName(download: Download): String? {
        // Returns null when fromParam is null, empty or has no info object. An info object without
        // a name gives the empty string that optString returns by default.
        download.fromParam?.let {
            if (it.isNotEmpty()) {
                val jsonObject = JSONObject(download.fromParam)
                val infoObject = jsonObject.optJSONObject("info")
                infoObject?.let {
                    return it.optString("name")
                }
            }
        }
        return null
    }

    private val UNITS = arrayOf("Bytes", "KB", "MB", "GB", "TB")

    fun formatSize(sizeByte: Long): String {
        var index = 0
        var size = sizeByte.toFloat()
        // sizes below 1 KB are still shown in KB
        if (size < 1024) {
            // For example, 512 bytes becomes 0.50KB.
            size /= 1024
            index = 1
        }
        // For example, 3,145,728 bytes gives 3072 KB and then 3 MB, printed as 3.00MB. The loop
        // stops at index 4, so UNITS is never read past TB.
        while (size >= 1024) {
            size /= 1024
            index++
            if (4 == index) break
        }
        // The format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", size) + UNITS[index]
    }
}
