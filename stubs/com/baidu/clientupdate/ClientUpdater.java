/*
 * Stand-in for the client-update SDK's updater (no registry serves the SDK, and its update
 * service cannot be reached here). It keeps the settings and parameters it is given, answers a
 * check through the callback from them (no update is offered: the info carries the given
 * version and status "0"; without OsName and TypeId the check fails), repeats an interval check
 * until auto-checking is cancelled, and keeps the downloads it is asked for, broadcasting each
 * start, pause, resume and cancel to the app. Nothing is fetched.
 */
package com.baidu.clientupdate;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.download.Download;
import com.baidu.clientupdate.download.DownloadState;
import com.baidu.util.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdater {
    /** Broadcast to the app's package on each change of a download. */
    public static final String ACTION_DOWNLOAD_CHANGED = "com.baidu.clientupdate.DOWNLOAD_CHANGED";
    /** The changed {@link Download} in that broadcast. */
    public static final String EXTRA_DOWNLOAD = "download";
    private static final String TAG = "ClientUpdater";

    private static ClientUpdater instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<Long, Download> downloads = new LinkedHashMap<>();
    private long lastDownloadId;
    private Runnable autoCheck;
    private boolean useCfg = true;
    private String fileProvider;
    private String osName;
    private String typeId;
    private String from;
    private String versionCode;
    private String versionName;

    private ClientUpdater(Context context) {
        this.context = context;
    }

    /** One updater per application. */
    public static synchronized ClientUpdater getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ClientUpdater(app);
        }
        return instance;
    }

    public synchronized void setUseCFG(boolean useCfg) {
        this.useCfg = useCfg;
    }

    public synchronized void setFileProvider(String authority) {
        this.fileProvider = authority;
    }

    public synchronized void setOsName(String osName) {
        this.osName = osName;
    }

    public synchronized void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public synchronized void setFrom(String from) {
        this.from = from;
    }

    public synchronized void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public synchronized void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public synchronized void addParamValue(String key, String value) {
        params.put(key, value);
    }

    public void checkUpdate(IClientUpdaterCallback callback) {
        ClientUpdateInfo info;
        synchronized (this) {
            LogUtil.getInstance(context).d(TAG, "check os=" + osName + " type=" + typeId
                    + " from=" + from + " version=" + versionCode + "/" + versionName
                    + " params=" + params + " cfg=" + useCfg + " provider=" + fileProvider);
            if (osName == null || typeId == null) {
                info = null;
            } else {
                info = new ClientUpdateInfo();
                info.mStatus = "0";
                info.mIsForceUpdate = "0";
                info.mPackageName = context.getPackageName();
                info.mVercode = versionCode;
                info.mVername = versionName;
            }
        }
        if (info != null) {
            callback.onCompleted(info, null);
            return;
        }
        try {
            callback.onError(new JSONObject().put("error", "OsName and TypeId must be set"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks now and, for a positive interval, again after each intervalHour hours. */
    public synchronized void checkUpdate(double intervalHour, IClientUpdaterCallback callback) {
        cancelAutoCheckUpdate();
        if (intervalHour > 0) {
            autoCheck = new Runnable() {
                @Override
                public void run() {
                    checkUpdate(callback);
                    handler.postDelayed(this, (long) (intervalHour * 3600_000));
                }
            };
            handler.postDelayed(autoCheck, (long) (intervalHour * 3600_000));
        }
        checkUpdate(callback);
    }

    public synchronized void cancelAutoCheckUpdate() {
        if (autoCheck != null) {
            handler.removeCallbacks(autoCheck);
            autoCheck = null;
        }
    }

    /**
     * The info and isQuietDownload arguments are ignored here: the record keeps only the path, and
     * its progress stays at 0. The SDK downloads the package that the info describes.
     */
    public void startDownload(ClientUpdateInfo info, String savedPath, boolean isQuietDownload) {
        start(false, savedPath);
    }

    public void startPatchDownload(ClientUpdateInfo info, String savedPath) {
        start(true, savedPath);
    }

    public void pauseDownload(long id) {
        change(id, DownloadState.DOWNLOADING, DownloadState.PAUSE);
    }

    public void resumeDownload(long id) {
        change(id, DownloadState.PAUSE, DownloadState.DOWNLOADING);
    }

    /** A cancelled download is dropped. */
    public void cancelDownload(long id) {
        Download download;
        synchronized (this) {
            download = downloads.remove(id);
        }
        if (download != null) {
            broadcast(download.withState(DownloadState.CANCEL));
        }
    }

    private void start(boolean patch, String savedPath) {
        Download download;
        synchronized (this) {
            download = new Download(++lastDownloadId, patch, savedPath, DownloadState.DOWNLOADING);
            downloads.put(download.getId(), download);
        }
        broadcast(download);
    }

    private void change(long id, DownloadState from, DownloadState to) {
        Download download;
        synchronized (this) {
            download = downloads.get(id);
            if (download == null || download.getState() != from) {
                return;
            }
            download = download.withState(to);
            downloads.put(id, download);
        }
        broadcast(download);
    }

    private void broadcast(Download download) {
        LogUtil.getInstance(context).d(TAG, download.toString());
        context.sendBroadcast(new Intent(ACTION_DOWNLOAD_CHANGED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_DOWNLOAD, download));
    }
}
