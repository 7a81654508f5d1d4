/*
 * Keeps the current experiments by id and their per-event copies, both replaced wholesale by
 * ExperimentConfigParser, and reports which experiments are still valid. An experiment counts as
 * valid when it is enabled and its timestamp, in seconds, has not passed. ExperimentManager reads
 * the valid ones as ExperimentKey pairs or "code_state" strings. Flushing is handed to the
 * EventDispatcher built with the poster and config.
 */
package app.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.model.EventParams;
import app.stats.EventDispatcher;
import app.util.Logger;

public class ExperimentStatisticProcessor {
    private static final String TAG = "ExperimentStatisticProcessor";

    private ConcurrentHashMap<Integer, EventParams> experiments;

    private List<EventParams> eventInfos;

    private EventDispatcher statisticStore;

    private ExperimentStatisticPoster poster;

    /**
     * @param config 数据收集配置
     */
    ExperimentStatisticProcessor(Context context, SwitchConfig config, ExperimentStatisticPoster poster) {
        this.poster = poster;
        experiments = new ConcurrentHashMap<>();
        eventInfos = new ArrayList<>();
        statisticStore = new EventDispatcher(context, this.poster, config);
    }

    /**
     * Returns null, not an empty list, when no experiments are held; ExperimentManager substitutes
     * an empty list.
     */
    synchronized ArrayList<ExperimentKey> getValidExperimentInfos() {
        ArrayList<ExperimentKey> infoList = null;
        Collection<EventParams> paramsList = experiments.values();
        if (paramsList != null && paramsList.size() > 0) {
            infoList = new ArrayList<>(paramsList.size());
            for (EventParams params : paramsList) {
                // 收集有效的实验信息
                if (isEventValid(params)) {
                    ExperimentKey key = new ExperimentKey(params.getCode(), params.getState());
                    infoList.add(key);
                }
            }
        }
        return infoList;
    }

    synchronized HashSet<String> getValidEventKeys() {
        return collectValidEventKeys(experiments.values());
    }

    private HashSet<String> collectValidEventKeys(Collection<EventParams> paramsList) {
        HashSet<String> eventKeys = new HashSet<>();
        if (paramsList != null && paramsList.size() > 0) {
            for (EventParams event : paramsList) {
                // 收集有效的实验信息
                if (isEventValid(event)) {
                    // Same format ExperimentManager later splits on "_": code 12 in state 3 gives
                    // "12_3".
                    String key = event.getCode() + "_" + event.getState();
                    eventKeys.add(key);
                }
            }
        }
        return eventKeys;
    }

    /**
     * Compares in seconds: with timestamp 100, now at second 100 is still valid and second 101 is
     * not. A disabled entry is invalid at any time.
     */
    private boolean isEventValid(EventParams eventParams) {
        boolean valid = false;
        if (eventParams != null) {
            long current = System.currentTimeMillis() / 1000;
            if (eventParams.isEnabled() && current <= eventParams.getTimestamp()) {
                valid = true;
            } else {
                Logger.info(TAG,
                             " isNeedAddStatistic, curr time = " +
                                     current +
                                     ", expire time = " +
                                     eventParams.getTimestamp() +
                                     ", is need upload = " + eventParams.isEnabled()
                );
            }
        }
        return valid;
    }

    void flushStatistics() {
        statisticStore.flush();
    }

    /**
     * Clear and refill happen under the lock, so synchronized readers see either the old list or
     * the complete new one.
     */
    synchronized void setEventInfos(List<EventParams> params) {
        eventInfos.clear();
        eventInfos.addAll(params);
        Logger.info(TAG, "set experiment event info list, experiment count = " + eventInfos.size());
    }

    /**
     * The same replace-under-lock applies to the map, so getExperiment during a parse sees either
     * the old or the new set.
     */
    synchronized void setExperiments(HashMap<Integer, EventParams> experiments) {
        this.experiments.clear();
        this.experiments.putAll(experiments);
        Logger.info(TAG, "set experiment Map, experiment count = " + this.experiments.size());
    }

    synchronized EventParams getExperiment(int expId) {
        return experiments.get(expId);
    }
}
