/*
 * Stand-in for the client-update SDK's download record (no registry serves the SDK): its id,
 * state and progress; a change of state gives a new record, which the SDK broadcasts.
 */
package com.baidu.clientupdate.download;

import java.io.Serializable;

public class Download implements Serializable {
    private final long id;
    private final boolean patch;
    private final String savedPath;
    private final DownloadState state;

    public Download(long id, boolean patch, String savedPath, DownloadState state) {
        this.id = id;
        this.patch = patch;
        this.savedPath = savedPath;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public DownloadState getState() {
        return state;
    }

    public Download withState(DownloadState state) {
        return new Download(id, patch, savedPath, state);
    }

    /** Percent done; nothing is fetched here, so it stays 0. */
    public int getProgress() {
        return 0;
    }

    @Override
    public String toString() {
        return "download " + id + (patch ? " patch" : "") + " " + state + " to " + savedPath;
    }
}
