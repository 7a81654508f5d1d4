/*
 * Process-wide holder of the experiment machinery. It builds the config, switch table, persistent
 * store, statistics poster and processor, plus an A/B test center, and serves typed flag lookups.
 * Every typed getter asks the A/B test center first and falls back to the switches parsed from the
 * server config. loadConfig fills the A/B center from the repository and then re-parses the stored
 * config text, which writes back into this same instance's processor and switches. The experiment
 * info methods merge processor experiments, A/B center sids and the repository's sap data, keeping
 * only "id_state" values with exactly two parts.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.abtest.center.AbTestCenter;
import app.sdk.abtest.center.AbTestInfo;
import app.sdk.abtest.center.AbTestRepository;
import app.config2.ConfigStore;
import app.config2.SharedConfigStore;
import app.sdk.config.upload.ServerEnvironment;
import app.sdk.platform.debug.DebugFlags;
import app.runtime.core.context.holder.AppContextHolder;

public class ExperimentManager {
    private static final String TAG = "ExperimentManager";

    private final ExperimentSwitches switches;

    private final ExperimentStatisticPoster poster;

    private final ExperimentStatisticProcessor processor;

    private final AbTestCenter abTestCenter;

    /**
     * Volatile so the double-checked test in getInstance sees a fully built instance from other
     * threads.
     */
    private static volatile ExperimentManager sInstance;

    private SwitchConfig config;

    private ConfigStore storage;

    private Context context;

    /**
     * Order matters here: config must exist before the poster and processor take it, and storage
     * must exist before the poster. Building the poster registers a screen receiver and schedules
     * the first flush.
     */
    private ExperimentManager(Context context) {
        // Only the application context is kept, so the singleton does not pin the caller's
        // context.
        this.context = context.getApplicationContext();
        AppContextHolder.attach(this.context);
        initConfig();
        switches = new ExperimentSwitches(this.context);
        storage = new SharedConfigStore(this.context);
        poster = new ExperimentStatisticPoster(this.context, storage, config);
        processor = new ExperimentStatisticProcessor(this.context, config, poster);
        abTestCenter = new AbTestCenter();
    }

    /**
     * The context is used only by the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static ExperimentManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ExperimentManager.class) {
                if (sInstance == null) {
                    sInstance = new ExperimentManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Cache is disabled and upload enabled. The poster and processor receive this same object, and
     * parseVersionConfig later updates it through its setters.
     */
    private void initConfig() {
        SwitchConfig.Builder builder = new SwitchConfig.Builder();
        builder.setCacheEnabled(false);
        builder.setUploadEnabled(true);
        config = builder.build();
    }

    /**
     * Any non-numeric part maps to 0, so "x_3" becomes key (0,3) rather than being skipped.
     */
    private int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The stored config is parsed with the load flag true, so server states and components apply
     * to every experiment, not just immediate ones.
     */
    public void loadConfig() {
        loadSwitchInfos();
        String configString = storage.getSwitchConfig();
        if (!TextUtils.isEmpty(configString)) {
            ExperimentConfigParser.parseConfig(context, configString, true);
        }
    }

    public AbTestCenter getExperimentCenter() {
        return abTestCenter;
    }

    /**
     * A key known to the A/B test center wins even over a parsed switch with the same name.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        if (abTestCenter.hasSwitch(key)) {
            return abTestCenter.getBoolean(key, defaultValue);
        }
        return switches.getBooleanSwitch(key, defaultValue);
    }

    public String getClientId() {
        return storage.getClientId();
    }

    public double getDouble(String key, double defaultValue) {
        if (abTestCenter.hasSwitch(key)) {
            return abTestCenter.getDouble(key, defaultValue);
        }
        return switches.getDoubleSwitch(key, defaultValue);
    }

    ConfigStore getStorage() {
        return storage;
    }

    /**
     * The processor returns null when it holds no experiments, hence the empty list. Sids are
     * split on "_": "12_3" adds key (12,3), while "12" or "1_2_3" are skipped. The contains check
     * stops a key already listed from being added twice.
     */
    public ArrayList<ExperimentKey> getExperimentInfoList() {
        ArrayList<ExperimentKey> infoList = processor.getValidExperimentInfos();
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        ExperimentManager instance = ExperimentManager.getInstance(AppContextHolder.getAppContext());
        List<AbTestInfo> tests = instance.getExperimentCenter().getSwitchInfos();
        for (int i = 0; i < tests.size(); i++) {
            String sid = tests.get(i).getSid();
            String[] infos = sid.split("_");
            if (infos.length == 2) {
                // 只收集符合规则的实验
                ExperimentKey key = new ExperimentKey(parseIntSafe(infos[0]), parseIntSafe(infos[1]));
                if (!infoList.contains(key)) {
                    infoList.add(key);
                }
            }
        }
        // Sap data is expected to be a JSON array of sid strings; if it fails to parse, the keys
        // gathered so far are still returned.
        String sapData = AbTestRepository.getInstance().getSapData();
        JSONArray jSONArray;
        try {
            jSONArray = new JSONArray(sapData);

            for (int i = 0; i < jSONArray.length(); i++) {
                String sid = jSONArray.getString(i);
                String[] infos = sid.split("_");
                if (infos.length == 2) {
                    // 只收集符合规则的实验
                    ExperimentKey key = new ExperimentKey(parseIntSafe(infos[0]), parseIntSafe(infos[1]));
                    if (!infoList.contains(key)) {
                        infoList.add(key);
                    }
                }
            }
        } catch (JSONException e) {
            if (DebugFlags.isDebug()) {
                Log.d(TAG, "ABTest  getExperimentInfoList sapData parse json error");
            }
        }
        return infoList;
    }

    /**
     * The set removes duplicate "code_state" strings across the three sources. The output looks
     * like [["12","3"]], with both parts kept as strings and in HashSet iteration order.
     */
    public String getExperimentInfosJson() {
        HashSet<String> eventKeys = processor.getValidEventKeys();
        //收集abTest的标识
        ExperimentManager instance = ExperimentManager.getInstance(AppContextHolder.getAppContext());
        List<AbTestInfo> tests = instance.getExperimentCenter().getSwitchInfos();
        for (int i = 0; i < tests.size(); i++) {
            String sid = tests.get(i).getSid();
            eventKeys.add(sid);
        }
        JSONArray jSONArray;
        String sapData = AbTestRepository.getInstance().getSapData();
        try {
            jSONArray = new JSONArray(sapData);

            for (int i = 0; i < jSONArray.length(); i++) {
                String sid = jSONArray.getString(i);
                eventKeys.add(sid);
            }
        } catch (JSONException e) {
            if (DebugFlags.isDebug()) {
                Log.d(TAG, "ABTest getExperimentInfos sapData parse json error");
            }
        }
        // Reused for the output, replacing the parsed sap array.
        jSONArray = new JSONArray();
        for (String key : eventKeys) {
            String[] infos = key.split("_");
            if (infos.length == 2) {
                // 只收集符合规则的实验
                JSONArray node = new JSONArray();
                node.put(infos[0]);
                node.put(infos[1]);
                jSONArray.put(node);
            }
        }

        return jSONArray.toString();
    }

    public int getInt(String key, int defaultValue) {
        if (abTestCenter.hasSwitch(key)) {
            return abTestCenter.getInt(key, defaultValue);
        }
        return switches.getIntSwitch(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        if (abTestCenter.hasSwitch(key)) {
            return abTestCenter.getLong(key, defaultValue);
        }
        return switches.getLongSwitch(key, defaultValue);
    }

    /**
     * A/B center entries with a non-empty key and non-null data are put over the switches' raw
     * flags, replacing any flag with the same key.
     */
    public JSONObject getRawFlags() {
        JSONObject rawFlags = switches.getRawFlags();
        List<AbTestInfo> flagsList = abTestCenter.getSwitchInfos();
        for (int i = 0; i < flagsList.size(); i++) {
            AbTestInfo testInfo = flagsList.get(i);
            String flagKey = testInfo.getKey();
            Object flag = testInfo.getData();
            if (!TextUtils.isEmpty(flagKey) && flag != null) {
                try {
                    rawFlags.put(flagKey, flag);
                } catch (JSONException e) {
                    if (DebugFlags.isDebug()) {
                        Log.d(TAG, "ABTest rawFlags put error");
                    }
                }
            }
        }
        return rawFlags;
    }

    public String getCurrentVersion() {
        return storage.getConfVersion();
    }

    public SwitchConfig getConfig() {
        return config;
    }

    ExperimentStatisticProcessor getProcessor() {
        return processor;
    }

    ExperimentSwitches getSwitches() {
        return switches;
    }

    public String getString(String key, String defaultValue) {
        if (abTestCenter.hasSwitch(key)) {
            return abTestCenter.getString(key, defaultValue);
        }
        return switches.getStringSwitch(key, defaultValue);
    }

    /**
     * True when either source defines the key, whatever its value.
     */
    public synchronized boolean isExperimentEnabled(String key) {
        return (switches.hasSwitch(key) || abTestCenter.hasSwitch(key));
    }

    /**
     * Each repository key's JSON becomes one AbTestInfo. A missing version reads as 0, and an
     * entry that is not valid JSON is skipped.
     */
    public void loadSwitchInfos() {
        List<String> keys = AbTestRepository.getInstance().getSwitchKeys();
        for (String key : keys) {
            String json = AbTestRepository.getInstance().getSwitchJson(key);
            try {
                JSONObject instantObject = new JSONObject(json);
                Object data = instantObject.opt("data");
                String sid = instantObject.optString("sid");
                Long version = instantObject.optLong("version");
                String instant = instantObject.optString("instant");
                AbTestInfo switchInfo = new AbTestInfo(sid, key, data, instant, version);
                abTestCenter.addSwitchInfo(switchInfo);
            } catch (JSONException e) {
                if (DebugFlags.isDebug()) {
                    Log.d(TAG, "ABTest switchInfo string parse json error");
                }
            }
        }
    }

    public void setEnvironment(EnvType type) {
        ServerEnvironment.setEnvType(type);
    }

}
