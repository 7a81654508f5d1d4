/*
 * Schedules flushing and uploading of experiment statistics on the main looper. Message 602 is a
 * timed flush: it drops the screen-on receiver, flushes the processor's statistics, then starts a
 * new period that re-registers the receiver and queues the next 602 after the max-age interval.
 * Message 601 uploads the statistics directory when the filter finds files in it. Screen-on, and a
 * post made at construction, recompute the remaining delay from the stored last upload time and
 * either flush at once or move the pending timer.
 */
package app.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import app.stats.BakFilter;
import app.stats.Filter;
import app.config2.ConfigStore;
import app.sdk.config.upload.StatisticUploader;
import app.util.FileUtils;
import app.util.Logger;
import app.util.StatisticPaths;

public class ExperimentStatisticPoster {
    private static final String TAG = "ExperimentStatisticPoster";

    private Context context;

    private PosterHandler handler;

    private SwitchConfig config;

    private boolean receiverRegistered;

    private ScreenStateReceiver screenReceiver;

    private Filter fileFilter;

    private StatisticUploader uploader;

    private ConfigStore storage;

    private String logDir;

    ExperimentStatisticPoster(Context context, ConfigStore configStore, SwitchConfig config) {
        this.context = context;
        this.config = config;
        this.storage = configStore;
        receiverRegistered = false;
        fileFilter = new BakFilter();
        uploader = new StatisticUploader(context, config, fileFilter);
        uploader.setConfigStore(configStore);
        logDir = StatisticPaths.getStatisticsDir(this.context).getAbsolutePath();
        // Bound to the main looper, so flush and upload handling run one at a time on the main
        // thread.
        handler = new PosterHandler(this, Looper.getMainLooper());
        screenReceiver = new ScreenStateReceiver();
        // The first timed flush; once the manager exists, rescheduleUpload moves it to the delay
        // left since the last upload.
        startUploadPeriod();
        handler.post(this::rescheduleUpload);
    }

    // Each period listens for screen-on and ends in a timed flush, which starts the next period.
    private void startUploadPeriod() {
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        receiverRegistered = true;
        handler.sendEmptyMessageDelayed(602, config.getMaxAgeMillis());
    }

    /**
     * Drops any pending flush and upload and queues an immediate flush, which in turn starts a
     * fresh period.
     */
    void scheduleUpload() {
        handler.removeMessages(602);
        handler.removeMessages(601);
        handler.sendEmptyMessage(602);
    }

    /**
     * Removing a queued 601 first collapses repeated requests into one pending upload.
     */
    public void requestUpload() {
        handler.removeMessages(601);
        Message msg = handler.obtainMessage(601);
        handler.sendMessage(msg);
    }

    /**
     * Returns the milliseconds left until the next flush. On the very first run it records now, so
     * the delay is the full interval. With last 1000, interval 600000 and now 301000 the result is
     * 300000; a negative result means the flush is overdue.
     */
    private long computeUploadDelay() {
        long lastUploadTime = storage.getLastUploadTime();
        long current = System.currentTimeMillis();
        if (lastUploadTime == StatisticPaths.ZERO) {
            // 第一次调用
            ExperimentManager.getInstance(context).getStorage().setLastUploadTime(current);
            lastUploadTime = current;
        }
        long interval = config.getMaxAgeMillis();
        long delay = lastUploadTime + interval - current;
        Logger.info(TAG, " lastUpload time: " + lastUploadTime + " upload interval: " + interval + "current Time: " + current + " uploadDely: " + delay);
        return delay;
    }

    /**
     * Unregistering before startUploadPeriod registers again keeps one registration per period.
     */
    private void onUploadTimeout() {
        unregisterScreenReceiver();
        ExperimentManager.getInstance(context).getProcessor().flushStatistics();
        startUploadPeriod();
    }

    private void onUploadTask() {
        boolean isEmpty = FileUtils.isDirectoryEmpty(logDir, fileFilter);
        Logger.info(TAG, "has file to upload, dir = " + logDir + " isEmpty: " + isEmpty);
        if (!isEmpty) {
            uploader.upload(logDir);
        }
    }

    /**
     * An overdue delay flushes immediately. Otherwise only an already pending 602 is moved, so
     * nothing is scheduled if none is queued.
     */
    private void rescheduleUpload() {
        long delay = computeUploadDelay();
        if (delay <= 0) {
            scheduleUpload();
        } else {
            if (handler.hasMessages(602)) {
                handler.removeMessages(602);
                handler.sendEmptyMessageDelayed(602, delay);
            }
        }
    }

    /**
     * The flag prevents a second unregister, which Android rejects for a receiver that is not
     * registered.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver != null && receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Holds the poster weakly; once it is collected, messages are logged and dropped.
     */
    private static class PosterHandler extends Handler {
        private WeakReference<ExperimentStatisticPoster> poster;

        public PosterHandler(ExperimentStatisticPoster poster, Looper looper) {
            super(looper);
            this.poster = new WeakReference<>(poster);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, " handle message: " + msg.what);
            ExperimentStatisticPoster receiver = poster.get();
            if (receiver != null) {
                switch (msg.what) {
                    case 601:
                        receiver.onUploadTask();
                        break;
                    case 602:
                        receiver.onUploadTimeout();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /**
     * An inner class so it can call the enclosing poster's rescheduleUpload.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, " receive action: " + action);
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 系统屏幕点亮, 重置收集间隔
                rescheduleUpload();
            }
        }
    }
}
