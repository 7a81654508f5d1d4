package app.sdk.platform.debug;

/**
 * The app's one set of debug flags.
 */
public final class DebugFlags {
    private static volatile boolean debug;

    private DebugFlags() {
    }

    public static boolean isDebug() {
        return debug;
    }
}
