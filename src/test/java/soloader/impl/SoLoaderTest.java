/*
 * Exercises SoLoader end to end. It compiles a tiny real shared library with gcc, serves zips of
 * it from a local NanoHTTPD server, and lists them in an so_list.json asset read through a custom
 * AssetManager. setUp resets the SoLoader singleton so each test gets a fresh instance bound to
 * its own context. The Recorder listener turns each callback into a string, so a whole load can be
 * compared as an ordered event list. Tests cover a first download followed by an installed load,
 * fallback to a server list, early exits, and bad downloads that must leave the install directory
 * empty.
 */
package soloader.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Build;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soloader.impl.SoLoader.LoadStatus;
import soloader.impl.SoLoader.SoFile;

@RunWith(RobolectricTestRunner.class)
public class SoLoaderTest {

    /**
     * Zip bodies keyed by request path; a path missing from the map gets a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Counts every request the server receives, so a test can prove a later load downloaded
     * nothing.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the /held.zip request open until a test or tearDown counts it down, which keeps that
     * load running.
     */
    private final CountDownLatch releaseHeld = new CountDownLatch(1);
    private NanoHTTPD server;
    private File tmp;
    private Context context;

    @Before
    public void setUp() throws Exception {
        tmp = Files.createTempDirectory("soloader").toFile();
        File source = new File(tmp, "demo.c");
        Files.writeString(source.toPath(), "int demo_answer(void) { return 42; }\n");
        File built = new File(tmp, "libdemo.so");
        // gcc must be on the path; a nonzero exit fails setUp before any test runs.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", built.getPath(), source.getPath())
                .inheritIO().start();
        assertEquals("gcc -shared", 0, gcc.waitFor());
        byte[] library = Files.readAllBytes(built.toPath());
        // Bytes that zip and checksum correctly but are not a library, used for the notlib case.
        byte[] text = "not a library".getBytes(StandardCharsets.UTF_8);

        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                requests.incrementAndGet();
                try {
                    if (session.getUri().equals("/held.zip")) {
                        // The wait is capped at 30 seconds, so a latch that is never released
                        // cannot block this handler indefinitely.
                        releaseHeld.await(30, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                byte[] body = served.get(session.getUri());
                return body == null
                        ? newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none")
                        : newFixedLengthResponse(Response.Status.OK, "application/zip",
                        new ByteArrayInputStream(body), body.length);
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);

        // The entries use getListeningPort, so they are built only after the server has started.
        JSONObject list = new JSONObject();
        // demo is a valid library. gone and held are listed but not served, so they get a 404.
        // mismatch is listed with a fixed checksum rather than one computed from its content.
        // unsafe stores its library under a path that leaves the target directory. notlib holds
        // plain text.
        entry(list, "demo", "libdemo.so", library, md5(library));
        entry(list, "gone", null, null, md5(library));
        entry(list, "held", null, null, md5(library));
        entry(list, "mismatch", "libmismatch.so", library, "00000000000000000000000000000000");
        entry(list, "unsafe", "../libunsafe.so", library, md5(library));
        entry(list, "notlib", "libnotlib.so", text, md5(text));

        // The list is read as an asset; the package holding it is made here, as the build makes the app's.
        File apk = new File(tmp, "assets.apk");
        Files.write(apk.toPath(), zip("assets/so_list.json", list.toString().getBytes(StandardCharsets.UTF_8)));
        // The AssetManager constructor and addAssetPath are reached by reflection. The zip's
        // assets/ folder then becomes readable through this manager.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // The wrapper returns itself as the application context, so a call for the application
        // context still reaches these assets.
        context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        // SoLoader is a process-wide singleton; each test starts with a new one for its own app.
        java.lang.reflect.Field instance = SoLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new loader.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Released first, so a handler still waiting on /held.zip can return.
        releaseHeld.countDown();
        server.stop();
    }

    private void entry(JSONObject list, String name, String zipEntry, byte[] content, String md5)
            throws Exception {
        // A null zipEntry lists the name without serving anything, so its download gets a 404.
        if (zipEntry != null) {
            served.put("/" + name + ".zip", zip(zipEntry, content));
        }
        // Each name maps to an array of per-ABI entries; Build.CPU_ABI makes the single entry
        // match the ABI the test runs on.
        list.put(name, new JSONArray()
                .put(new JSONObject().put("abi", Build.CPU_ABI)
                        .put("url", "http://127.0.0.1:" + server.getListeningPort() + "/" + name + ".zip")
                        .put("md5", md5)));
    }

    private static byte[] zip(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] content) throws Exception {
        // The digest is read as an unsigned number and padded to 32 hex digits, so a digest with
        // leading zero bytes keeps its full length.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    private SoLoader loader() {
        // The list name is a path inside the assets, matching the file put in the asset zip.
        return SoLoader.getInstance(context).setSoUrl("so_list.json");
    }

    @Test
    public void firstLoadDownloadsInstallsAndLoadsThenSecondLoadUsesInstalledLibrary() throws Exception {
        SoLoader loader = loader();
        SoFile first = new SoFile("demo");
        assertFalse(loader.hasSo(first));

        Recorder download = new Recorder();
        loader.load(download, download, first);
        // The full order is asserted: the check says a download is needed, stage 2 comes before
        // result 0, then install, ready and load. onStart comes after the load, and
        // FILE_DOWNLOADED is last.
        assertEquals(Arrays.asList("checked true", "download", "stage 2", "result 0", "installed",
                "ready", "loaded", "start", "FILE_DOWNLOADED"), download.await());
        File installed = new File(loader.getSoDirPath(), "libdemo.so");
        assertTrue(loader.hasSo(first));
        assertEquals(installed.getAbsolutePath(), first.getPath());
        // The install directory holds only the library, so the downloaded zip is not left there.
        assertArrayEquals(new String[]{"libdemo.so"}, installed.getParentFile().list());

        Recorder again = new Recorder();
        // The second load names the file as libdemo.so rather than demo. It is found installed, so
        // it loads without downloading, and the request count stays at one.
        loader.load(again, again, new SoFile("libdemo.so"));
        assertEquals(Arrays.asList("stage 1", "checked false", "ready", "loaded", "start",
                "NO_DOWNLOAD_FILES"), again.await());
        assertEquals(1, requests.get());
    }

    @Test
    public void aLibraryMissingFromTheAssetsIsFetchedFromTheServerListAndOneMissingFromBothEnds() throws Exception {
        byte[] library = Files.readAllBytes(new File(tmp, "libdemo.so").toPath());
        // remote is missing from the asset list; only the server list at /list names it, pointing
        // at a zip whose entry is libremote.so.
        served.put("/remote.zip", zip("libremote.so", library));
        String base = "http://127.0.0.1:" + server.getListeningPort();
        // The server list answers with error_no 0 and an array under result.data, each item
        // holding a name, url and md5.
        served.put("/list", new JSONObject().put("error_no", 0).put("result", new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("name", "remote").put("url", base + "/remote.zip")
                        .put("md5", md5(library))))).toString().getBytes(StandardCharsets.UTF_8));
        // setConfigUrl gives the loader the server list to consult when the asset list lacks a
        // name.
        SoLoader loader = loader().setConfigUrl(base + "/list");

        SoFile remote = new SoFile("remote");
        Recorder download = new Recorder();
        loader.load(download, download, remote);
        assertEquals("FILE_DOWNLOADED", download.await().get(download.events.size() - 1));
        assertTrue(loader.hasSo(remote));

        // The server list does not name this library either: the load ends all the same.
        Recorder absent = new Recorder();
        loader.load(absent, absent, new SoFile("absent"));
        List<String> events = absent.await();
        // The event list is the failure message, so a missing error -2 shows every event that did
        // arrive.
        assertTrue(events.toString(), events.contains("error -2"));
        assertEquals("NO_DOWNLOAD_FILES", events.get(events.size() - 1));
    }

    @Test
    public void loadWithoutFilesOrListOrWhileTheSameTaskRunsFinishesAtOnce() throws Exception {
        Recorder noFiles = new Recorder();
        // Events are read without await, so these early endings are reported before load returns.
        // With no files given, the load ends with NO_SO_FILES.
        SoLoader.getInstance(context).load(noFiles, noFiles);
        assertEquals(Arrays.asList("start", "NO_SO_FILES"), noFiles.events);

        Recorder noList = new Recorder();
        // No setSoUrl call was made yet, so there is no list to look the file up in, and the load
        // ends with INVALID_PATH.
        SoLoader.getInstance(context).load(noList, noList, new SoFile("demo"));
        assertEquals(Arrays.asList("start", "INVALID_PATH"), noList.events);

        Recorder running = new Recorder();
        // The first held load waits on the server, so a second load of the same file while it runs
        // is refused with TASK_ON_RUNNING.
        loader().load(running, running, new SoFile("held"));
        Recorder second = new Recorder();
        loader().load(second, second, new SoFile("held"));
        assertEquals(Arrays.asList("start", "TASK_ON_RUNNING"), second.events);
        releaseHeld.countDown();
        // Waiting lets the first load end before tearDown stops the server.
        running.await();
    }

    @Test
    public void failedDownloadBadChecksumUnsafeZipAndNonLibraryLeaveNothingInstalled() throws Exception {
        SoLoader loader = loader();
        // Each case pairs a listed name with the error code its load must report.
        String[][] cases = {{"gone", "-4"}, {"mismatch", "-6"}, {"unsafe", "-5"}, {"notlib", "-1"}};
        for (String[] badCase : cases) {
            SoFile file = new SoFile(badCase[0]);
            Recorder recorder = new Recorder();
            loader.load(recorder, recorder, file);
            List<String> events = recorder.await();
            assertTrue(badCase[0] + events, events.contains("error " + badCase[1]));
            // Even a failed load finishes with FILE_DOWNLOADED as its status.
            assertEquals("FILE_DOWNLOADED", events.get(events.size() - 1));
            assertFalse(loader.hasSo(file));
            // The install directory stays empty after each case, so no case leaves a file behind
            // for the next.
            assertEquals(badCase[0], 0, new File(loader.getSoDirPath()).list().length);
        }
    }

    /**
     * Records callbacks as strings in call order. It is passed as both the listener and the
     * callback of load, and NoOpCallback supplies the callbacks it does not override.
     */
    private static class Recorder extends NoOpCallback implements SoLoader.LoadListener {

        /**
         * Callbacks can arrive from other threads, so the list is synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final CountDownLatch finished = new CountDownLatch(1);

        List<String> await() throws InterruptedException {
            // Fails the test if onFinish has not run within 30 seconds, instead of waiting
            // forever.
            assertTrue("load finished", finished.await(30, TimeUnit.SECONDS));
            return events;
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onError(SoFile soFile, int code, String error) {
            events.add("error " + code);
        }

        @Override
        public void onSkipped(SoFile soFile) {
            events.add("skipped");
        }

        @Override
        public void onMd5Start(int phase, SoFile file) {
            events.add("stage " + phase);
        }

        @Override
        public void onFileChecked(SoFile soFile, boolean needDownload) {
            events.add("checked " + needDownload);
        }

        @Override
        public void onDownloadStart(SoFile file) {
            events.add("download");
        }

        @Override
        public void onDownloadResult(int returnCode, SoFile soFile) {
            events.add("result " + returnCode);
        }

        @Override
        public void onSoReady(SoFile soFile) {
            events.add("ready");
        }

        @Override
        public void onDownloadSucceeded(SoFile file, long timeSpent) {
            events.add("installed");
        }

        @Override
        public void onLoadedFromCache(SoFile soFile) {
            events.add("loaded");
        }

        @Override
        public void onFinish(LoadStatus status) {
            events.add(status.name());
            // onFinish is the only callback that releases await, so it must be the last event a
            // load reports.
            finished.countDown();
        }
    }
}
