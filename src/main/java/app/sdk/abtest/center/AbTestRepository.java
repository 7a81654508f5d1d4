/*
 * A singleton that reads stored ab-test data through PrefsHelper. It looks up the named preference
 * files on every call and does not cache them.
 */
package app.sdk.abtest.center;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import common.prefs.PrefsHelper;

/**
 * The app's stored ab-test data, kept in its preferences: "abtest_switch" maps each switch key to
 * its JSON ({"sid", "data", "instant", "version"}), and "abtest_sap" holds the sap experiment ids
 * as a JSON array under "sap_data".
 */
public class AbTestRepository {
    private static final AbTestRepository INSTANCE = new AbTestRepository();

    public static AbTestRepository getInstance() {
        return INSTANCE;
    }

    private SharedPreferences switches() {
        return PrefsHelper.getPreferences("abtest_switch", Context.MODE_PRIVATE);
    }

    public String getSapData() {
        // Returns "[]" when nothing is stored, so a caller that parses it as a JSON array gets an
        // empty array.
        return PrefsHelper.getPreferences("abtest_sap", Context.MODE_PRIVATE).getString("sap_data", "[]");
    }

    public List<String> getSwitchKeys() {
        // A copy of every key in the switch file, in no set order.
        return new ArrayList<>(switches().getAll().keySet());
    }

    public String getSwitchJson(String key) {
        // An unknown key gives "{}", so a caller that parses it gets an empty JSON object.
        return switches().getString(key, "{}");
    }
}
