/*
 * Stand-in for the pyramid runtime's process information, which no registry serves: the main
 * process is the one named after the app's package, as Android names it.
 */
package com.baidu.pyramid.runtime.multiprocess;

import android.app.Application;
import android.content.Context;

public class ProcessInfo {
    public static boolean isMainProcess() {
        Context context = MultiProcessRuntime.getContext();
        String processName = Application.getProcessName();
        // Before the runtime is attached, or without a process name, there is no other process to
        // tell apart.
        return context == null || processName == null || processName.equals(context.getPackageName());
    }
}
