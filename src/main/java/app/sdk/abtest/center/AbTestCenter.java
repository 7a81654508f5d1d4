/*
 * Keeps the switches in an insertion-ordered map guarded by this object's lock. Each typed getter
 * reads the raw value through getData and converts it outside the lock, so a missing key or a null
 * value always gives the caller's default. The numeric getters accept a Number or a numeric
 * String. Any other type also gives the default, and so does a string that fails to parse unless
 * DebugFlags marks a debug build.
 */
package app.sdk.abtest.center;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.sdk.platform.debug.DebugFlags;

/**
 * The loaded ab-test switches by key; a switch added again replaces the earlier one. The typed
 * getters convert like ExperimentSwitches.
 */
public class AbTestCenter {
    /**
     * When a key is added again, LinkedHashMap keeps the key's first position and replaces only
     * the value.
     */
    private final Map<String, AbTestInfo> infos = new LinkedHashMap<>();

    public synchronized void addSwitchInfo(AbTestInfo info) {
        infos.put(info.getKey(), info);
    }

    public synchronized List<AbTestInfo> getSwitchInfos() {
        // Returns a copy, so callers can iterate without holding the lock while other threads add
        // switches.
        return new ArrayList<>(infos.values());
    }

    public synchronized boolean hasSwitch(String key) {
        return infos.containsKey(key);
    }

    private synchronized Object getData(String key) {
        AbTestInfo info = infos.get(key);
        return info != null ? info.getData() : null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = getData(key);
        // Only an actual Boolean counts. The string "true" falls through to the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        Object value = getData(key);
        try {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                return Double.parseDouble((String) value);
            }
        } catch (NumberFormatException e) {
            failInDebug(e);
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = getData(key);
        try {
            if (value instanceof Number) {
                // intValue truncates, so 3.9 becomes 3. A String such as "3.5" fails parseInt and
                // ends at failInDebug.
                return ((Number) value).intValue();
            }
            if (value instanceof String) {
                return Integer.parseInt((String) value);
            }
        } catch (NumberFormatException e) {
            failInDebug(e);
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = getData(key);
        try {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value instanceof String) {
                // The string is parsed as a double and then cast, so "1e3" gives 1000 and "2.9"
                // gives 2.
                return (long) Double.parseDouble((String) value);
            }
        } catch (NumberFormatException e) {
            failInDebug(e);
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        Object value = getData(key);
        // Any non-null value is turned into text, so a Boolean true becomes "true" and 12 becomes
        // "12".
        return value != null ? String.valueOf(value) : defaultValue;
    }

    private static void failInDebug(NumberFormatException e) {
        // As in ExperimentSwitches, a value that does not parse fails loudly only in debug builds.
        if (DebugFlags.isDebug()) {
            throw new ClassCastException("ab-test switch exception " + e);
        }
    }
}
