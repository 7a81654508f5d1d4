/*
 * Stand-in for the pyramid runtime's multi-process support, which no registry serves: it keeps the
 * application context that ProcessInfo compares the process name with.
 */
package com.baidu.pyramid.runtime.multiprocess;

import android.content.Context;

public class MultiProcessRuntime {
    private static Context context;

    public static void attach(Context appContext) {
        context = appContext;
    }

    static Context getContext() {
        return context;
    }
}
