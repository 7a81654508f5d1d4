/*
 * The mutable state of one download's notification. update stores the new percent and speed and,
 * if a builder is bound, writes them to it.
 */
package com.baidu.khala.download

import androidx.core.app.NotificationCompat

/**
 * One download's progress notification: its name, speed, notification id, whole percent and the
 * builder it is posted from.
 */
class DownloadInfo(
    val name: String,
    var speed: Long,
    val id: Int,
    var percent: Int,
    var builder: NotificationCompat.Builder?
) {
    fun bindBuilder(builder: NotificationCompat.Builder) {
        this.builder = builder
    }

    fun update(percent: Int, speed: Long, title: String) {
        this.percent = percent
        this.speed = speed
        // With no builder bound, only the numbers change. setProgress with max 100 draws a
        // determinate bar, so a percent of 42 fills 42 of 100. The speed text is the formatted
        // size followed by "/S".
        builder?.setContentTitle(title)
            ?.setSubText(DownloadNotifier.formatSize(speed) + "/S")
            ?.setProgress(100, percent, false)
    }
}
