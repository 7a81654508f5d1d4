/*
 * Stand-in for the platform SDK's start-up, which no registry serves: the stand-ins beside it need
 * no set-up, so preloading and initializing have nothing to do.
 */
package sdk.core.platform;

public class PlatformInit {
    public static void preload() {
    }

    public static void init() {
    }
}
