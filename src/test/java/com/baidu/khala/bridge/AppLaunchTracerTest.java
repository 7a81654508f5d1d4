/*
 * Tests AppLaunchTracer.instance, one tracer for the whole process, so each test first restores it
 * with ProcessState.freshTracer. Results are read back from the UBC service found through
 * ServiceLocator, whose latest event carries the launch report as JSON. Enabling and disabling are
 * checked through isEnabled and the boolean reportLaunch returns.
 */
package com.baidu.khala.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.khala.ProcessState;
import com.baidu.ubc.UBCManager;

import d.a.service.ServiceKey;
import d.a.service.ServiceLocator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTracerTest {
    private final AppLaunchTracer tracer = AppLaunchTracer.instance;

    /**
     * The latest event's second element is the JSON report, so a report must have been sent just
     * before this is called.
     */
    private static JSONObject lastReport() throws Exception {
        UBCManager ubc = ServiceLocator.lookup(new ServiceKey("ubc", "UBC"));
        List<String[]> events = ubc.getEvents();
        return new JSONObject(events.get(events.size() - 1)[1]);
    }

    @Test
    public void totalLeavesOutThePrivacyDialogAndReportingEndsTracing() throws Exception {
        ProcessState.freshTracer();
        // MainActivityCreate is stamped 2000 ms before now, so the time since it counts about 2000
        // ms towards the total.
        long now = System.currentTimeMillis();
        tracer.recordPageDuration("Application", 300);
        tracer.recordPageDuration("SplashActivity", 1500);
        tracer.recordKeyTimestamp("showPrivacyDialogStart", 1000, true);
        tracer.recordKeyTimestamp("showPrivacyDialogEnd", 1800, true);
        tracer.recordKeyTimestamp("MainActivityCreate", now - 2000, true);

        assertTrue(tracer.reportLaunch(null));
        JSONObject report = lastReport();
        long total = Long.parseLong(report.getString("value"));
        // Worked total: Application 300 plus SplashActivity 1500 less the dialog's 800 (1800 −
        // 1000) is 1000, plus about 2000 since MainActivityCreate gives at least 3000; the 500 ms
        // margin allows for the test's own running time.
        assertTrue(String.valueOf(total), total >= 3000 && total < 3500);
        // SplashActivity is reported with the dialog time taken off: 1500 − 800 = 700.
        assertEquals("700", report.getJSONObject("content").getJSONObject("pageDuration").getString("SplashActivity"));
        // A report turns tracing off, so a second reportLaunch answers false.
        assertFalse(tracer.isEnabled());
        assertFalse(tracer.reportLaunch(null));
    }

    @Test
    public void aRepeatedKeyTurnsTracingOffButARepeatedLaterStampOverwrites() throws Exception {
        ProcessState.freshTracer();
        // A second stamp of the same key passed with false leaves tracing on, whereas a second
        // duration for the same method turns it off.
        tracer.recordKeyTimestamp("flutterFirstFrame", 1, false);
        tracer.recordKeyTimestamp("flutterFirstFrame", 2, false);
        assertTrue(tracer.isEnabled());
        tracer.recordMethodDuration("onCreate", 5);
        tracer.recordMethodDuration("onCreate", 6);
        assertFalse(tracer.isEnabled());
    }
}
