/*
 * Keeps experiment switches as an ordered key-value list, and experiment JSON objects keyed by
 * integer id; each setter replaces its collection wholesale. The typed getters call the
 * synchronized getSwitchValue, which scans the list by key. They then coerce the raw value to the
 * requested type or fall back to the caller's default. getRawFlags exports the same list as one
 * JSON object.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import app.model.KeyValue;
import app.sdk.platform.debug.DebugFlags;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentSwitches {


    private ConcurrentHashMap<Integer, JSONObject> experimentJsonMap = new ConcurrentHashMap();
    private List<KeyValue> switches = new ArrayList();

    ExperimentSwitches(Context context) {
    }

    /**
     * Returns the first entry whose key equals the given one, or null for a null or empty key or
     * when nothing matches. Callers must hold the monitor, because the list has no other guard.
     */
    private KeyValue findSwitch(String key) {
        if (!TextUtils.isEmpty(key)) {
            Iterator iterator = this.switches.iterator();

            while(iterator.hasNext()) {
                KeyValue kv = (KeyValue)iterator.next();
                String tempKey = kv.getKey();
                if (!TextUtils.isEmpty(tempKey) && key.equals(tempKey)) {
                    return kv;
                }
            }
        }

        return null;
    }

    /**
     * Only a stored Boolean counts, so the string "true" still yields defaultValue.
     */
    boolean getBooleanSwitch(String key, boolean defaultValue) {
        Object value = this.getSwitchValue(key);
        return value != null && value instanceof Boolean ? (Boolean)value : defaultValue;
    }

    /**
     * Numeric strings are parsed, so "1e3" gives 1000.0. An unparsable string returns
     * defaultValue, but in debug builds it is turned into a ClassCastException instead.
     */
    double getDoubleSwitch(String key, double defaultValue) {
        Object obj = null;

        try {
            obj = this.getSwitchValue(key);
            if (obj != null) {
                if (obj instanceof Double) {
                    return (Double)obj;
                }

                if (obj instanceof Number) {
                    return ((Number)obj).doubleValue();
                }

                if (obj instanceof String) {
                    return Double.valueOf((String) obj);
                }
            }
        } catch (NumberFormatException e) {
            if (DebugFlags.isDebug()) {
                throw new ClassCastException("getDoubleSwitch exception " + e);
            }
        }

        return defaultValue;
    }

    /**
     * Numbers are truncated by intValue, so 2.7 gives 2. The string "2.7" fails Integer.parseInt
     * and gets the same handling as in getDoubleSwitch.
     */
    int getIntSwitch(String key, int defaultValue) {
        Object obj = null;

        try {
            obj = this.getSwitchValue(key);
            if (obj != null) {
                if (obj instanceof Integer) {
                    return (Integer)obj;
                }

                if (obj instanceof Number) {
                    return ((Number)obj).intValue();
                }

                if (obj instanceof String) {
                    return Integer.parseInt((String) obj);
                }
            }
        } catch (NumberFormatException e) {
            if (DebugFlags.isDebug()) {
                throw new ClassCastException("getIntSwitch exception " + e);
            }
        }

        return defaultValue;
    }

    /**
     * Strings are parsed as double and then cast, so "12.9" gives 12 here instead of failing as it
     * would in getIntSwitch.
     */
    long getLongSwitch(String key, long defaultValue) {
        Object obj = null;

        try {
            obj = this.getSwitchValue(key);
            if (obj != null) {
                if (obj instanceof Long) {
                    return (Long)obj;
                }

                if (obj instanceof Number) {
                    return ((Number)obj).longValue();
                }

                if (obj instanceof String) {
                    return (long)Double.parseDouble((String) obj);
                }
            }
        } catch (NumberFormatException e) {
            if (DebugFlags.isDebug()) {
                throw new ClassCastException("getLongSwitch exception " + e);
            }
        }

        return defaultValue;
    }

    /**
     * Entries with an empty key or a null value are skipped. For a repeated key, put keeps the
     * later value, while findSwitch returns the earlier one. A JSONException stops the loop, and
     * the entries added so far are still returned.
     */
    synchronized JSONObject getRawFlags() {
        JSONObject jsonObject = new JSONObject();

        try {
            Iterator iterator = this.switches.iterator();

            while(iterator.hasNext()) {
                KeyValue kv = (KeyValue)iterator.next();
                String key = kv.getKey();
                Object value = kv.getValue();
                if (!TextUtils.isEmpty(key) && value != null) {
                    jsonObject.put(key, value);
                }
            }
        } catch (JSONException e) {
            Logger.error("ExperimentSwitches", " getRawFlags JSONException", e);
        }

        return jsonObject;
    }

    JSONObject getExperimentJson(int id) {
        return this.experimentJsonMap.get(id);
    }

    /**
     * Any stored type is turned into text, so a Boolean true gives "true".
     */
    String getStringSwitch(String key, String defaultValue) {
        Object obj = this.getSwitchValue(key);
        return obj != null ? String.valueOf(obj) : defaultValue;
    }

    /**
     * A null result means either no entry or an entry holding null; hasSwitch tells these two
     * apart.
     */
    public synchronized Object getSwitchValue(String key) {
        KeyValue kv = this.findSwitch(key);
        return kv != null ? kv.getValue() : null;
    }

    synchronized boolean hasSwitch(String key) {
        return this.findSwitch(key) != null;
    }

    /**
     * The old entries are dropped first and then the caller's elements are copied in, so later
     * changes to the caller's list do not show here.
     */
    synchronized void setSwitches(List<KeyValue> switches) {
        this.switches.clear();
        this.switches.addAll(switches);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so the map passed in must contain none.
     */
    synchronized void setSwitchJsonMap(HashMap<Integer, JSONObject> map) {
        this.experimentJsonMap.clear();
        this.experimentJsonMap.putAll(map);
        Logger.info("ExperimentSwitches", "setSwitchJSonMap, experiment count = " + this.experimentJsonMap.size());
    }
}
