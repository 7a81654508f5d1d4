/*
 * Receives the progress events of a SoLoader load, from url lookup through download to the final
 * status. SoLoader substitutes NoOpCallback when none is given.
 */
package soloader.impl;

import org.json.JSONException;

public interface SoLoadCallback {

    void onLoadBegin(SoLoader.SoFile... files);

    /**
     * phase is 1 for the assets config and 2 for the server list, as SoConfigLoader passes it.
     */
    void onUrlsLoadStart(int phase) throws JSONException;

    void onMd5Start(int phase, SoLoader.SoFile file);

    void onFileChecked(SoLoader.SoFile soFile, boolean needDownload);

    void onUrlsLoaded(int phase, int count) throws JSONException;

    void onLoadedFromCache(SoLoader.SoFile soFile);

    void onDownloadStart(SoLoader.SoFile file);

    void onDownloadResult(int returnCode, SoLoader.SoFile soFile);

    void onDownloadFailed(SoLoader.SoFile file, int returnCode, long timeSpent);

    void onSoReady(SoLoader.SoFile soFile);

    /**
     * 例如：从Assets或者服务器上获取下载信息失败
     */
    void onMessage(int phase, String msg);

    void onDownloadSucceeded(SoLoader.SoFile file, long timeSpent);

    void onFinish(SoLoader.LoadStatus status);

    void onSoError(SoLoader.SoFile soFile, int error);
}
