/*
 * Keeps SO libraries in the app's private so directory and drives them from check to load. An
 * installed file's MD5 decides whether a download is needed. The default download streams the
 * configured url to a zip, has SoFileMover extract the library to a .tmp file, verifies its MD5,
 * renames it into place and loads it. Every step reports to SoLoadCallback, and failures also
 * reach the optional LoadListener. The synchronized downloading set is shared across threads and
 * marks names in the default download.
 */
package soloader.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

import soloader.impl.SoLoader.LoadListener;
import soloader.impl.SoLoader.SoFile;

/**
 * 负责SO库的校验、下载、安装和加载，安装目录为应用私有目录下的so目录。
 */
class SoInstaller {

    final SoConfigLoader configLoader;
    private final File soDir;
    private final NetworkClient http = new NetworkClient();

    /**
     * 正在用默认方式下载的SO名称。
     */
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    SoInstaller(Context context) {

        configLoader = new SoConfigLoader(context);
        soDir = context.getApplicationContext().getDir("so", Context.MODE_PRIVATE);
    }

    File getSoDir() {

        // mkdirs runs on every access, so a directory removed after construction is recreated
        // before any path inside it is used.
        soDir.mkdirs();
        return soDir;
    }

    private File installedFile(SoFile file) {
        return new File(getSoDir(), file.getLibFileName());
    }

    boolean isInstalled(String name) {
        // Only checks that a regular file exists under the library's name; its content is not
        // verified here.
        return installedFile(new SoFile(name)).isFile();
    }

    boolean isDownloading(SoFile file) {
        // Covers only downloads started by downloadDefault.
        return downloading.contains(file.getName());
    }

    /**
     * 未安装，或者已安装文件的MD5与配置中的不一致时需要下载；配置中没有MD5时使用已安装的文件。
     * 已安装文件的MD5记在{@link SoFile#md5}中，{@link SoLoader}用它与服务端配置的MD5比较。
     */
    boolean needDownload(SoFile file, SoLoadCallback callback) {

        File installed = installedFile(file);
        boolean needDownload = true;
        // With no installed file, needDownload stays true and no MD5 callback fires.
        if (installed.isFile()) {
            callback.onMd5Start(1, file);
            file.md5 = Md5Util.md5OfFile(installed, false);
            String md5 = configLoader.getFileMd5(file);
            // An empty configured MD5 keeps the installed file; otherwise case is ignored, so
            // "ABC" and "abc" match, while a null local hash never matches and forces a download.
            needDownload = !TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(file.md5);
        }

        callback.onFileChecked(file, needDownload);
        return needDownload;
    }

    /**
     * 用系统加载器加载已安装的SO，加载失败的文件会被删除。
     */
    void loadSo(SoFile file, LoadListener listener, SoLoadCallback callback) {

        File installed = installedFile(file);
        // Reported before the attempt, so it fires even when loading then fails.
        callback.onSoReady(file);
        try {
            // Throwable is caught because System.load signals a bad library with
            // UnsatisfiedLinkError, an Error rather than an Exception.
            System.load(installed.getAbsolutePath());
            file.path = installed.getAbsolutePath();
            callback.onLoadedFromCache(file);

        } catch (Throwable e) {
            if (DebugConfig.debug) {
                Log.e("SoLoader", "加载so失败：" + installed, e);
            }
            // Deleting the file makes the next needDownload call see nothing installed and ask for
            // a download.
            installed.delete();
            if (listener != null) {
                listener.onError(file, -1, "加载so失败：" + e.getMessage());
            }
            callback.onSoError(file, 3);
        }
    }

    /**
     * 校验解压出的SO的MD5，通过后安装到SO目录并加载。
     *
     * @param libFile 解压出的文件，解压失败时为{@code null}
     */
    void installDownloaded(SoFile file, LoadListener listener, File libFile, long startedAt,
                           SoLoadCallback callback) {

        // code stays 0 only if extraction, the MD5 check and the rename all succeed; the first
        // failure sets -5, -6 or -7 and skips the later steps.
        int code = 0;
        String error = null;
        if (libFile == null) {
            code = -5;
            error = "解压so失败";
        } else {
            callback.onMd5Start(2, file);
            String md5 = Md5Util.md5OfFile(libFile, false);
            if (md5 == null || !md5.equalsIgnoreCase(file.info.getMd5())) {
                code = -6;
                error = "so文件MD5校验失败";
            } else if (!libFile.renameTo(installedFile(file))) {
                code = -7;
                error = "安装so失败";
            }
        }

        callback.onDownloadResult(code, file);
        if (code != 0) {
            if (libFile != null) {
                // Only the temporary file is removed; an installed copy already under the library
                // name is left.
                libFile.delete();
            }
            if (listener != null) {
                listener.onError(file, code, error);
            }
            callback.onSoError(file, 4);
            return;
        }

        callback.onDownloadSucceeded(file, System.currentTimeMillis() - startedAt);
        // A disabled library is still installed but not loaded; it is reported as skipped and
        // through onLoadedFromCache.
        if (file.isEnabled()) {
            loadSo(file, listener, callback);
        } else {
            if (listener != null) {
                listener.onSkipped(file);
            }
            callback.onLoadedFromCache(file);
        }
    }

    /**
     * 没有下载器时的默认下载：请求配置中的地址，解压后安装。
     */
    void downloadDefault(SoFile file, LoadListener listener, SoLoadCallback callback) {

        long startedAt = System.currentTimeMillis();
        callback.onDownloadStart(file);
        // Marked before any I/O, so isDownloading is true for the whole fetch, extraction and
        // install.
        downloading.add(file.getName());

        File zip = new File(getSoDir(), file.getZipFileName());
        try {
            try (InputStream in = http.request(file.info.getUrl());
                 OutputStream out = new FileOutputStream(zip)) {
                // The full response is written before extraction; on IOException the partial zip
                // is removed and the name unmarked.
                ByteStreamsKt.copyTo(in, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
            }
        } catch (IOException e) {
            zip.delete();
            downloading.remove(file.getName());
            if (listener != null) {
                listener.onError(file, -4, "下载so失败：" + e.getMessage());
            }
            callback.onDownloadFailed(file, 3, System.currentTimeMillis() - startedAt);
            return;
        }

        File libFile = SoFileMover.extract(zip, getSoDir(), file.getLibFileName());
        // The zip is removed whether or not extraction succeeded; only the extracted file goes on
        // to installDownloaded.
        zip.delete();
        installDownloaded(file, listener, libFile, startedAt, callback);
        // The name stays marked until install and load have finished.
        downloading.remove(file.getName());
    }
}
