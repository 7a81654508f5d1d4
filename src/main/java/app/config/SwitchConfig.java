/*
 * Carries cache and upload settings built from a Builder with fixed defaults. Setting either
 * enabled flag, including during construction, also pushes the value to the CacheController or
 * UploadController singleton. Building a config therefore changes those controllers at once. The
 * size, count, age and interval values are only stored.
 */
package app.config;

import app.report.CacheController;
import app.report.UploadController;

public class SwitchConfig {

    private long maxAgeMillis;
    private int maxCount;
    private int maxBytes;
    private boolean cacheEnabled;
    private long intervalMillis;
    private boolean uploadEnabled;

    /**
     * The two flags go through their setters rather than plain assignment so that the controllers
     * are informed.
     */
    private SwitchConfig(Builder builder) {
        maxAgeMillis = builder.maxAgeMillis;
        maxCount = builder.maxCount;
        maxBytes = builder.maxBytes;
        setCacheEnabled(builder.cacheEnabled);
        intervalMillis = builder.intervalMillis;
        setUploadEnabled(builder.uploadEnabled);

    }

    public int getMaxBytes() {
        return maxBytes;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public long getMaxAgeMillis() {
        return maxAgeMillis;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setMaxBytes(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
        UploadController.getInstance().setUploadEnabled(this.uploadEnabled);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        CacheController.getInstance().setCacheEnabled(this.cacheEnabled);
    }

    public void setMaxAgeMillis(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }


    public static class Builder {

        private boolean cacheEnabled = false;
        private boolean uploadEnabled = true;
        /**
         * 1,800,000 ms is 30 minutes, maxBytes below is 51,200 bytes and the interval is one
         * minute. The builder has no setters for these four, so every built config starts with
         * them, and only the outer setters change them.
         */
        private long maxAgeMillis = 1800000;
        private int maxCount = 10;
        private int maxBytes = 50 * 1024;
        private long intervalMillis = 60 * 1000;


        public Builder setUploadEnabled(boolean uploadEnabled) {
            this.uploadEnabled = uploadEnabled;
            return this;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;

            return this;
        }


        public SwitchConfig build() {

            return new SwitchConfig(this);
        }
    }
}
