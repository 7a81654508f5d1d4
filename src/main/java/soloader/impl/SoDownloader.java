/*
 * Pluggable download step for SO libraries: fetch a url into dirPath/fileName, given the expected
 * md5, and report an error code through DownloadCallback.
 */
package soloader.impl;

/**
 * SO库的下载器，由 {@link SoLoader} 通过反射获取；没有时使用默认的下载方式。
 */
public interface SoDownloader {

    /**
     * 把url下载到dirPath目录下的fileName文件中。
     */
    void download(String url, String dirPath, String fileName, String md5, DownloadCallback callback);

    interface DownloadCallback {

        /**
         * @param errCode 0表示成功
         */
        void onResult(int errCode, String errMsg);
    }
}
