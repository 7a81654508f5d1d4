/*
 * Implements every SoLoadCallback method with an empty body, so each notification it receives is
 * dropped and nothing is returned or thrown.
 */
package soloader.impl;

/**
 * 调用方没有传入回调时使用的空回调。
 */
class NoOpCallback implements SoLoadCallback {

    @Override
    public void onLoadBegin(SoLoader.SoFile... files) {
    }

    @Override
    public void onUrlsLoadStart(int phase) {
    }

    @Override
    public void onMd5Start(int phase, SoLoader.SoFile file) {
    }

    @Override
    public void onFileChecked(SoLoader.SoFile soFile, boolean needDownload) {
    }

    @Override
    public void onUrlsLoaded(int phase, int count) {
    }

    @Override
    public void onLoadedFromCache(SoLoader.SoFile soFile) {
    }

    @Override
    public void onDownloadStart(SoLoader.SoFile file) {
    }

    @Override
    public void onDownloadResult(int returnCode, SoLoader.SoFile soFile) {
    }

    @Override
    public void onDownloadFailed(SoLoader.SoFile file, int returnCode, long timeSpent) {
    }

    @Override
    public void onSoReady(SoLoader.SoFile soFile) {
    }

    @Override
    public void onMessage(int phase, String msg) {
    }

    @Override
    public void onDownloadSucceeded(SoLoader.SoFile file, long timeSpent) {
    }

    /**
     * The final status is ignored too, so a caller that needs the outcome must pass its own
     * callback.
     */
    @Override
    public void onFinish(SoLoader.LoadStatus status) {
    }

    @Override
    public void onSoError(SoLoader.SoFile soFile, int error) {
    }
}
