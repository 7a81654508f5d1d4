/*
 * A package-wide static flag, false until it is set, that code in this package reads.
 */
package soloader.impl;

/**
 * SO加载器的调试开关，由 {@link SoLoader#setDebug(boolean)} 设置。
 */
class DebugConfig {

    static boolean debug;
}
