/*
 * Stand-in for the download SDK's DownloadManager, which no registry serves: an in-memory table of
 * downloads that a test or a try fills as the download service would.
 */
package com.baidu.down.manage;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    public static DownloadManager getInstance(Context context) {
        return INSTANCE;
    }

    /** Enters a download into the table, as the service does when one is started. */
    public void add(Download download) {
        downloads.put(download.id, download);
    }

    public Download getDownloadInfo(long id) {
        return downloads.get(id);
    }

    public Download getDownloadByUserKey(String userKey) {
        for (Download download : downloads.values()) {
            if (download.userKey != null && download.userKey.equals(userKey)) {
                return download;
            }
        }
        return null;
    }
}
