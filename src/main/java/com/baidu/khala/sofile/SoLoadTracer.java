/*
 * Implements the loader callback to build one statistics report per load. onLoadBegin resets the
 * start time and creates a SoFileTrace for each file. Per-file callbacks add named events to the
 * matching trace, and URL callbacks store their details directly in the shared report. onFinish
 * adds the outcome, elapsed time and every file trace, then sends the report through StatsReporter
 * unless the status ends the load early. Per-file callbacks for files not passed to onLoadBegin
 * are silently ignored.
 */
package com.baidu.khala.sofile;

import com.baidu.khala.stats.StatsReporter;

import kotlin.jvm.internal.Intrinsics;

import soloader.impl.SoLoadCallback;
import soloader.impl.SoLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoLoadTracer implements SoLoadCallback {

    /**
     * Lookups depend on SoFile equality; a file not registered in onLoadBegin gets no trace and
     * its events are dropped.
     */
    private final HashMap<SoLoader.SoFile, SoFileTrace> soFileTraces = new HashMap<>();

    /**
     * One object reused for all callbacks; each callback overwrites its own key, so only the
     * latest value per key is kept.
     */
    private final JSONObject report = new JSONObject();

    /**
     * Replaced in onLoadBegin, so useTime counts from the latest load start, or from construction
     * if none was seen.
     */
    private long startTime = System.currentTimeMillis();

    @Override
    public void onUrlsLoadStart(int type) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("urlLoadFrom", type);
        content.put("time", System.currentTimeMillis());
        // A later call replaces this entry, so only the most recent start is reported.
        this.report.put("startLoadUrls", content);
    }

    @Override
    public void onUrlsLoaded(int type, int count) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("urlLoadFrom", type);
        content.put("time", System.currentTimeMillis());
        content.put("urlsNum", count);
        this.report.put("loadedUrls", content);
    }

    @Override
    public void onMessage(int type, String msg) {
        try {
            JSONObject content = new JSONObject();
            content.put("urlLoadFrom", type);
            content.put("time", System.currentTimeMillis());
            content.put("urlsErrorMsg", msg);
            this.report.put("loadUrlsError", content);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The only callback here that marks a file as loaded, through the loadedSingleFile event.
     */
    @Override
    public void onLoadedFromCache(SoLoader.SoFile soFile) {
        SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
        if (soFileTrace != null) {
            soFileTrace.addEvent("loadedSingleFile", null);
        }
    }

    @Override
    public void onFileChecked(SoLoader.SoFile soFile, boolean succeed) {
        try {
            JSONObject content = new JSONObject();
            content.put("isSucceed", succeed);
            SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
            if (soFileTrace != null) {
                // The check result is only stored as event content; a successful check does not
                // mark the file loaded.
                soFileTrace.addEvent("loaded2System", content);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onDownloadResult(int type, SoLoader.SoFile soFile) {
        try {
            JSONObject content = new JSONObject();
            content.put("computeType", type);
            SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
            if (soFileTrace != null) {
                soFileTrace.addEvent("finishComputeMd5", content);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onDownloadStart(SoLoader.SoFile soFile) {
        SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
        if (soFileTrace != null) {
            // This event also sets shouldDownload in the file's result.
            soFileTrace.addEvent("startDownloadSingleFile", null);
        }
    }

    @Override
    public void onMd5Start(int type, SoLoader.SoFile soFile) {
        try {
            JSONObject content = new JSONObject();
            content.put("computeType", type);
            SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
            if (soFileTrace != null) {
                soFileTrace.addEvent("startComputeMd5", content);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onDownloadFailed(SoLoader.SoFile soFile, int code, long cost) {
        try {
            JSONObject content = new JSONObject();
            content.put("useTime", cost);
            content.put("errMsgCode", code);
            SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
            if (soFileTrace != null) {
                soFileTrace.addEvent("downloadSingleFileFailed", content);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onDownloadSucceeded(SoLoader.SoFile soFile, long time) {
        try {
            JSONObject content = new JSONObject();
            content.put("useTime", time);
            SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
            if (soFileTrace != null) {
                soFileTrace.addEvent("downloadedSingleFile", content);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onSoError(SoLoader.SoFile soFile, int errCode) {
        try {
            JSONObject content = new JSONObject();
            content.put("errMsgCode", errCode);
            SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
            if (soFileTrace != null) {
                soFileTrace.addEvent("loadSingleFileFail", content);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onLoadBegin(SoLoader.SoFile... files) {
        try {
            Intrinsics.checkParameterIsNotNull(files, "files");
            // The clock restarts on every load start.
            this.startTime = System.currentTimeMillis();
            JSONArray jsonArray = new JSONArray();
            for (SoLoader.SoFile soFile : files) {
                // Null entries are skipped; a file with a null name gets a trace but is left out
                // of the files list. A repeated file replaces its trace, discarding earlier
                // events.
                if (soFile != null) {
                    String name = soFile.getName();
                    if (name != null) {
                        jsonArray.put(name);
                    }
                }
                if (soFile != null) {
                    this.soFileTraces.put(soFile, new SoFileTrace(soFile));
                }
            }
            this.report.put("files", jsonArray);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onSoReady(SoLoader.SoFile soFile) {
        SoFileTrace soFileTrace = this.soFileTraces.get(soFile);
        if (soFileTrace != null) {
            soFileTrace.addEvent("startLoad2System", null);
        }
    }

    @Override
    public void onFinish(SoLoader.LoadStatus status) {
        try {
            if (status == null) {
                return;
            }
            long useTime = System.currentTimeMillis() - this.startTime;
            // Recorded before the switch, so statuses that return early still leave it in the
            // report, though nothing is sent.
            this.report.put("soLoadOver", status.name());
            switch (status) {
                // These three statuses end without sending a report.
                case NO_SO_FILES:
                case INVALID_PATH:
                case TASK_ON_RUNNING:
                    return;
                case NO_DOWNLOAD_FILES:
                case NO_SO_URLS:
                    this.report.put("hasDownload", false);
                    break;
                case FILE_DOWNLOADED:
                    this.report.put("hasDownload", true);
                    break;
                // Any other status leaves hasDownload as set by an earlier load, or absent.
                default:
                    break;
            }
            this.report.put("useTime", useTime);
            // True only if every trace saw loadedSingleFile; with no traces it stays true.
            boolean allSucceeded = true;
            JSONArray array = new JSONArray();
            Iterator<Map.Entry<SoLoader.SoFile, SoFileTrace>> iterator = this.soFileTraces.entrySet().iterator();
            while (iterator.hasNext()) {
                SoFileTrace trace = iterator.next().getValue();
                array.put(trace.toJson());
                if (!trace.isLoaded()) {
                    allSucceeded = false;
                }
            }
            this.report.put("soFile", array);
            this.report.put("isSucceed", allSucceeded);
            StatsReporter.instance.report("4759", "soLoader", this.report, null, null);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
