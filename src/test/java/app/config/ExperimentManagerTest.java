/*
 * Robolectric tests for ExperimentManager that store configuration in shared preferences and check
 * typed switch values, the experiment list and statistics upload. A local NanoHTTPD server on a
 * random port receives uploads, gunzips each body and records the path with the rows, replying
 * with the status the test sets. Each test clears the singleton reflectively so getInstance builds
 * a fresh manager, and points both upload addresses at the server through system properties.
 * Uploads finish on other threads, so tests poll with await while idling the main looper.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.stats.FileCacheWriter;
import app.stats.cache.StatItem;
import app.util.FileUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    /**
     * An expiry the manager treats as not yet reached, unlike the expiry 1 dropped in the list
     * test.
     */
    private static final long FUTURE = 4102444800L;
    /**
     * The row written for StatItem(1, 12, "k", "v", 1000L), checked in both the cache file and the
     * upload body.
     */
    private static final String ROW = "[[1,12,\"k\",\"v\",1000]]";

    /**
     * Written by server threads and read by the test thread, hence a copy-on-write list and a
     * volatile status.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.OK;
    private Application app;
    private NanoHTTPD server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing sInstance makes getInstance build a manager that reads the preferences this
        // test writes.
        Field instance = ExperimentManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    // Reads exactly content-length bytes; a missing header makes parseInt throw,
                    // so the request answers 400 and is not recorded.
                    byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                    new DataInputStream(session.getInputStream()).readFully(body);
                    // A body that is not gzip also ends in 400.
                    byte[] rows = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                    // Recorded as the path, a space and the rows, e.g. "/online " followed by ROW.
                    requests.add(session.getUri() + " " + new String(rows, StandardCharsets.UTF_8));
                    return newFixedLengthResponse(status, "text/plain", "");
                } catch (Exception e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "");
                }
            }
        };
        // Port 0 lets the system pick a free port, read back by getListeningPort; true runs the
        // server threads as daemons.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String base = "http://127.0.0.1:" + server.getListeningPort();
        // The upload address for each environment comes from these properties, as the environment
        // test confirms.
        System.setProperty("abtest.upload.online", base + "/online");
        System.setProperty("abtest.upload.qa", base + "/qa");
    }

    @After
    public void tearDown() {
        server.stop();
        // Puts the environment back to ONLINE in case a test switched it to QA.
        ExperimentManager.getInstance(app).setEnvironment(EnvType.ONLINE);
    }

    /**
     * values is inserted as raw text, so it must itself be JSON object text.
     */
    private static String exp(int id, long expire, boolean upload, int key, String values) {
        return "{\"exp_id\":" + id + ",\"expired_time\":" + expire + ",\"is_upload\":" + upload
                + ",\"components_key\":" + key + ",\"components_values\":" + values + ",\"events\":[\"e\"]}";
    }

    private static String config(int version, String... exps) {
        // upload_interval and grit_intval are seconds and log_size bytes, as the 30000, 60000 and
        // 2048 in the first test show.
        return "{\"version\":" + version + ",\"upload_interval\":30,\"grit_intval\":60,\"log_size\":2048,"
                + "\"client_id\":\"cid\",\"exps\":[" + String.join(",", exps) + "]}";
    }

    private ExperimentManager load(String config) {
        // commit rather than apply, so the value is written before loadConfig runs.
        app.getSharedPreferences("abtesting", 0).edit().putString("switch_config", config).commit();
        ExperimentManager manager = ExperimentManager.getInstance(app);
        manager.loadConfig();
        return manager;
    }

    private void abTest(String key, String json) {
        // Each entry's sid is an id and key pair such as "20_1", becoming ExperimentKey(20, 1),
        // and its data overrides the config's value for that key.
        app.getSharedPreferences("abtest_switch", 0).edit().putString(key, json).commit();
    }

    private File statisticsDir() {
        return new File(app.getFilesDir(), "abstatistic");
    }

    private String[] bakFiles() {
        // Files waiting to upload end in .bak; list returns null when the directory is missing,
        // which counts as none.
        String[] names = statisticsDir().list((dir, name) -> name.endsWith(".bak"));
        return names != null ? names : new String[0];
    }

    private FileCacheWriter writer(ExperimentManager manager) throws Exception {
        // The writer shares the manager's own poster, so its files reach the manager's upload
        // path.
        Field poster = ExperimentManager.class.getDeclaredField("poster");
        poster.setAccessible(true);
        return new FileCacheWriter(app, (ExperimentStatisticPoster) poster.get(manager));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times 20 ms apart, about 10 s, idling the main looper each round so
        // posted work runs; the final assertTrue fails on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void storedConfigGivesTypedSwitchesWithAbTestWinning() throws Exception {
        abTest("count", "{\"sid\":\"20_1\",\"data\":9}");
        abTest("abText", "{\"sid\":\"21_1\",\"data\":\"12.9\"}");
        ExperimentManager manager = load(config(3,
                exp(12, FUTURE, true, 3, "{\"flag\":true,\"count\":\"7\",\"ratio\":\"2.5\",\"name\":5,\"text\":\"x\"}")));

        assertTrue(manager.getBoolean("flag", false));
        // A number is no boolean, so name 5 gives false, yet getInt and getString below convert
        // it.
        assertFalse(manager.getBoolean("name", false));
        // count comes from abtest_switch as 9, overriding the config's "7".
        assertEquals(9, manager.getInt("count", 0));
        assertEquals(2.5, manager.getDouble("ratio", 0), 0);
        // getLong truncates 2.5 to 2.
        assertEquals(2L, manager.getLong("ratio", 0));
        assertEquals(5, manager.getInt("name", 0));
        assertEquals("5", manager.getString("name", ""));
        // The app configures debug mode at start, where a value that does not parse throws.
        assertThrows(ClassCastException.class, () -> manager.getInt("text", 4));
        assertEquals(6L, manager.getLong("missing", 6));
        // The string "12.9" gives 12 for getLong and 12.9 for getDouble, while getInt throws.
        assertEquals(12L, manager.getLong("abText", 0));
        assertEquals(12.9, manager.getDouble("abText", 0), 0);
        assertThrows(ClassCastException.class, () -> manager.getInt("abText", 8));
        assertFalse(manager.getBoolean("abText", false));
        assertEquals(9, manager.getRawFlags().getInt("count"));
        assertTrue(manager.getRawFlags().getBoolean("flag"));
        // Keys from either source count as enabled experiments.
        assertTrue(manager.isExperimentEnabled("count") && manager.isExperimentEnabled("flag"));
        assertFalse(manager.isExperimentEnabled("missing"));
        assertEquals("3", manager.getCurrentVersion());
        assertEquals("cid", manager.getClientId());
        // Config seconds become milliseconds: 30 gives 30000.
        assertEquals(30000L, manager.getConfig().getIntervalMillis());
        assertEquals(60000L, manager.getConfig().getMaxAgeMillis());
        assertEquals(2048, manager.getConfig().getMaxBytes());
    }

    @Test
    public void malformedOrEmptyConfigChangesNothing() {
        ExperimentManager manager = load(config(3, exp(12, FUTURE, true, 3, "{\"flag\":true}")));
        // Unparsable JSON, an empty string and a config whose only experiment has just an exp_id
        // each leave the loaded state as it was.
        for (String bad : new String[] {"{bad", "", config(3, "{\"exp_id\":13}")}) {
            app.getSharedPreferences("abtesting", 0).edit().putString("switch_config", bad).commit();
            manager.loadConfig();
            assertTrue(manager.getBoolean("flag", false));
            assertEquals("3", manager.getCurrentVersion());
            // Experiment info is an array of [id, key] string pairs.
            assertEquals("[[\"12\",\"3\"]]", manager.getExperimentInfosJson());
        }
    }

    @Test
    public void experimentListHoldsValidExperimentsAbTestAndSapIdsOnce() throws Exception {
        abTest("a", "{\"sid\":\"20_1\",\"data\":1}");
        abTest("b", "{\"sid\":\"12_3\",\"data\":2}");
        // "7" lacks the id_key form and is left out; "12_3" repeats config experiment 12 with key
        // 3.
        abTest("c", "{\"sid\":\"7\",\"data\":3}");
        // "30_2" adds an entry, "12_3" is another repeat and "1_2_3" has three parts and is left
        // out.
        app.getSharedPreferences("abtest_sap", 0).edit().putString("sap_data", "[\"30_2\",\"12_3\",\"1_2_3\"]").commit();
        // Experiment 13 has expired and 14 has is_upload false, so only 12 comes from the config.
        ExperimentManager manager = load(config(3, exp(12, FUTURE, true, 3, "{}"),
                exp(13, 1, true, 1, "{}"), exp(14, FUTURE, false, 1, "{}")));

        List<ExperimentKey> keys = manager.getExperimentInfoList();
        assertEquals(3, keys.size());
        assertTrue(keys.containsAll(List.of(new ExperimentKey(12, 3), new ExperimentKey(20, 1), new ExperimentKey(30, 2))));
        JSONArray json = new JSONArray(manager.getExperimentInfosJson());
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < json.length(); i++) {
            ids.add(json.getJSONArray(i).getString(0) + "_" + json.getJSONArray(i).getString(1));
        }
        assertEquals(Set.of("12_3", "20_1", "30_2"), ids);
        // Three distinct ids in an array of length 3 proves each appears once.
        assertEquals(3, json.length());
    }

    @Test
    public void timedFlushRepeatsEachPeriodAndScreenOnAfterMaxAgeFlushesAtOnce() throws Exception {
        ExperimentManager manager = load(config(3));
        // Lets work the manager posted while loading run before anything is written.
        shadowOf(Looper.getMainLooper()).idle();
        FileCacheWriter writer = writer(manager);
        File file = new File(statisticsDir(), "cid");
        for (int flush = 1; flush <= 2; flush++) {
            // The cache file is named after the client id "cid" from the config.
            writer.enqueue(List.of(new StatItem(1, 12, "k", "v", 1000L)), false);
            await(file::exists);
            assertEquals(ROW, FileUtils.readFileToString(file, true));
            assertEquals(0, bakFiles().length);
            // Advancing the looper 60 s fires the scheduled flush, after which the file is gone
            // and no .bak remains.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            int uploads = flush;
            // uploads copies flush because the lambda needs an effectively final variable.
            await(() -> requests.size() == uploads && bakFiles().length == 0);
            assertEquals("/online " + ROW, requests.get(flush - 1));
            assertFalse(file.exists());
        }
        // A successful upload records a last upload time.
        assertTrue(manager.getStorage().getLastUploadTime() > 0);

        writer.enqueue(List.of(new StatItem(1, 12, "k", "v", 1000L)), false);
        await(file::exists);
        // A last upload time of 1 is older than the max age, so the screen-on broadcast uploads at
        // once without advancing the clock.
        manager.getStorage().setLastUploadTime(1L);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> requests.size() == 3 && bakFiles().length == 0);
    }

    @Test
    public void uploadKeepsFilesWhileDisabledOrRefusedAndRemovesThemOnceAccepted() throws Exception {
        ExperimentManager manager = ExperimentManager.getInstance(app);
        // With a 1-byte limit every write exceeds it, so the row lands in a .bak file straight
        // away.
        manager.getConfig().setMaxBytes(1);
        manager.getConfig().setUploadEnabled(false);
        writer(manager).enqueue(List.of(new StatItem(1, 12, "k", "v", 1000L)), false);
        await(() -> bakFiles().length == 1);
        assertTrue(bakFiles()[0].startsWith("1234_"));
        // Waiting and idling without any request shows nothing uploads while uploading is
        // disabled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests.size());

        manager.getConfig().setUploadEnabled(true);
        // A 500 reply leaves the .bak file in place for the next flush.
        status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
        manager.getProcessor().flushStatistics();
        await(() -> !requests.isEmpty());
        assertEquals(1, bakFiles().length);
        status = NanoHTTPD.Response.Status.OK;
        manager.getProcessor().flushStatistics();
        await(() -> bakFiles().length == 0);
        assertEquals("/online " + ROW, requests.get(requests.size() - 1));
    }

    @Test
    public void environmentChoosesUploadAddress() throws Exception {
        ExperimentManager manager = ExperimentManager.getInstance(app);
        manager.getConfig().setMaxBytes(1);
        FileCacheWriter writer = writer(manager);
        // QA sends to /qa; switching back to ONLINE sends the next file to /online.
        manager.setEnvironment(EnvType.QA);
        writer.enqueue(List.of(new StatItem(1, 12, "k", "v", 1000L)), false);
        await(() -> requests.size() == 1 && bakFiles().length == 0);
        manager.setEnvironment(EnvType.ONLINE);
        writer.enqueue(List.of(new StatItem(1, 12, "k", "v", 1000L)), false);
        await(() -> requests.size() == 2 && bakFiles().length == 0);
        assertEquals("/qa " + ROW, requests.get(0));
        assertEquals("/online " + ROW, requests.get(1));
    }
}
