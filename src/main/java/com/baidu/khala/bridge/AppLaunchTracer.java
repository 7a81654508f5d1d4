/*
 * Records app launch timings in three static maps (key timestamps, method durations and page
 * durations), but only when the process was the main process at class load. The record methods add
 * entries, and a repeated key wipes all three maps and turns tracing off for good. reportLaunch
 * first derives a total launch time with computeTotalTime. It then serializes every map plus
 * caller parameters into one JSON event, sends it through StatsReporter and resets, so a process
 * reports at most once. The private getters return null once tracing is off, which is why every
 * caller null-checks them.
 */
package com.baidu.khala.bridge;

import android.util.Log;

import com.baidu.khala.privacy.PrivacyManager;
import com.baidu.khala.stats.StatsReporter;
import com.baidu.pyramid.runtime.multiprocess.ProcessInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class AppLaunchTracer {

    /**
     * Shared singleton; all the state it works on is static, so every caller sees the same maps.
     */
    public static final AppLaunchTracer instance = new AppLaunchTracer();

    /**
     * Read once at class initialization; only reset writes it, always to false, so once off,
     * tracing never resumes in this process.
     */
    private static boolean enabled = ProcessInfo.isMainProcess();

    /**
     * Event name to wall-clock milliseconds; computeTotalTime subtracts MainActivityCreate from
     * System.currentTimeMillis, so entries must use that clock.
     */
    private static final HashMap<String, Long> keyTimestamps = new HashMap<>();

    private static final HashMap<String, Long> methodDurations = new HashMap<>();

    /**
     * The Application and SplashActivity entries are summed with millisecond differences in
     * computeTotalTime, so they must be in milliseconds.
     */
    private static final HashMap<String, Long> pageDurations = new HashMap<>();

    private AppLaunchTracer() {

    }

    public final boolean isEnabled() {
        return AppLaunchTracer.enabled;
    }

    // A key recorded twice resets all data and turns tracing off
    private final boolean canRecord(HashMap<String, Long> map, String key) {
        // Checking the flag first also covers the null map the getters return when disabled.
        if (!AppLaunchTracer.enabled) return false;
        if (map != null && map.containsKey(key)) {
            reset();
            return false;
        }
        return true;
    }


    /**
     * Returns null when disabled; after reset all three getters do, so no map can be touched
     * again.
     */
    private final HashMap<String, Long> getKeyTimestamps() {
        if (!AppLaunchTracer.enabled) return null;
        return AppLaunchTracer.keyTimestamps;
    }

    private final HashMap<String, Long> getMethodDurations() {
        if (!AppLaunchTracer.enabled) return null;
        return AppLaunchTracer.methodDurations;
    }

    private final HashMap<String, Long> getPageDurations() {
        if (!AppLaunchTracer.enabled) return null;
        return AppLaunchTracer.pageDurations;
    }

    /**
     * With first set, a key already present triggers reset instead of an overwrite; without it,
     * the value is stored or replaced with no duplicate check.
     */
    public final void recordKeyTimestamp(String key, long timestamp, boolean first) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        if (first && canRecord(getKeyTimestamps(), key)) {
            HashMap<String, Long> keyTimes = getKeyTimestamps();
            if (keyTimes != null) {
                keyTimes.put(key, timestamp);
                return;
            }
            return;
        }
        // A first-time key that canRecord rejected must not fall through to the overwrite branch
        // below.
        if (first) return;
        if (AppLaunchTracer.enabled) {
            HashMap<String, Long> keyTimes = getKeyTimestamps();
            if (keyTimes != null) {
                keyTimes.put(key, timestamp);
            }
        }
    }

    /**
     * A method name seen twice resets everything, so each method can be timed only once per
     * launch.
     */
    public final void recordMethodDuration(String methodName, long duration) {
        Intrinsics.checkParameterIsNotNull(methodName, "methodName");
        if (canRecord(getMethodDurations(), methodName)) {
            HashMap<String, Long> methodDurations = getMethodDurations();
            if (methodDurations != null) {
                methodDurations.put(methodName, duration);
            }
        }
    }

    public final void recordPageDuration(String pageName, long duration) {
        Intrinsics.checkParameterIsNotNull(pageName, "pageName");
        if (canRecord(getPageDurations(), pageName)) {
            HashMap<String, Long> pageDurations = getPageDurations();
            if (pageDurations != null) {
                pageDurations.put(pageName, duration);
            }
        }
    }

    /**
     * Returns -1 unless Application, SplashActivity and MainActivityCreate are all recorded.
     * Example: Application 300, SplashActivity 1500, dialog from 1000 to 1800 (cost 800),
     * MainActivityCreate 5000, now 5600 gives 300 + (1500 - 800) + (5600 - 5000) = 1600.
     */
    private final long computeTotalTime() {
        HashMap<String, Long> keyTimes = getKeyTimestamps();
        if (keyTimes != null) {
            // Stamped before the checks, so LaunchOver appears in the report even when the result
            // is -1.
            keyTimes.put("LaunchOver", Long.valueOf(System.currentTimeMillis()));
        }
        HashMap<String, Long> pageDurations = getPageDurations();
        if (!(pageDurations != null ? pageDurations.containsKey("Application") : false)) {
            return -1L;
        }
        HashMap<String, Long> pageDurations2 = getPageDurations();
        if (!(pageDurations2 != null ? pageDurations2.containsKey("SplashActivity") : false)) {
            return -1L;
        }
        HashMap<String, Long> keyTimes2 = getKeyTimestamps();
        if (!(keyTimes2 != null ? keyTimes2.containsKey("MainActivityCreate") : false)) {
            return -1L;
        }
        long totalTime = 0;
        HashMap<String, Long> pageDurations3 = getPageDurations();
        Long applicationPageTime = pageDurations3 != null ? pageDurations3.get("Application") : null;
        if (applicationPageTime != null) {
            totalTime = applicationPageTime.longValue();
        }
        HashMap<String, Long> keyTimes3 = getKeyTimestamps();
        Long showPrivacyDialogStart = keyTimes3 != null ? keyTimes3.get("showPrivacyDialogStart") : null;
        HashMap<String, Long> keyTimes4 = getKeyTimestamps();
        Long showPrivacyDialogEnd = keyTimes4 != null ? keyTimes4.get("showPrivacyDialogEnd") : null;
        long privacyDialogCosts = 0;
        // Both dialog timestamps are needed; with either missing the cost stays 0 and splash time
        // is used unchanged.
        if (showPrivacyDialogStart != null && showPrivacyDialogEnd != null) {
            privacyDialogCosts = showPrivacyDialogEnd.longValue() - showPrivacyDialogStart.longValue();
        }
        // Time spent in the privacy dialog is not counted as splash time
        HashMap<String, Long> pageDurations4 = getPageDurations();
        Long splashPageTime = pageDurations4 != null ? pageDurations4.get("SplashActivity") : null;
        if (splashPageTime != null) {
            // Only a positive cost is written back into the map that gets reported, but the
            // subtraction below runs for any cost, so an end before the start increases the total.
            if (privacyDialogCosts > 0) {
                HashMap<String, Long> pageDurations5 = getPageDurations();
                if (pageDurations5 != null) {
                    pageDurations5.put("SplashActivity", splashPageTime.longValue() - privacyDialogCosts);
                }
            }
            totalTime += splashPageTime.longValue() - privacyDialogCosts;
        }
        HashMap<String, Long> keyTimes5 = getKeyTimestamps();
        Long mainActivityCreateTime = keyTimes5 != null ? keyTimes5.get("MainActivityCreate") : null;
        if (mainActivityCreateTime != null) {
            // Reads the clock again, so this can be a few milliseconds later than the LaunchOver
            // stamp.
            totalTime += System.currentTimeMillis() - mainActivityCreateTime.longValue();
        }
        return totalTime;
    }

    /**
     * Returns false without side effects when disabled; otherwise it sends one event, clears all
     * data and returns true.
     */
    public final boolean reportLaunch(HashMap<String, Object> otherParams) {
        try {
            if (!AppLaunchTracer.enabled) return false;
            // Must run before serialization so that LaunchOver and the adjusted SplashActivity
            // value are included.
            long timeStamp = computeTotalTime();
            Log.i("AppLaunchTrace", "totalTime: " + timeStamp);
            JSONObject content = new JSONObject();
            JSONObject pageDurations = new JSONObject();
            HashMap<String, Long> pageDurationMap = getPageDurations();
            if (pageDurationMap != null) {
                Iterator<Map.Entry<String, Long>> it = pageDurationMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Long> pageDurationInfo = it.next();
                    Log.i("AppLaunchTrace", "pageDuration: " + pageDurationInfo.getKey() + " " + pageDurationInfo.getValue().longValue());
                    // Values are sent as decimal strings, not JSON numbers.
                    pageDurations.put(pageDurationInfo.getKey(), String.valueOf(pageDurationInfo.getValue().longValue()));
                }
            }
            JSONObject methodDurations = new JSONObject();
            HashMap<String, Long> methodDurationMap = getMethodDurations();
            if (methodDurationMap != null) {
                Iterator<Map.Entry<String, Long>> it = methodDurationMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Long> methodDurationInfo = it.next();
                    Log.i("AppLaunchTrace", "methodDuration: " + methodDurationInfo.getKey() + " " + methodDurationInfo.getValue().longValue());
                    methodDurations.put(methodDurationInfo.getKey(), String.valueOf(methodDurationInfo.getValue().longValue()));
                }
            }
            JSONObject keyTimestamps = new JSONObject();
            HashMap<String, Long> keyTimestampMap = getKeyTimestamps();
            if (keyTimestampMap != null) {
                Iterator<Map.Entry<String, Long>> it = keyTimestampMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Long> keyTimestampInfo = it.next();
                    Log.i("AppLaunchTrace", "keyTimestamp: " + keyTimestampInfo.getKey() + " " + keyTimestampInfo.getValue().longValue());
                    keyTimestamps.put(keyTimestampInfo.getKey(), String.valueOf(keyTimestampInfo.getValue().longValue()));
                }
            }
            content.put("pageDuration", pageDurations);
            content.put("methodDuration", methodDurations);
            content.put("keyTimestamp", keyTimestamps);
            // Taken from PrivacyManager at report time, not when launch data was recorded.
            content.put("is_new_install", String.valueOf(PrivacyManager.Companion.getNeedPrivacy()));
            // Added after the standard keys, so a parameter with the same name replaces that
            // entry.
            if (otherParams != null) {
                Iterator<Map.Entry<String, Object>> it = otherParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> otherParamInfo = it.next();
                    content.put(otherParamInfo.getKey(), otherParamInfo.getValue());
                    Log.i("AppLaunchTrace", "params: " + otherParamInfo.getKey() + " " + otherParamInfo.getValue());
                }
            }
            // The total, possibly -1, is passed as a string.
            StatsReporter.instance.report("4758", "app_launch", content, String.valueOf(timeStamp), null);
            // Reached only after a successful send; an exception skips it, leaving data in place
            // and tracing enabled.
            reset();
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The maps are cleared before the flag drops because the getters return null afterwards and
     * the maps could no longer be reached.
     */
    private final void reset() {
        HashMap<String, Long> methodDurations = getMethodDurations();
        if (methodDurations != null) {
            methodDurations.clear();
        }
        HashMap<String, Long> pageDurations = getPageDurations();
        if (pageDurations != null) {
            pageDurations.clear();
        }
        HashMap<String, Long> keyTimestamps = getKeyTimestamps();
        if (keyTimestamps != null) {
            keyTimestamps.clear();
        }
        AppLaunchTracer.enabled = false;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
