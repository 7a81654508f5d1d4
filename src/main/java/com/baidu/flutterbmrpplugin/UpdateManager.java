/*
 * Bridges a client update service to Flutter. The two check methods copy Dart-supplied parameters
 * into the ClientUpdater on a background thread and start a check. updaterCallback then stores the
 * returned info and posts each callback to Dart over the method channel on the main thread.
 * startDownload and startPatchDownload use the stored ClientUpdateInfo, so they do nothing until a
 * check has completed. Pause, resume and cancel act on a Download and an id that must first be
 * supplied through setDownload and setDownloadId.
 */
package com.baidu.flutterbmrpplugin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.clientupdate.ClientUpdater;
import com.baidu.clientupdate.IClientUpdaterCallback;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;
import com.baidu.clientupdate.download.Download;
import com.baidu.clientupdate.download.DownloadState;
import com.baidu.util.LogUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateManager {
    private Context context;
    private ClientUpdater updater;
    private MethodChannel channel;

    /**
     * Stays -1 until setDownloadId is called; cancel, pause and resume pass this id to the
     * updater.
     */
    private long downloadId = -1;
    private Download download;

    private ClientUpdateInfo updateInfo;
    private RuleInfo ruleInfo;

    /**
     * Bound to the main looper in init, so channel calls made from background callbacks run on the
     * platform thread, where Flutter expects them.
     */
    private Handler handler;

    /**
     * The check result is kept so that startDownload and startPatchDownload can use it. Each
     * callback forwards its data to Flutter under a fixed method name.
     */
    private IClientUpdaterCallback updaterCallback = new IClientUpdaterCallback() {
        @Override
        public void onCompleted(ClientUpdateInfo clientInfo, RuleInfo rule) {
            // Overwritten on every completed check, so later downloads use the most recent result.
            updateInfo = clientInfo;
            ruleInfo = rule;

            HashMap<String, Object> params = new HashMap<>();
            params.put("clientInfo", buildClientInfoMap(updateInfo));
            params.put("ruleInfo", buildRuleInfoMap(ruleInfo));
            notifyFlutter("onCompletedCallback", params);
        }

        @Override
        public void onError(JSONObject result) {
            // Error, exception and fetched results all reach Dart only as JSON text under the key
            // "json"; Dart must parse it.
            HashMap<String, Object> params = new HashMap<>();
            params.put("json", result.toString());
            notifyFlutter("onErrorCallback", params);
        }

        @Override
        public void onException(JSONObject result) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("json", result.toString());
            notifyFlutter("onExceptionCallback", params);
        }

        @Override
        public void onFetched(JSONObject result) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("json", result.toString());
            notifyFlutter("onFetchedCallback", params);
        }
    };

    /**
     * Values are copied as they are, under keys named after the fields. A null info yields an
     * empty map, so Dart receives {} rather than null.
     */
    private HashMap<String, String> buildClientInfoMap(ClientUpdateInfo clientInfo) {
        HashMap<String, String> map = new HashMap<>();

        if (clientInfo != null) {
            map.put("mIsForceUpdate", clientInfo.mIsForceUpdate);
            map.put("mStatus", clientInfo.mStatus);
            map.put("mReverson", clientInfo.mReverson);
            map.put("mContentUrl", clientInfo.mContentUrl);
            map.put("mVercode", clientInfo.mVercode);
            map.put("mVername", clientInfo.mVername);
            map.put("mDownurl", clientInfo.mDownurl);
            map.put("mChangelog", clientInfo.mChangelog);
            map.put("mSize", clientInfo.mSize);
            map.put("mPackageName", clientInfo.mPackageName);
            map.put("mSign", clientInfo.mSign);
            map.put("mProdline", clientInfo.mProdline);
            map.put("mSignMd5", clientInfo.mSignMd5);
            map.put("mApkMd5", clientInfo.mApkMd5);
            map.put("mPatchDownUrl", clientInfo.mPatchDownUrl);
            map.put("mPatchSize", clientInfo.mPatchSize);
            map.put("mIconUrl", clientInfo.mIconUrl);
            map.put("mSname", clientInfo.mSname);
            map.put("mUpdateTime", clientInfo.mUpdateTime);
        }

        return map;
    }

    /**
     * Same shape as buildClientInfoMap: a null rule gives an empty map.
     */
    private HashMap<String, String> buildRuleInfoMap(RuleInfo ruleInfo) {
        HashMap<String, String> map = new HashMap<>();

        if (ruleInfo != null) {
            map.put("mCategory", ruleInfo.mCategory);
            map.put("mLevel", ruleInfo.mLevel);
            map.put("mRemind", ruleInfo.mRemind);
            map.put("mRemindTime", ruleInfo.mRemindTime);
            map.put("mRemindPoint", ruleInfo.mRemindPoint);
            map.put("mRemindPlace", ruleInfo.mRemindPlace);
            map.put("mNetwork", ruleInfo.mNetwork);
            map.put("mWifi", ruleInfo.mWifi);
            map.put("mGprs", ruleInfo.mGprs);
            map.put("mVisitInterface", ruleInfo.mVisitInterface);
            map.put("mExpire", ruleInfo.mExpire);
            map.put("mAutoDownload", ruleInfo.mAutoDownload);
            map.put("mRuleid", ruleInfo.mRuleid);
            map.put("mUpgradeid", ruleInfo.mUpgradeid);
            map.put("mContentUrl", ruleInfo.mContentUrl);
            map.put("mSilentDown", ruleInfo.mSilentDown);
            map.put("mVercode", ruleInfo.mVercode);
            map.put("mVername", ruleInfo.mVername);
            map.put("mDownurl", ruleInfo.mDownurl);
            map.put("mChangelog", ruleInfo.mChangelog);
            map.put("mSize", ruleInfo.mSize);
            map.put("mPackageName", ruleInfo.mPackageName);
            map.put("mSign", ruleInfo.mSign);
            map.put("mProdline", ruleInfo.mProdline);
            map.put("mSignMd5", ruleInfo.mSignMd5);
            map.put("mApkMd5", ruleInfo.mApkMd5);
            map.put("mPatchDownUrl", ruleInfo.mPatchDownUrl);
            map.put("mPatchSize", ruleInfo.mPatchSize);
            map.put("mIconUrl", ruleInfo.mIconUrl);
            map.put("mSname", ruleInfo.mSname);
            map.put("mUpdateTime", ruleInfo.mUpdateTime);
        }

        return map;
    }

    public UpdateManager(Context context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;

        // init must run here, because every other method uses updater and notifyFlutter uses
        // handler.
        init();
    }

    public void checkUpdateWithParams(HashMap<String, String> params) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // -1 marks that no interval was given. The check below runs only when an
                // intervalHour value was parsed: "24" gives 24.0 and starts a check with that
                // interval, while a missing key leaves -1 and no check is made.
                double intervalHour = -1;
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if ("OsName".equals(entry.getKey())) {
                            updater.setOsName(entry.getValue());
                        } else if ("TypeId".equals(entry.getKey())) {
                            updater.setTypeId(entry.getValue());
                        } else if ("From".equals(entry.getKey())) {
                            updater.setFrom(entry.getValue());
                        } else {
                            // intervalHour falls into this branch too, so it is also sent to the
                            // updater as an ordinary parameter besides being parsed. A value that
                            // is not a number makes parseDouble throw inside the background task.
                            updater.addParamValue(entry.getKey(), entry.getValue());
                            if ("intervalHour".equals(entry.getKey())) {
                                intervalHour = Double.parseDouble(entry.getValue());
                            }
                        }
                    }
                }
                if (intervalHour > -1) {
                    updater.checkUpdate(intervalHour, updaterCallback);
                }
            }
        });
    }

    /**
     * Posting to the main-looper handler lets this be called from any thread; invokeMethod then
     * runs on the main thread in the order the calls were posted.
     */
    public void notifyFlutter(String method, HashMap<String, Object> params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(method, params);
            }
        });
    }

    public void cancelAutoCheck() {
        updater.cancelAutoCheckUpdate();
    }

    public void cancelDownload() {
        // Cancelling is only requested once a Download has been set. The id used is the one from
        // setDownloadId, which is still -1 if that setter was never called.
        if (download != null) {
            updater.cancelDownload(downloadId);
        }
    }

    /**
     * Unlike checkUpdateWithParams, this always starts a check, takes no interval, and also
     * accepts VersionCode and VersionName. Any other key is added as a plain parameter.
     */
    public void checkUpdateWithSettings(HashMap<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if ("VersionCode".equals(entry.getKey())) {
                            updater.setVersionCode(entry.getValue());
                        } else if ("VersionName".equals(entry.getKey())) {
                            updater.setVersionName(entry.getValue());
                        } else if ("OsName".equals(entry.getKey())) {
                            updater.setOsName(entry.getValue());
                        } else if ("TypeId".equals(entry.getKey())) {
                            updater.setTypeId(entry.getValue());
                        } else if ("From".equals(entry.getKey())) {
                            updater.setFrom(entry.getValue());
                        } else {
                            updater.addParamValue(entry.getKey(), entry.getValue());
                        }
                    }
                }
                updater.checkUpdate(updaterCallback);
            }
        }).start();
    }

    public void startDownload(HashMap<String, Object> params) {
        // Without a completed check there is no info to download, and the call returns silently.
        if (updateInfo != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String savedPath = null;
                    boolean isQuietDownload = false;
                    if (params != null) {
                        savedPath = (String) params.get("savedPath");
                        // An empty savedPath is treated like a missing one and passed on as null.
                        if (TextUtils.isEmpty(savedPath)) {
                            savedPath = null;
                        }

                        Object value = params.get("isQuietDownload");
                        if (value != null) {
                            // The value must be a Boolean; unboxing any other type throws inside
                            // the task.
                            isQuietDownload = (boolean) value;
                        }
                    }

                    ClientUpdater.getInstance(context).startDownload(updateInfo, savedPath, isQuietDownload);
                }
            });
        }
    }

    public void startPatchDownload(HashMap<String, Object> params) {
        // Same precondition and savedPath handling as startDownload.
        if (updateInfo != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String savedPath = null;
                    if (params != null) {
                        savedPath = (String) params.get("savedPath");

                        if (TextUtils.isEmpty(savedPath)) {
                            savedPath = null;
                        }
                    }

                    ClientUpdater.getInstance(context).startPatchDownload(updateInfo, savedPath);
                }
            });
        }
    }

    public void init() {
        updater = ClientUpdater.getInstance(context);
        updater.setUseCFG(false);
        // The authority is the package name plus ".fileProvider", for example
        // "com.example.app.fileProvider" for package com.example.app.
        updater.setFileProvider(context.getPackageName() + ".fileProvider");
        handler = new Handler(Looper.getMainLooper());
    }

    public void release() {
        // Only automatic checks are stopped here; this method does not cancel a download itself.
        updater.cancelAutoCheckUpdate();
    }

    public void pauseDownload() {
        // A pause is only requested while the stored Download reports DOWNLOADING, and a resume
        // only while it reports PAUSE. The state is read each time from the object passed to
        // setDownload.
        if (download != null && DownloadState.DOWNLOADING == download.getState()) {
            updater.pauseDownload(downloadId);
        }
    }

    public void resumeDownload() {
        if (download != null && DownloadState.PAUSE == download.getState()) {
            updater.resumeDownload(downloadId);
        }
    }

    /**
     * The caller must keep this current, because pause, resume and cancel decide from it whether
     * to act.
     */
    public void setDownload(Download download) {
        this.download = download;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setSysoLog(boolean isSysoLog) {
        LogUtil.getInstance(context).setSysoLog(isSysoLog);
    }
}
