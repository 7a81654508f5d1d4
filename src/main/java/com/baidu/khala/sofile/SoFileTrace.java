/*
 * Tracks one native library load as a list of timestamped events, starting with soStartLoad when
 * the trace is created. addEvent appends events and, for two event names, sets the loaded flag or
 * the shouldDownload result entry. toJson adds the file's attributes and the event list to that
 * same result object.
 */
package com.baidu.khala.sofile;

import kotlin.jvm.internal.Intrinsics;

import soloader.impl.SoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoFileTrace {

    private final SoLoader.SoFile soFile;

    private final JSONArray events;

    private JSONObject result;

    /**
     * Set only by a loadedSingleFile event and never cleared.
     */
    private boolean loaded;

    public SoFileTrace(SoLoader.SoFile soFile) throws JSONException {
        Intrinsics.checkParameterIsNotNull(soFile, "soFile");
        this.soFile = soFile;
        this.events = new JSONArray();
        this.result = new JSONObject();
        this.events.put(buildEvent("soStartLoad", null));
    }

    private final JSONObject buildEvent(String event, JSONObject content) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("event", event);
        item.put("time", System.currentTimeMillis());
        if (content != null) {
            item.put("content", content);
        }
        return item;
    }

    public final void addEvent(String event, JSONObject content) {
        try {
            Intrinsics.checkParameterIsNotNull(event, "event");
            this.events.put(buildEvent(event, content));
            // Only these two event names change state; every other event is just appended.
            if ("loadedSingleFile".equals(event)) {
                this.loaded = true;
            } else if ("startDownloadSingleFile".equals(event)) {
                this.result.put("shouldDownload", true);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Writes into the same result object each time, so repeated calls replace the same keys;
     * shouldDownload is present only if a download started.
     */
    public final JSONObject toJson() throws JSONException {
        result.put("file", this.soFile.getName());
        result.put("isSuccess", this.loaded);
        result.put("isAutoLoad", this.soFile.isEnabled());
        result.put("md5", this.soFile.getPath());
        result.put("eventList", this.events);
        return result;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
