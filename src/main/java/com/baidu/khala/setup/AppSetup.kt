/*
 * A single entry point the application calls while it attaches. It only creates the download
 * notification channel, so progress can be posted from then on.
 */
package com.baidu.khala.setup

import android.app.Application
import com.baidu.khala.download.DownloadNotifier

/**
 * App-level setup run while the application attaches: the notification channel that download
 * progress is posted on.
 */
object AppSetup {
    fun attach(application: Application) {
        DownloadNotifier.createNotificationChannel(application)
    }
}
