/*
 * Application entry that runs the app's early startup in a fixed order and times each phase.
 * attachBaseContext calls the superclass first, then stops the finalizer watchdog, attaches
 * context and process holders, starts statistics and platform setup, and records its own duration.
 * onCreate then sets up the account SDK, the service manager and the foreground tracker in every
 * process, while event logging, the config mode and device info collection run only in the main
 * process. startTime, exposed through Companion, is the reference point for the total launch time
 * and for the splash screen's minimum display time.
 */
package com.baidu.khala;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.baidu.khala.device.DeviceInfoCache;
import com.baidu.khala.bridge.AppLaunchTracer;
import com.baidu.khala.setup.AppSetup;
import com.baidu.mobstat.StatService;
import com.baidu.pyramid.runtime.multiprocess.MultiProcessRuntime;
import com.baidu.pyramid.runtime.multiprocess.ProcessInfo;
import com.baidu.ubc.UbcInitializer;

import app.runtime.core.context.holder.AppContextHolder;
import app.sdk.platform.debug.DebugFlags;

import sdk.core.platform.PlatformInit;
import sdk.core.platform.config.ConfigCenter;
import sdk.core.service.manager.base.impl.ServiceManager;

import java.lang.reflect.Field;

public final class KhalaApplication extends MultiDexApplication {
    public static final Companion Companion = new Companion(null);
    /**
     * Captured when the class is initialized, which happens before attachBaseContext runs, so it
     * marks the earliest point of the app launch.
     */
    private static final long startTime = System.currentTimeMillis();

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final long getStartTime() {
            return KhalaApplication.startTime;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Taken before the superclass call so the recorded duration covers the whole method.
        long start = System.currentTimeMillis();
        super.attachBaseContext(base);
        stopFinalizerWatchdog();

        AppContextHolder.attach(this);
        MultiProcessRuntime.attach(this);
        DebugFlags.configure(true, false, false, false);
        StatService.start(this);

        AppSetup.INSTANCE.attach(this);
        PlatformInit.preload();
        PlatformInit.init();
        AppLaunchTracer.instance.recordMethodDuration("attachBaseContext", System.currentTimeMillis() - start);
    }

    // Detaches and interrupts the FinalizerWatchdogDaemon thread through reflection.
    public final void stopFinalizerWatchdog() {
        // Any of the caught exceptions, such as a missing class or field on this runtime, ends the
        // attempt quietly and leaves the watchdog as it was.
        try {
            Class<?> watchdogClass = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field instanceField = watchdogClass.getDeclaredField("INSTANCE");
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(instanceField, "c.getDeclaredField(\"INSTANCE\")");
            instanceField.setAccessible(true);
            Object watchdog = instanceField.get(null);
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(watchdog, "fieldInstance.get(null)");
            Field threadField = watchdog.getClass().getSuperclass().getDeclaredField("thread");
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(threadField, "obj.javaClass.getSupercl…etDeclaredField(\"thread\")");
            threadField.setAccessible(true);
            Object thread = threadField.get(watchdog);
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(thread, "threadField.get(obj)");
            // The field is cleared before the thread is interrupted; join then blocks until that
            // thread has exited.
            threadField.set(watchdog, null);
            if (!(thread instanceof Thread)) {
                return;
            }
            ((Thread) thread).interrupt();
            ((Thread) thread).join();
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | InterruptedException ignored) {
        }
    }

    @Override
    public void onCreate() {
        long start = System.currentTimeMillis();
        super.onCreate();
        // Checked once and reused for both main-process-only steps.
        boolean isMainProcess = ProcessInfo.isMainProcess();
        if (isMainProcess) {
            UbcInitializer.initialize();
            ConfigCenter.getInstance().setMode("0");
        }

        SapiInitializer.initialize(getApplicationContext());
        StatService.setAuthorizedState(this, true);
        ServiceManager.getInstance(this).getService().start();
        ForegroundTracker.INSTANCE.register(this);
        if (isMainProcess) {
            DeviceInfoCache.INSTANCE.startCollecting();
        }

        AppLaunchTracer tracer = AppLaunchTracer.instance;
        tracer.recordMethodDuration("onCreate", System.currentTimeMillis() - start);
        // Elapsed time from class initialization to the end of onCreate; for example, a startTime
        // of 1000 and a current time of 1850 give 850 ms.
        tracer.recordPageDuration("Application", System.currentTimeMillis() - startTime);
        tracer.recordKeyTimestamp("ApplicationOver", System.currentTimeMillis(), true);
    }
}
