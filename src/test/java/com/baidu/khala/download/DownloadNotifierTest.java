/*
 * Checks, under Robolectric, how DownloadNotifier turns a registered download's progress into a
 * system notification and how it formats byte counts. The first test registers a Download with
 * DownloadManager so the notifier can find its display name. It then drives updateProgress and
 * cancelNotification and reads the results through the shadow NotificationManager. The second test
 * calls formatSize directly.
 */
package com.baidu.khala.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.baidu.down.manage.Download;
import com.baidu.down.manage.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void progressIsPostedOnItsChannelUpdatedOnlyWhenThePercentRisesAndCancelled() {
        Download download = new Download();
        // The id links the registered download to the id passed to updateProgress and
        // cancelNotification below.
        download.id = 7;
        // The name inside fromParam is what appears in the title, and its hashCode is the
        // notification id the assertions look up.
        download.fromParam = "{\"info\":{\"name\":\"Star\"}}";
        DownloadManager.getInstance(app).add(download);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        DownloadNotifier.INSTANCE.updateProgress(app, 7, 10.4f, 2048);
        Notification posted = notifications.getNotification("Star".hashCode());
        assertEquals("xiuxiu_download_progress", posted.getChannelId());
        // The percent 10.4 is shown as 10, both in the title and as the progress value.
        assertEquals("Star 下载中 10%", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(10, posted.extras.getInt(Notification.EXTRA_PROGRESS));
        // The 2048 passed as the last argument is shown through the kilobyte formatting with a /S
        // suffix: 2048 / 1024 gives 2.00KB/S.
        assertEquals("2.00KB/S", posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        DownloadNotifier.INSTANCE.updateProgress(app, 7, 9.6f, 4096);
        // A value of 9.6 does not raise the shown percent above 10, so the same Notification
        // object stays posted and no new one replaces it.
        assertSame(posted, notifications.getNotification("Star".hashCode()));
        DownloadNotifier.INSTANCE.updateProgress(app, 7, 55f, 4096);
        Notification updated = notifications.getNotification("Star".hashCode());
        assertEquals("Star 下载中 55%", updated.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(55, updated.extras.getInt(Notification.EXTRA_PROGRESS));

        DownloadNotifier.INSTANCE.cancelNotification(app, 7);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void formatSizeShowsKilobytesAtLeastAndStopsAtTerabytes() {
        // Small sizes still use kilobytes: 500 / 1024 is 0.488..., printed as 0.49.
        assertEquals("0.49KB", DownloadNotifier.INSTANCE.formatSize(500));
        assertEquals("1.50KB", DownloadNotifier.INSTANCE.formatSize(1536));
        assertEquals("5.00MB", DownloadNotifier.INSTANCE.formatSize(5_242_880));
        // 2048 << 40 is 2048 terabytes; with no unit above TB, the number keeps growing in TB
        // instead of moving to a larger unit.
        assertEquals("2048.00TB", DownloadNotifier.INSTANCE.formatSize(2048L << 40));
    }
}
