/*
 * An eagerly created singleton holding one volatile flag, false until it is set, so a write from
 * any thread becomes visible to all threads.
 */
package app.report;

/**
 * Process-wide switch for caching statistics; SwitchConfig pushes its cache flag here.
 */
public final class CacheController {
    private static final CacheController INSTANCE = new CacheController();

    private volatile boolean cacheEnabled;

    private CacheController() {
    }

    public static CacheController getInstance() {
        return INSTANCE;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }
}
