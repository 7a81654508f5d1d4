/*
 * A caller passes a directory to upload, which queues the work on one daemon thread. On that
 * thread the upload switch is checked, the filter picks the files, and each file is read, gzipped
 * and sent by post. Files go one at a time in list order, so one slow request delays the rest. A
 * successful post deletes the file and, if a ConfigStore was set, records the last upload time.
 */
package app.sdk.config.upload;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.config.SwitchConfig;
import app.config2.ConfigStore;
import app.report.UploadController;
import app.stats.Filter;
import app.util.FileUtils;
import app.util.GzipUtil;
import app.util.Logger;

/**
 * Uploads the pending statistics files of a directory to the current environment's address, one
 * gzipped POST each, and deletes each file once the server accepts it.
 */
public class StatisticUploader {
    private static final String TAG = "StatisticUploader";

    /**
     * One background worker keeps network work off the main looper and uploads in order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "statistic-upload");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Decides which files in the directory FileUtils lists for upload.
     */
    private final Filter filter;

    /**
     * This is optional; while it is null, accepted uploads record no time.
     */
    private ConfigStore configStore;

    public StatisticUploader(Context context, SwitchConfig config, Filter filter) {
        this.filter = filter;
    }

    public void setConfigStore(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public void upload(String dir) {
        // Returns at once. The task queues behind any earlier upload, so a second call for the
        // same directory runs after the first and sees only the files the first one kept.
        WORKER.execute(() -> uploadFiles(dir));
    }

    private void uploadFiles(String dir) {
        // The switch is read when the task runs, not when it is queued, so turning uploads off in
        // between still stops the task.
        if (!UploadController.getInstance().isUploadEnabled()) {
            Logger.info(TAG, "upload disabled, files stay in " + dir);
            return;
        }
        List<String> paths = FileUtils.listFilePaths(dir, filter);
        // A null list ends the batch without sending anything.
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            // The file is read back as WriteToFileTask wrote it (Base64), then gzipped.
            String data = FileUtils.readFileToString(new File(path), true);
            byte[] body = data != null ? GzipUtil.gzipCompress(data.getBytes(StandardCharsets.UTF_8)) : null;
            // A failed upload keeps the file for the next attempt.
            if (body != null && post(body)) {
                FileUtils.deleteFile(path);
                if (configStore != null) {
                    // The time is set after each accepted file, so it ends as the time of the last
                    // success in the batch.
                    configStore.setLastUploadTime(System.currentTimeMillis());
                }
            }
        }
    }

    private boolean post(byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ServerEnvironment.getUploadUrl()).openConnection();
            // The 15-second limits bound how long one file can hold the single worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The headers tell the server that the body is gzipped binary, matching the
            // compression done in uploadFiles.
            connection.setRequestProperty("Content-Encoding", "gzip");
            // The stream is closed before the response code is read, which completes the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only 200 counts as accepted. A 201 or 204 reply returns false, so the file stays for
            // the next attempt.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Logger.warn(TAG, "upload statistic file failure!", e);
            // I/O errors, timeouts included, are reported as a failed post, so the file is kept.
            return false;
        } finally {
            if (connection != null) {
                // The connection is released whatever the outcome, including after an exception.
                connection.disconnect();
            }
        }
    }
}
