/*
 * Drives BmrpPlugin inside a FlutterEngine, using the DartExecutor's deliver, listen, cancel and
 * getSentMessages to play the Dart side. Calls go in on the method channel and get answers through
 * MethodChannel.Result; check outcomes come back as calls the plugin sends, and download state
 * changes arrive on the event channel as maps collected by sink. System.out is redirected into log
 * for each test so the update client's request text can be read, then restored. Replies and events
 * are posted to the main looper, so helpers idle it and poll before asserting.
 */
package com.baidu.flutterbmrpplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BmrpPluginTest {
    /**
     * Both names must match what the plugin registers, since getHandler, deliver and listen look
     * channels up by these strings.
     */
    private static final String METHODS = "flutter_bmrp_plugin";
    private static final String EVENTS = "flutter_bmrp_plugin_event";

    private final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    private final DartExecutor dart = engine.getDartExecutor();
    private final List<Object> events = new ArrayList<>();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    /**
     * Error codes and end-of-stream markers go into the same list as events, so any unexpected one
     * changes the count that assertEvent checks exactly.
     */
    private final EventChannel.EventSink sink = new EventChannel.EventSink() {
        @Override
        public void success(Object event) {
            events.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            events.add(errorCode);
        }

        @Override
        public void endOfStream() {
            events.add("end");
        }
    };

    @Before
    public void attachAndListen() {
        // Adding the plugin attaches it, which registers both channel handlers; only after that
        // can listen reach the event channel's handler.
        engine.getPlugins().add(new BmrpPlugin());
        dart.listen(EVENTS, null, sink);
        // Autoflush makes each write visible in log at once, so later reads of log see all output
        // so far.
        System.setOut(new PrintStream(log, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /**
     * Takes alternating keys and values; keys must be Strings, and an odd number of arguments
     * throws on the missing last value.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Delivers a call as Dart does and returns its reply: the success value or "notImplemented". */
    private Object call(String method, Object arguments) {
        // Starts as "none" so a call that never replies can be told apart from one answered with
        // success(null).
        Object[] reply = {"none"};
        dart.deliver(METHODS, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Runs tasks posted to the main thread so a reply posted there is captured before the
        // value is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    private void await(BooleanSupplier done) {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so work handed back from other threads runs; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the count-th call native code sends to Dart and returns it. */
    private DartExecutor.Message sent(int count) {
        await(() -> dart.getSentMessages().size() >= count);
        // count is 1-based: sent(2) waits until at least two messages exist and returns the
        // second.
        return dart.getSentMessages().get(count - 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> clientInfo(DartExecutor.Message message) {
        assertEquals(METHODS, message.channel);
        assertEquals("onCompletedCallback", message.method);
        return (Map<String, String>) ((Map<String, Object>) message.arguments).get("clientInfo");
    }

    private void check() {
        // Counts messages already sent, so check() works after earlier checks in the same test and
        // waits for exactly the next one.
        int count = dart.getSentMessages().size() + 1;
        call("checkUpdateWithSettings", map("OsName", "android", "TypeId", "7"));
        sent(count);
    }

    private void assertEvent(int count, String state) {
        await(() -> events.size() >= count);
        assertEquals(count, events.size());
        // Equality is exact: an extra event, or one with a different id, state or progress, fails
        // here.
        assertEquals(map("downloadId", 1L, "state", state, "progress", 0), events.get(count - 1));
    }

    @Test
    public void attachSetsBothChannelsAndDetachClearsThemAndStopsAutoCheck() {
        assertNotNull(dart.getHandler(METHODS));
        assertNotNull(dart.getHandler(EVENTS));
        // With intervalHour "1" the first check goes out at once and one hour of looper time
        // triggers a second; after removal three more hours add nothing, so the repeat stops with
        // detach.
        call("checkUpdateWithParams", map("OsName", "android", "TypeId", "7", "intervalHour", "1"));
        sent(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals("onCompletedCallback", sent(2).method);

        engine.getPlugins().remove(BmrpPlugin.class);
        assertNull(dart.getHandler(METHODS));
        assertNull(dart.getHandler(EVENTS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertEquals(2, dart.getSentMessages().size());
    }

    @Test
    public void unknownMethodAnswersNotImplemented() {
        assertEquals("notImplemented", call("upgradeNow", null));
        // pauseDownload is a known method, so it answers success(null) even with nothing
        // downloading.
        assertNull(call("pauseDownload", null));
    }

    @Test
    public void checkUpdateWithParamsChecksOnlyWithIntervalHourAndAppliesEveryKey() {
        call("setSysoLog", map("isSysoLog", true));
        // This call holds no intervalHour and sends nothing; the next call, with only
        // intervalHour, checks using the keys given here too, so parameters accumulate across
        // calls.
        call("checkUpdateWithParams", map("OsName", "android", "TypeId", "7", "From", "store", "channel", "web"));
        call("checkUpdateWithParams", map("intervalHour", "1"));
        Map<String, String> info = clientInfo(sent(1));
        assertEquals("0", info.get("mStatus"));
        assertEquals("com.baidu.xiuxiu", info.get("mPackageName"));
        assertEquals(map(), ((Map<?, ?>) dart.getSentMessages().get(0).arguments).get("ruleInfo"));
        String request = log.toString();
        // The request text is readable because setSysoLog(true) above sends the client's log to
        // System.out.
        assertTrue(request, request.contains("check os=android type=7 from=store"));
        assertTrue(request, request.contains("channel=web") && request.contains("intervalHour=1"));

        // Cancelling the automatic check stops the hourly repeat, so three hours later only the
        // first message exists.
        call("cancelAutoCheck", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertEquals(1, dart.getSentMessages().size());
    }

    @Test
    public void setSysoLogSwitchesTheSdkLogToSystemOut() {
        call("setSysoLog", map("isSysoLog", false));
        check();
        // With logging to System.out switched off, the check writes nothing there.
        assertEquals("", log.toString());
        call("setSysoLog", map("isSysoLog", true));
        check();
        assertTrue(log.toString(), log.toString().startsWith("ClientUpdater: check os=android type=7"));
    }

    @Test
    public void checkUpdateWithSettingsAlwaysChecksAndFailsWithoutOsNameAndTypeId() {
        // Without OsName and TypeId the check still runs and reports through onErrorCallback with
        // a JSON error string rather than a completed call.
        call("checkUpdateWithSettings", null);
        DartExecutor.Message error = sent(1);
        assertEquals("onErrorCallback", error.method);
        assertEquals("{\"error\":\"OsName and TypeId must be set\"}", ((Map<?, ?>) error.arguments).get("json"));

        call("checkUpdateWithSettings", map("OsName", "android", "TypeId", "7", "VersionCode", "12", "VersionName", "1.2"));
        Map<String, String> info = clientInfo(sent(2));
        assertEquals("12", info.get("mVercode"));
        assertEquals("1.2", info.get("mVername"));
    }

    @Test
    public void startDownloadAfterCheckSendsItsChangesToDart() {
        // A download started before any check produces no event; only the one after check()
        // counts, even with an empty savedPath.
        call("startDownload", map("savedPath", "/sdcard/app.apk"));
        check();
        call("startDownload", map("savedPath", "", "isQuietDownload", true));
        assertEvent(1, "DOWNLOADING");
    }

    @Test
    public void startPatchDownloadAfterCheckSendsItsChangesToDart() {
        // As with startDownload, a patch download before a check sends nothing.
        call("startPatchDownload", null);
        check();
        call("startPatchDownload", map("savedPath", "/sdcard/patch"));
        assertEvent(1, "DOWNLOADING");
    }

    @Test
    public void pauseResumeAndCancelActOnlyInTheRightState() {
        // Before a check there is nothing to pause, resume or cancel, so these three add no
        // events; later, resume while downloading and pause while paused are likewise ignored.
        call("pauseDownload", null);
        call("resumeDownload", null);
        call("cancelDownload", null);
        check();
        call("startDownload", null);
        assertEvent(1, "DOWNLOADING");
        call("resumeDownload", null);
        call("pauseDownload", null);
        assertEvent(2, "PAUSE");
        call("pauseDownload", null);
        call("resumeDownload", null);
        assertEvent(3, "DOWNLOADING");

        // With the listener cancelled no event reaches sink, so the count stays at three.
        dart.cancel(EVENTS, null);
        call("pauseDownload", null);
        assertEquals(3, events.size());

        dart.listen(EVENTS, null, sink);
        // After listening again, cancel reports CANCEL, and once cancelled, pause, resume and
        // cancel all do nothing.
        call("cancelDownload", null);
        assertEvent(4, "CANCEL");
        call("pauseDownload", null);
        call("resumeDownload", null);
        call("cancelDownload", null);
        assertEquals(4, events.size());
    }
}
