/*
 * Stand-in for the client-update SDK's log switch (no registry serves the SDK): while the
 * "syso" log is on, the SDK's log lines are printed to System.out.
 */
package com.baidu.util;

import android.content.Context;

public final class LogUtil {
    private static final LogUtil INSTANCE = new LogUtil();
    private volatile boolean sysoLog;

    public static LogUtil getInstance(Context context) {
        return INSTANCE;
    }

    public void setSysoLog(boolean sysoLog) {
        this.sysoLog = sysoLog;
    }

    public void d(String tag, String message) {
        if (sysoLog) {
            System.out.println(tag + ": " + message);
        }
    }
}
