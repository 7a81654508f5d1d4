/*
 * Stand-in for the platform SDK's configuration center, which no registry serves: it keeps the
 * mode the app sets.
 */
package sdk.core.platform.config;

public class ConfigCenter {
    private static final ConfigCenter INSTANCE = new ConfigCenter();
    private volatile String mode;

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
