/*
 * Turns a JSON experiment config into state on the ExperimentManager singleton. It reads the
 * upload and version settings first, then the "exps" array. That array becomes a map of
 * experiments by id, one per-event copy of each experiment, and component switch values. When
 * loading is requested, or an experiment is marked immediate, the server's state and components
 * are taken; otherwise the state and switch JSON already held locally win. The processor and
 * switches are replaced as a set only after every experiment has parsed, so an error on a required
 * field is logged and leaves them as they were.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.EventParams;
import app.model.KeyValue;
import app.config2.ConfigStore;
import app.util.Logger;
import app.sdk.platform.debug.DebugFlags;

public class ExperimentConfigParser {
    private static final String TAG = "ConfigParseUtil";

    /**
     * Null or empty text is ignored, and text that is not a JSON object is logged and dropped, so
     * callers never see a JSONException.
     */
    static void parseConfig(Context context, String config, boolean isNeedLoad) {
        if (!TextUtils.isEmpty(config)) {
            try {
                parseConfigObject(context, new JSONObject(config), isNeedLoad);
            } catch (JSONException e) {
                Logger.error(TAG, "parse config JSONException!", e);
            }
        }
    }

    /**
     * Version settings are parsed before experiments, each in its own try block, so a bad version
     * section does not stop the experiments from loading. The timing log covers both steps.
     */
    static void parseConfigObject(Context context, JSONObject jsonObject, boolean needLoadSwitch) {
        ExperimentManager manager = ExperimentManager.getInstance(context);
        Logger.info(TAG, "start parse config, isNeedLoad now: " + needLoadSwitch + " configue: " + jsonObject.toString());
        long startTime = System.currentTimeMillis();
        parseVersionConfig(manager, jsonObject);
        parseExperimentConfig(manager, jsonObject, null, needLoadSwitch);
        Logger.info(TAG, "parseExperimentConfig consume Time : " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Returns true at the first key of the object found in the list: list ["a"] with {"b":1,"a":2}
     * gives true. A null list or object gives false.
     */
    private static boolean containsAnyKey(List<String> list, JSONObject jsonObject) {
        if (list == null || jsonObject == null) {
            return false;
        }
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            if (list.contains((String) iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * parseConfigObject passes null for parsedComponentKeys, so on that path the debug-only
     * per-key overrides below never take effect.
     */
    private static void parseExperimentConfig(ExperimentManager manager, JSONObject jsonObject, List<String> parsedComponentKeys, boolean needLoadSwitch) {
        try {
            // getJSONArray throws when "exps" is absent, which is caught below and leaves the
            // processor and switches untouched; an empty array is also a no-op.
            JSONArray exps = jsonObject.getJSONArray("exps");
            if (exps != null && exps.length() > 0) {
                JSONObject expComponentValues;
                HashMap experiments = new HashMap();
                HashMap switchJsonMap = new HashMap();
                List switches = new ArrayList();
                List eventInfos = new ArrayList();
                int length = exps.length();
                for (int i = 0; i < length; i++) {
                    JSONObject exp = exps.getJSONObject(i);
                    if (exp != null) {
                        // exp_id, expired_time, is_upload and events are required. One experiment
                        // lacking any of them throws and abandons the whole batch, since nothing
                        // is stored until the loop ends.
                        int expId = exp.getInt("exp_id");
                        long expireTime = exp.getLong("expired_time");
                        boolean isUpload = exp.getBoolean("is_upload");
                        boolean isImmediate = exp.optBoolean("is_immediate", false);
                        JSONArray events = exp.getJSONArray("events");
                        EventParams eventParams = new EventParams(expId, expireTime, isUpload);
                        // Server values apply here: "components_key" becomes the state, and
                        // "components_values" is both remembered per id and expanded into KeyValue
                        // switches.
                        if (needLoadSwitch || isImmediate) {
                            eventParams.setState(exp.getInt("components_key"));
                            expComponentValues = exp.getJSONObject("components_values");
                            switchJsonMap.put(Integer.valueOf(expId), expComponentValues);
                            parseComponentValues(switches, expId, parsedComponentKeys, expComponentValues, null);
                        } else {
                            // Keeps the state already held for this id. An unknown id or a stored
                            // state of 0 leaves the new entry disabled, which later drops it from
                            // the valid experiment lists.
                            int localState = 0;
                            EventParams localExperiment = manager.getProcessor().getExperiment(expId);
                            if (localExperiment != null) {
                                localState = localExperiment.getState();
                            }
                            if (localState == 0) {
                                eventParams.setEnabled(false);
                            } else {
                                eventParams.setState(localState);
                            }
                            // Locally stored switch JSON takes precedence, and the server
                            // components only serve as debug-only overrides for listed keys. With
                            // neither, the experiment gets no switches.
                            JSONObject localSwitches = manager.getSwitches().getExperimentJson(expId);
                            expComponentValues = exp.getJSONObject("components_values");
                            if (localSwitches != null) {
                                switchJsonMap.put(Integer.valueOf(expId), localSwitches);
                                parseComponentValues(switches, expId, parsedComponentKeys, localSwitches, expComponentValues);
                            } else if (DebugFlags.isDebug() && containsAnyKey(parsedComponentKeys, expComponentValues)) {
                                parseComponentValuesByKeys(switches, expId, parsedComponentKeys, expComponentValues);
                            }
                        }
                        // A repeated exp_id overwrites the earlier map entry, yet the events of
                        // both copies stay in eventInfos.
                        experiments.put(Integer.valueOf(expId), eventParams);
                        parseEvents(eventInfos, events, eventParams);
                    }
                }
                // Installed only after the loop, so a failure midway leaves the previous config
                // fully in place.
                manager.getProcessor().setExperiments(experiments);
                manager.getProcessor().setEventInfos(eventInfos);
                manager.getSwitches().setSwitchJsonMap(switchJsonMap);
                manager.getSwitches().setSwitches(switches);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "parse config JSONException!", e);
        } catch (Exception e) {
            Logger.error(TAG, "parse config Exception!", e);
        }
    }

    /**
     * Emits one KeyValue per key of localSwitches. In debug builds, a key that is listed in
     * parsedComponentKeys and also present on the server takes the server value: local {"k":1}
     * with server {"k":2} and list ["k"] yields k=2. A JSONException keeps the entries added
     * before it.
     */
    private static void parseComponentValues(List<KeyValue> list, int expId, List<String> parsedComponentKeys, JSONObject localSwitches, JSONObject serverComponentValues) {
        if (localSwitches != null && list != null) {
            Iterator iterator = localSwitches.keys();
            try {
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = localSwitches.get(key);
                    if (DebugFlags.isDebug() && parsedComponentKeys != null && serverComponentValues != null) {
                        if (parsedComponentKeys.contains(key) && serverComponentValues.has(key)) {
                            value = serverComponentValues.get(key);
                        }
                    }
                    list.add(new KeyValue(expId, key, value));
                }
            } catch (JSONException e) {
                Logger.error(TAG, "parse config JSONException!", e);
            }
        }
    }

    /**
     * Adds only the server keys named in parsedComponentKeys. Its caller checks containsAnyKey
     * first, which also guarantees that list is non-null.
     */
    private static void parseComponentValuesByKeys(List<KeyValue> list, int expId, List<String> parsedComponentKeys, JSONObject serverComponentValues) {
        if (serverComponentValues != null && list != null) {
            Iterator iterator = serverComponentValues.keys();
            try {
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (parsedComponentKeys.contains(key)) {
                        list.add(new KeyValue(expId, key, serverComponentValues.get(key)));
                    }
                }
            } catch (JSONException e) {
                Logger.error(TAG, "parse config JSONException!", e);
            }
        }
    }

    /**
     * Fans one experiment out into one EventParams per event id, copying code, state, timestamp
     * and enabled flag. Experiment 7 in state 3 with events ["e1","e2"] adds (7,3,"e1") and
     * (7,3,"e2").
     */
    private static void parseEvents(List<EventParams> list, JSONArray events, EventParams eventParams) {
        if (events != null && eventParams != null && list != null) {
            try {
                int len = events.length();
                for (int i = 0; i < len; i++) {
                    String eventId = events.getString(i);
                    list.add(new EventParams(eventParams.getCode(), eventParams.getState(), eventId, eventParams.getTimestamp(), eventParams.isEnabled()));
                }
            } catch (JSONException e) {
                Logger.error(TAG, "parse config JSONException!", e);
            }
        }
    }

    /**
     * Interval fields arrive in seconds and are kept in milliseconds, so an upload_interval of 30
     * becomes 30000. The in-memory config is updated on every parse, while storage is rewritten
     * only when the version string differs from the stored one.
     */
    private static void parseVersionConfig(ExperimentManager manager, JSONObject json) {
        try {
            // String.valueOf accepts version as either a JSON number or a string, so 12 and "12"
            // both compare equal to a stored "12".
            String newVersion = String.valueOf(json.get("version"));
            long uploadInterval = json.getLong("upload_interval");
            long maxAgeInterval = json.getLong("grit_intval");
            int maxSize = json.getInt("log_size");
            String clientId = json.getString("client_id");
            String appInfo = json.optString("app_version");
            SwitchConfig config = manager.getConfig();
            long uploadIntervalMillis = uploadInterval * 1000L;
            config.setIntervalMillis(uploadIntervalMillis);
            manager.getConfig().setMaxAgeMillis(maxAgeInterval * 1000L);
            manager.getConfig().setMaxBytes(maxSize);
            String currVersion = manager.getCurrentVersion();
            Logger.info(TAG, "parse config old version  = " + currVersion + ", curr version = " + newVersion);
            if (!currVersion.equals(newVersion)) {
                ConfigStore storage = manager.getStorage();
                storage.setConfVersion(newVersion);
                storage.setClientId(clientId);
                // The whole config text is kept so loadConfig can parse it again on a later start.
                storage.setSwitchConfig(json.toString());
                storage.setUploadInterval(uploadIntervalMillis);
                storage.setAppVersion(appInfo);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "parse config JSONException!", e);
        } catch (Exception e) {
            Logger.error(TAG, "parse config Exception!", e);
        }
    }
}
