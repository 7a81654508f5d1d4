/*
 * Makes requested so libraries available, downloading those the installer reports as needed. load
 * validates the inputs and claims a task key built from the sorted names, so the same set cannot
 * run twice at once. The rest runs on a thread pool: it reads the assets config, splits the files
 * into ready and needing download, and resolves url info through SoConfigLoader. Files are then
 * loaded directly, downloaded by a SoDownloader obtained through reflection, or downloaded by the
 * installer itself. Endings call listener.onStart and then callback.onFinish with a LoadStatus.
 */
package soloader.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import soloader.impl.SoConfigLoader.SoUrlInfo;

/**
 * SO加载器，用来加载和下载SO库。
 */
public class SoLoader {

    /**
     * Created lazily by getInstance; the context passed on later calls is ignored.
     */
    private static SoLoader instance;
    private final SoInstaller installer;
    private final ThreadPoolExecutor executor;
    private SoDownloader soDownloader;

    /**
     * Keys of loads in progress, built by buildTaskKey. It is synchronized because worker threads
     * and download callbacks remove keys while load adds them.
     */
    private final Set<String> runningTasks = Collections.synchronizedSet(new HashSet<String>());

    private SoLoader(Context context) {

        if (DebugConfig.debug) {
            Log.i("SoLoader", "cpu processors:" + Runtime.getRuntime().availableProcessors());
        }

        // With an unbounded queue the pool never grows past its 4 core threads, and
        // allowCoreThreadTimeOut lets even those exit after 60 idle seconds.
        executor = new ThreadPoolExecutor(
                4, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        installer = new SoInstaller(context);

        loadSoDownloader(context);
    }

    /**
     * 采用反射的方式获取一个SO的下载器，用于下载SO库
     *
     * @see SoDownloader
     */
    private void loadSoDownloader(Context context) {

        if (soDownloader != null) {
            return;
        }

        try {
            // If the class or method is absent or the call throws, soDownloader stays null and
            // downloadSo falls back to installer.downloadDefault.
            Class<?> cls = Class.forName("d.a.q.a");
            Method method = cls.getDeclaredMethod("getSoDownloader", Context.class);
            method.setAccessible(true);
            soDownloader = (SoDownloader) method.invoke(null, context);
        } catch (Throwable e) {
            if (DebugConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized SoLoader getInstance(Context context) {

        // Synchronized so concurrent first calls create a single instance.
        if (instance == null) {
            instance = new SoLoader(context);
        }

        return instance;
    }

    public SoLoader setDebug(boolean debug) {

        // Changes a global flag read by every loader; Md5Util keeps the value it copied when first
        // used.
        DebugConfig.debug = debug;
        return this;
    }

    /**
     * 把SO库的下载地址的JSON配置文件放到assets中，从本地读取。
     *
     * @param assetName 本地assets下文件名称
     */
    public SoLoader setSoUrl(String assetName) {

        this.installer.configLoader.setAssetName(assetName);
        return this;
    }

    /**
     * 服务端下发SO库下载地址列表的url，Assets中没有配置的SO从这里获取。
     *
     * @param configUrl 服务端地址
     */
    public SoLoader setConfigUrl(String configUrl) {

        this.installer.configLoader.setConfigUrl(configUrl);
        return this;
    }

    public String getSoDirPath() {

        return installer.getSoDir().getAbsolutePath();
    }

    public boolean hasSo(SoFile so) {

        return installer.isInstalled(so.getName());
    }

    /**
     * 按名称排序后拼接成任务的唯一标识，会对传入的数组排序。
     */
    private String buildTaskKey(SoFile... soFiles) {

        // Sorts the caller's array in place, so the same names in any order give one key:
        // {"b","a"} becomes "a_b_".
        if (soFiles.length > 1) {
            Arrays.sort(soFiles, new Comparator<SoFile>() {
                @Override
                public int compare(SoFile first, SoFile second) {
                    return first.name.compareTo(second.name);
                }
            });
        }

        StringBuilder builder = new StringBuilder();
        for (SoFile file : soFiles) {
            builder.append(file.name);
            builder.append("_");
        }
        return builder.toString();
    }

    /**
     * 加载SO库。
     *
     * @param listener     监听各个状态
     * @param loadCallback 监听各个阶段的情况
     * @param soFiles      待加载的SO
     */
    public void load(final LoadListener listener, final SoLoadCallback loadCallback,
                     final SoFile... soFiles) {

        final SoLoadCallback callback = loadCallback != null ? loadCallback : new NoOpCallback();
        // Fires before validation, so it can receive a null or empty array.
        callback.onLoadBegin(soFiles);

        if (soFiles == null || soFiles.length == 0) {
            if (DebugConfig.debug) {
                Log.e("SoLoader", "[load] 传入的soFile列表为空");
            }

            if (listener != null) {
                listener.onStart();
            }
            callback.onFinish(LoadStatus.NO_SO_FILES);
            return;

        } else if (this.installer.configLoader.hasNoSource()) {
            if (DebugConfig.debug) {
                Log.e("SoLoader", "[load] 请配置so下载信息获取方式");
            }
            if (listener != null) {
                listener.onStart();
            }
            callback.onFinish(LoadStatus.INVALID_PATH);
            return;
        }

        final String taskKey = buildTaskKey(soFiles);
        // A load whose key is present ends at once with TASK_ON_RUNNING; the key is freed only by
        // the worker paths below.
        if (runningTasks.contains(taskKey)) {

            if (DebugConfig.debug) {
                Log.e("SoLoader", "[load] 当前下载任务正在执行中");
            }

            if (listener != null) {
                listener.onStart();
            }
            callback.onFinish(LoadStatus.TASK_ON_RUNNING);
            return;

        } else {
            runningTasks.add(taskKey);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Runs before filterDownloads and fetchInfos so the shared map already holds the
                // assets entries; after the first load it returns at once.
                installer.configLoader.loadFromAssets(callback);
                // Files that need no download are loaded or skipped inside filterDownloads, and
                // only the rest come back, keyed by name.
                HashMap<String, SoFile> downloadFiles = filterDownloads(soFiles, listener, callback);
                if (downloadFiles.isEmpty()) {
                    runningTasks.remove(taskKey);
                    if (listener != null) {
                        listener.onStart();
                    }
                    callback.onFinish(LoadStatus.NO_DOWNLOAD_FILES);

                    if (DebugConfig.debug) {
                        Log.d("SoLoader", "没有需要下载的文件，加载结束");
                    }
                    return;
                }

                List<SoUrlInfo> infos = installer.configLoader.fetchInfos(downloadFiles.values(), callback);

                ArrayList<SoFile> toDownloadFiles = new ArrayList<>();
                // With no url info at all, files carrying an md5 still go to installer.loadSo and
                // the rest are reported as errors, then the load ends with NO_SO_URLS.
                if (infos.isEmpty()) {

                    // 从服务器获取So下载地址失败，那么只能调用URL去下载，
                    downloadWithUrls(downloadFiles, listener, callback);

                    runningTasks.remove(taskKey);
                    if (listener != null) {
                        listener.onStart();
                    }
                    callback.onFinish(LoadStatus.NO_SO_URLS);
                    return;
                }

                // 从服务器获取到的下载地址列表
                for (SoUrlInfo urlInfo : infos) {

                    // Removing by name leaves only requested files without info in downloadFiles,
                    // and skips server entries that were not requested.
                    SoFile soFile = downloadFiles.remove(urlInfo.getName());
                    if (soFile == null) {
                        continue;
                    }

                    // 如果服务端返回配置中So库MD5不为空，并且跟客户端需要下载So MD5不一样，需要走下载
                    boolean installedUpToDate = !TextUtils.isEmpty(soFile.md5) &&
                            TextUtils.equals(soFile.md5, urlInfo.getMd5()) && !urlInfo.fromAbi;
                    if (installedUpToDate) {
                        if (soFile.isEnabled()) {
                            installer.loadSo(soFile, listener, callback);
                        } else {
                            if (listener != null) {
                                listener.onSkipped(soFile);
                            }
                            callback.onLoadedFromCache(soFile);
                        }
                        continue;
                    }

                    // The resolved info supplies downloadSo with its url and expected md5.
                    soFile.info = urlInfo;
                    toDownloadFiles.add(soFile);
                }

                // ABI列表中存在但是服务器列表中不存在的文件，直接走URL去下载，
                downloadWithUrls(downloadFiles, listener, callback);

                // 服务器列表中没有需要下载的SO，加载结束
                if (toDownloadFiles.isEmpty()) {
                    runningTasks.remove(taskKey);
                    if (listener != null) {
                        listener.onStart();
                    }
                    callback.onFinish(LoadStatus.NO_DOWNLOAD_FILES);
                    return;
                }

                // 执行下载从服务器中获取到的SO库
                downloadSoFiles(listener, toDownloadFiles, callback, taskKey);
            }
        });
    }

    /**
     * ABI文件中列表有配置，而服务端不存在配置，根据Url去下载
     *
     * @param downloadFiles 待下载列表
     * @param listener      加载、安装监听
     * @param callback      下载结果回调
     */
    private void downloadWithUrls(HashMap<String, SoFile> downloadFiles,
                                  LoadListener listener, SoLoadCallback callback) {

        // Files with an md5 are handed to installer.loadSo; files without one are reported with
        // listener code -2 and callback error 1.
        for (String k : downloadFiles.keySet()) {
            SoFile file = downloadFiles.get(k);

            if (TextUtils.isEmpty(file.md5)) {
                if (listener != null) {
                    listener.onError(file, -2, "获取下载url失败");
                }
                callback.onSoError(file, 1);
            } else {
                installer.loadSo(file, listener, callback);
            }
        }
    }

    private HashMap<String, SoFile> filterDownloads(SoFile[] soFiles, LoadListener listener,
                                                    SoLoadCallback callback) {

        HashMap<String, SoFile> downloadMap = new HashMap<>();

        for (SoFile file : soFiles) {

            if (file == null) continue;

            // 当前文件正在下载中
            if (installer.isDownloading(file)) {
                if (listener != null) {
                    listener.onError(file, -3, "当前so文件正在下载中");
                }
                callback.onSoError(file, 2);
                continue;
            }

            // Needed downloads are collected. Otherwise a disabled file is only reported as
            // skipped, and an enabled one is loaded now.
            if (installer.needDownload(file, callback)) {
                downloadMap.put(file.getName(), file);
                continue;
            }

            if (!file.isEnabled()) {
                if (listener != null) {
                    listener.onSkipped(file);
                }
                callback.onLoadedFromCache(file);
                continue;
            }

            installer.loadSo(file, listener, callback);
        }

        return downloadMap;
    }

    private void downloadSoFiles(LoadListener listener, ArrayList<SoFile> downloads,
                                 SoLoadCallback callback, final String taskKey) {

        // The copy tracks outstanding downloads. The loop walks the original list, so callbacks
        // removing from the copy on other threads do not disturb the iteration.
        final ArrayList<SoFile> downloadFiles = new ArrayList<>(downloads);

        for (final SoFile file : downloads) {

            // 不走服务器配置，使用默认的URL地址去下载
            if (file.info == null) {
                downloadFiles.remove(file);

                HashMap<String, SoFile> innerMap = new HashMap<>();
                innerMap.put(file.name, file);
                downloadWithUrls(innerMap, listener, callback);
                continue;
            }

            downloadSo(listener, file, new SoDownloader.DownloadCallback() {

                @Override
                public void onResult(int errCode, String errMsg) {

                    // Locking on the loader makes the removal and the emptiness check one step, so
                    // only the last result reports FILE_DOWNLOADED and frees the task key,
                    // whatever its error code.
                    synchronized (SoLoader.this) {
                        downloadFiles.remove(file);
                        if (downloadFiles.isEmpty()) {
                            runningTasks.remove(taskKey);
                            if (listener != null) {
                                listener.onStart();
                            }
                            callback.onFinish(LoadStatus.FILE_DOWNLOADED);
                        }
                    }
                }
            }, callback);
        }
    }

    private void downloadSo(final LoadListener listener, final SoFile file,
                            final SoDownloader.DownloadCallback downloadCallback,
                            final SoLoadCallback callback) {

        if (soDownloader != null) {

            // Start time for the elapsed values given to onDownloadFailed and installDownloaded.
            final long recordAt = System.currentTimeMillis();
            callback.onDownloadStart(file);

            // Passes the resolved url and md5 together with the so directory and the zip name, so
            // the file lands where extraction below expects it.
            soDownloader.download(file.info.getUrl(),
                    installer.getSoDir().getAbsolutePath(),
                    file.getZipFileName(), file.info.getMd5(), new SoDownloader.DownloadCallback() {

                        @Override
                        public void onResult(int errCode, String errMsg) {

                            if (errCode != 0) {

                                if (listener != null) {
                                    listener.onError(file, errCode, errMsg);
                                }
                                downloadCallback.onResult(errCode, errMsg);

                                if (DebugConfig.debug) {
                                    Log.d("SoLoader", "so 下载失败，errMsg: " + errMsg);
                                }
                                // The listener gets the downloader's own code, but
                                // onDownloadFailed always gets 3 and the elapsed milliseconds.
                                callback.onDownloadFailed(file, 3,
                                        System.currentTimeMillis() - recordAt);
                                return;
                            }

                            File zipFile = new File(installer.getSoDir(), file.getZipFileName());
                            // Extracts the entry named by getLibFileName into the so directory,
                            // after which the downloaded zip is deleted.
                            File libFile = SoFileMover.extract(zipFile,
                                    installer.getSoDir(), file.getLibFileName());

                            zipFile.delete();

                            installer.installDownloaded(file, listener, libFile, recordAt, callback);
                            // The aggregate callback runs after installation, so the final
                            // onFinish follows it.
                            downloadCallback.onResult(errCode, errMsg);
                        }
                    });
            return;
        }

        // Without a downloader, the installer's own download runs on the pool; -1 only marks
        // completion because the aggregate callback ignores the code.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                installer.downloadDefault(file, listener, callback);
                downloadCallback.onResult(-1, "");
            }
        });
    }

    public interface LoadListener {

        /**
         * Called immediately before every callback.onFinish in this class, not at the start of a
         * load.
         */
        void onStart();

        /**
         * code is -2 for missing url info, -3 for a download in progress, or the downloader's own
         * error code.
         */
        void onError(SoFile soFile, int code, String error);

        /**
         * 未处理。
         */
        void onSkipped(SoFile soFile);
    }

    /**
     * 待加载的SO文件描述。
     */
    public static class SoFile {

        private String name;
        /**
         * Compared with the resolved entry's md5 in load. When set, it also lets downloadWithUrls
         * hand the file to installer.loadSo.
         */
        String md5;
        /**
         * Set by load from the resolved url info; downloadSo reads its url and md5.
         */
        SoUrlInfo info;
        /**
         * Defaults to true; a disabled file that needs no download is reported as skipped instead
         * of loaded.
         */
        private boolean enabled = true;
        String path;

        /**
         * @param name so文件的名字
         */
        public SoFile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        String getLibFileName() {

            StringBuilder sb = new StringBuilder();

            // Adds the prefix and suffix only when missing: "foo" and "libfoo.so" both give
            // "libfoo.so".
            if (!name.startsWith("lib")) {
                sb.append("lib");
            }
            sb.append(name);

            if (!name.endsWith(".so")) {
                sb.append(".so");
            }

            return sb.toString();
        }

        String getZipFileName() {

            // Strips only a ".so" suffix and keeps any "lib" prefix: "libfoo.so" gives
            // "libfoo.zip" and "foo" gives "foo.zip".
            String res = name;
            if (res.endsWith(".so")) {
                res = res.substring(0, res.length() - 3);
            }
            return res + ".zip";
        }

        String getBaseName() {

            // Reverse of getLibFileName: "libfoo.so" and "foo" both give "foo".
            String res = name;
            if (res.startsWith("lib")) {
                res = res.substring(3);
            }
            if (res.endsWith(".so")) {
                res = res.substring(0, res.length() - 3);
            }
            return res;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * 描述加载SO的结果。
     */
    public enum LoadStatus {
        /**
         * Null or empty file list.
         */
        NO_SO_FILES,
        /**
         * Neither an asset name nor a config url was set.
         */
        INVALID_PATH,
        /**
         * Nothing needed downloading, or every file was handled without a server download.
         */
        NO_DOWNLOAD_FILES,
        /**
         * No url info could be resolved for the files needing download.
         */
        NO_SO_URLS,
        /**
         * Every download started from resolved info has reported a result.
         */
        FILE_DOWNLOADED,
        /**
         * The same set of names is already loading.
         */
        TASK_ON_RUNNING
    }
}
