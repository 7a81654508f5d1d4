/*
 * An eagerly created singleton whose volatile flag starts true, so uploads are allowed until
 * something switches them off. StatisticUploader reads the flag on its worker thread before each
 * batch.
 */
package app.report;

/**
 * Process-wide switch for uploading statistics; SwitchConfig pushes its upload flag here.
 */
public final class UploadController {
    private static final UploadController INSTANCE = new UploadController();

    private volatile boolean uploadEnabled = true;

    private UploadController() {
    }

    public static UploadController getInstance() {
        return INSTANCE;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }
}
