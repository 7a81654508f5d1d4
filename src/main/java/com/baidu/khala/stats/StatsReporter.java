/*
 * report looks up the analytics service on each call and, if it is found, builds one JSON object
 * from the four parts and sends its text under the event id.
 */
package com.baidu.khala.stats;

import com.baidu.ubc.UBCManager;

import d.a.service.ServiceKey;
import d.a.service.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a statistics event to the analytics service registered as ubc/UBC. The event value is a
 * JSON object of the type, the value, the content and the extra fields.
 */
public final class StatsReporter {
    public static final StatsReporter instance = new StatsReporter();

    private StatsReporter() {
    }

    public final void report(String id, String type, JSONObject content, String value, JSONObject ext) {
        UBCManager ubc = ServiceLocator.lookup(new ServiceKey("ubc", "UBC"));
        // With no service registered, the event is dropped without an error.
        if (ubc == null) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("value", value);
            // org.json's put with a null value removes the key, so a null part is left out of the
            // JSON instead of being written as null.
            event.put("content", content);
            event.put("ext", ext);
        } catch (JSONException e) {
            // The field names are constant, so this is reached only for a value org.json rejects,
            // such as a NaN or infinite number.
            throw new IllegalArgumentException(e);
        }
        ubc.onEvent(id, event.toString());
    }
}
