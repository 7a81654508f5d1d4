/*
 * Resets static fields of the app's singletons by reflection, looked up by name, so that one test
 * starts as if the process were new. A renamed field makes getDeclaredField throw, which fails the
 * calling test instead of leaving stale state behind.
 */
package com.baidu.khala;

import com.baidu.khala.bridge.AppLaunchTracer;
import com.baidu.khala.device.DeviceInfoCache;

import java.lang.reflect.Field;
import java.util.Map;

/** Process-wide state of the app that Robolectric keeps between tests, set back for one test. */
public final class ProcessState {
    private ProcessState() {
    }

    /** Tracing on with no recorded timings, as in a fresh process. */
    public static void freshTracer() throws Exception {
        set(AppLaunchTracer.class, "enabled", true);
        // The timing maps are cleared in place, not replaced, so the tracer keeps using its own
        // map instances.
        for (String name : new String[] {"keyTimestamps", "methodDurations", "pageDurations"}) {
            ((Map<?, ?>) get(AppLaunchTracer.class, name)).clear();
        }
    }

    /** No started activities, as in a fresh process. */
    public static void noStartedActivities() throws Exception {
        set(ForegroundTracker.class, "activeCount", 0);
        set(ForegroundTracker.class, "changingConfigs", false);
    }

    /**
     * No device-info collection running: a collection thread that outlived an earlier test's
     * application would otherwise leave the cache waiting for ever.
     */
    public static void notCollecting() throws Exception {
        set(DeviceInfoCache.class, "isLoading", false);
    }

    /**
     * The null receiver means only static fields can be read; setAccessible lets private ones
     * through.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field; a boxed value such as Integer 0 or Boolean false is unboxed into a
     * primitive field.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
