/*
 * Each test starts a MainActivity, takes its engine's DartExecutor and delivers method calls on
 * main_channel as Dart would, capturing the answer in a Reply. Some methods answer from another
 * thread by posting to the main looper, so await pumps that looper until the reply lands. Device
 * effects such as started activities, broadcasts, installed packages, vibration and storage are
 * set up and read through Robolectric shadows. startMain resets static state left by earlier tests
 * before building the activity, and endMain destroys it, so each test sees exactly one live
 * activity.
 */
package com.baidu.khala.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.baidu.down.manage.Download;
import com.baidu.down.manage.DownloadManager;
import com.baidu.khala.MainActivity;
import com.baidu.khala.ProcessState;
import com.baidu.khala.device.DeviceInfoCache;
import com.baidu.khala.privacy.PrivacyManager;
import com.baidu.khala.server.http.FileUtils;
import com.baidu.ubc.UBCManager;

import d.a.service.ServiceKey;
import d.a.service.ServiceLocator;
import fi.iki.elonen.NanoHTTPD;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeMethodHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in startMain and ended in endMain, once per test.
     */
    private ActivityController<MainActivity> main;
    private DartExecutor dart;

    /** What Dart is answered: the value, "code|message" for an error. */
    private static final class Reply implements MethodChannel.Result {
        /**
         * volatile because the handler may answer from a worker thread while await polls on the
         * test thread; value is written before done, so once done is seen the value is in place.
         */
        volatile boolean done;
        volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode + "|" + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            // value stays null here, so an unimplemented method awaits to null.
            done = true;
        }
    }

    @Before
    public void startMain() throws Exception {
        // Reset so this activity's start counts from zero started activities.
        ProcessState.noStartedActivities();
        // FileProvider keeps the roots of an earlier test's data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup runs create through visible, so the main_channel handler is registered before any
        // call is delivered.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dart = main.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void endMain() {
        main.pause().stop().destroy();
    }

    /**
     * Arguments are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * and a non-String key ClassCastException. Values may be maps built by nested calls.
     */
    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        // Hands the call to whatever handler is registered for main_channel, as an incoming
        // message from Dart; the reply may be set during delivery or later.
        dart.deliver("main_channel", new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Runs the main looper, where replies from other threads are posted, until the reply comes. */
    private static Object await(Reply reply) throws InterruptedException {
        // At most 500 rounds of idling plus a 20 ms sleep, about ten seconds, before failing with
        // "no reply"; idling runs posted replies and the sleep gives worker threads time.
        for (int i = 0; i < 500 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.done) {
                Thread.sleep(20);
            }
        }
        assertTrue("no reply", reply.done);
        return reply.value;
    }

    private Object call(String method, Object arguments) throws InterruptedException {
        return await(send(method, arguments));
    }

    /** Installs run on the channel's single worker: a later call on it is answered after them. */
    private void installsRun() throws InterruptedException {
        // Only a barrier here: its own answer is ignored, and it returns once earlier installs on
        // the worker have run.
        call("getInstalledApp", null);
    }

    private static File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Each file holds its own name as bytes, which later checks compare against.
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    private void download(String packageName, File file) {
        Download download = new Download();
        // The id is derived from the package name, and userKey holds the package name that calls
        // below pass as package_name.
        download.id = packageName.hashCode();
        download.userKey = packageName;
        download.realDownloadDir = file.getParent();
        download.fileName = file.getName();
        DownloadManager.getInstance(app).add(download);
    }

    private Intent started() {
        // Takes the next started-activity intent off the queue, so each call consumes one; null if
        // none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void packageAdded(String packageName) {
        // Sends the package-added broadcast with a package: URI, as the system does after an
        // install.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /**
     * Registers a package with a launcher activity named package + ".Main" under MAIN and
     * LAUNCHER, so it can be listed and launched; system sets FLAG_SYSTEM.
     */
    private PackageInfo install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return info;
    }

    @Test
    public void checkDownloadFileAnswersWhetherTheDownloadsFileIsOnDisk() throws Exception {
        File apk = file(app.getFilesDir(), "check.apk");
        download("com.example.check", apk);
        // A download whose file exists answers true; once the file is deleted, or for an unknown
        // package, the answer is false, not an error.
        assertEquals(true, call("checkDownloadFile", args("package_name", "com.example.check")));
        assertTrue(apk.delete());
        assertEquals(false, call("checkDownloadFile", args("package_name", "com.example.check")));
        assertEquals(false, call("checkDownloadFile", args("package_name", "com.example.unknown")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getCommonParamsAnswersTheCollectedDeviceParameters() throws Exception {
        ProcessState.notCollecting();
        // Collection is started here directly; the first call waits for it to end.
        DeviceInfoCache.INSTANCE.startCollecting();
        Map<String, String> params = (Map<String, String>) call("getCommonParams", null);
        String cuid = params.get("getCuid");
        // The cuid is 32 characters, and getEncodeCuid is its Base64 form, URL-encoded, decoded
        // back here to compare.
        assertEquals(32, cuid.length());
        assertEquals(cuid, new String(Base64.decode(URLDecoder.decode(params.get("getEncodeCuid"), "utf-8"), 0)));
        assertEquals("com.baidu.xiuxiu", params.get("getPkgName"));
        assertEquals("1", params.get("getVersionCode"));
        assertEquals("1.0.0", params.get("getVersionName"));
        assertEquals("eyJzb3VyY2UiOiJ4aXV4aXUifQ==", params.get("getSource"));
        assertEquals(Build.BRAND, params.get("brand"));
        // Robolectric's default network is a GPRS one.
        assertEquals("2G", params.get("getNetworkType"));
        for (String key : new String[] {"getUA", "getUT", "getZid", "getC3aid", "getMac", "getCTV"}) {
            assertTrue(key, params.containsKey(key));
        }
        // Collection has ended: the map is answered at once.
        assertEquals(params, call("getCommonParams", null));
    }

    @Test
    public void openNativeWebViewStartsAViewIntentAndRefusesAnEmptyUrl() throws Exception {
        // A non-empty url starts an ACTION_VIEW intent and answers true; an empty url fails with
        // code "params error " and a null message, hence "params error |null".
        assertEquals(true, call("openNativeWebView", args("url", "https://example.com/page")));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        assertEquals("params error |null", call("openNativeWebView", args("url", "")));
    }

    @Test
    public void installAppOpensTheInstallerForTheDownloadAndAnswersWhenItsPackageIsAdded() throws Exception {
        download("com.example.game", file(app.getFilesDir(), "game.apk"));
        // The reply stays open: the installer is opened on the channel's worker, and the answer
        // comes only when the matching package is added.
        Reply reply = send("installApp", args("package_name", "com.example.game"));
        installsRun();
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The apk under the files directory is shared through the app's FileProvider as a content
        // URI under its files root.
        assertEquals("content://com.baidu.xiuxiu.fileProvider/files/game.apk", installer.getDataString());
        // A broadcast for another package leaves the reply pending.
        packageAdded("com.example.other");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reply.done);
        packageAdded("com.example.game");
        assertEquals("0", await(reply));

        // An unknown package fails with -3 and names it in the message; a known download whose
        // file was never written fails with -2 and message -2.
        assertEquals("-3|params error com.example.none", call("installApp", args("package_name", "com.example.none")));
        download("com.example.gone", new File(app.getFilesDir(), "gone.apk"));
        assertEquals("-2|-2", call("installApp", args("package_name", "com.example.gone")));
    }

    @Test
    public void installExternalAppInstallsTheGivenFileAndRefusesAMissingOne() throws Exception {
        // This apk lies in the cache directory and is given by path, so its URI uses the cache
        // root instead.
        File apk = file(app.getCacheDir(), "external.apk");
        Reply reply = send("installExternalApp", args("package_name", "com.example.ext", "apk_file_path", apk.getPath()));
        installsRun();
        assertEquals("content://com.baidu.xiuxiu.fileProvider/cache/external.apk", started().getDataString());
        packageAdded("com.example.ext");
        assertEquals("0", await(reply));

        String missing = new File(app.getCacheDir(), "missing.apk").getPath();
        // A missing file fails with -3, the message naming the path and then the package.
        assertEquals("-3|params error " + missing + " com.example.ext",
                call("installExternalApp", args("package_name", "com.example.ext", "apk_file_path", missing)));
    }

    @Test
    public void installModeOneServesTheApkOnPort7877AndOpensItsAddressInTheBrowser() throws Exception {
        download("com.example.web", file(app.getFilesDir(), "web.apk"));
        try {
            // install_mode 1 serves the apk from a local HTTP server and opens its address in a
            // browser instead of the installer.
            Reply reply = send("installApp", args("package_name", "com.example.web", "install_mode", 1));
            installsRun();
            Intent browser = started();
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals("http://127.0.0.1:7877/web.apk", browser.getDataString());
            HttpURLConnection served = (HttpURLConnection) new URL("http://127.0.0.1:7877/web.apk").openConnection();
            try (InputStream body = served.getInputStream()) {
                assertArrayEquals("web.apk".getBytes(), body.readAllBytes());
            }
            HttpURLConnection unknown = (HttpURLConnection) new URL("http://127.0.0.1:7877/other.apk").openConnection();
            assertEquals(404, unknown.getResponseCode());
            packageAdded("com.example.web");
            assertEquals("0", await(reply));
        } finally {
            // The server is a static of FileUtils; stopping it and setting it to null frees the
            // port and leaves no server for a later test.
            Field server = FileUtils.class.getDeclaredField("server");
            server.setAccessible(true);
            ((NanoHTTPD) server.get(null)).stop();
            server.set(null, null);
        }
    }

    @Test
    public void onMeizuEachPendingInstallIsAnsweredAtTheNextReturnToForeground() throws Exception {
        // With the brand set to meizu no package broadcast is sent; both pending installs are
        // answered once the activity goes to the background and returns.
        ShadowBuild.setBrand("meizu");
        Reply installed = send("installExternalApp",
                args("package_name", "com.example.meizu", "apk_file_path", file(app.getFilesDir(), "meizu.apk").getPath()));
        Reply cancelled = send("installExternalApp",
                args("package_name", "com.example.other", "apk_file_path", file(app.getFilesDir(), "other.apk").getPath()));
        installsRun();
        // Only com.example.meizu is installed before the return, so its reply is "0" and the
        // other's "-1|-1".
        install("com.example.meizu", false);
        main.pause().stop().restart().resume();
        assertEquals("0", await(installed));
        assertEquals("-1|-1", await(cancelled));
    }

    @Test
    public void getInstalledAppListsOtherNonSystemAppsAndOpenAppStartsTheirLauncher() throws Exception {
        install("com.example.game", false);
        install("com.example.system", true);
        // Each app is one JSON string; only the non-system package appears, the system one is left
        // out.
        assertEquals(List.of("{\"package_name\":\"com.example.game\",\"version_name\":\"2.1\",\"version_code\":21}"),
                call("getInstalledApp", null));

        // openApp starts the package's launcher activity and answers true; an empty name fails
        // with the same params error as openNativeWebView.
        assertEquals(true, call("openApp", args("package_name", "com.example.game")));
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), started().getComponent());
        assertEquals("params error |null", call("openApp", args("package_name", "")));
    }

    @Test
    public void isNewInstallAndIsFromPushAnswerHowTheAppWasStarted() throws Exception {
        // isNewInstall answers PrivacyManager's needPrivacy flag as it stands when called.
        PrivacyManager.Companion.setNeedPrivacy(true);
        assertEquals(true, call("isNewInstall", null));
        PrivacyManager.Companion.setNeedPrivacy(false);
        assertEquals(false, call("isNewInstall", null));

        assertEquals(false, call("isFromPush", null));
        // isFromPush follows the fromPush extra of the latest intent.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("fromPush", true));
        assertEquals(true, call("isFromPush", null));
    }

    @Test
    public void uploadAppLaunchDataReportsTheTimingsOnceAndNeedsAtLeastOneTimingMap() throws Exception {
        ProcessState.freshTracer();
        // After freshTracer tracing is on, so isAppLaunchUpload answers true; after one upload it
        // answers false.
        assertEquals(true, call("isAppLaunchUpload", null));
        // The three maps become pageDuration, methodDuration and keyTimestamp in the report
        // content, values as strings; a non-numeric stamp such as "text" is dropped and the
        // snake_case keys do not appear.
        HashMap<String, Object> data = args("page_duration", args("HomePage", 120),
                "method_duration", args("initPlugins", 15),
                "key_timestamp", args("firstFrame", 1700000000000L, "shown", 5, "text", "x"),
                "channel", "store");
        assertEquals(true, call("uploadAppLaunchData", data));
        UBCManager ubc = ServiceLocator.lookup(new ServiceKey("ubc", "UBC"));
        String[] event = ubc.getEvents().get(ubc.getEvents().size() - 1);
        assertEquals("4758", event[0]);
        JSONObject content = new JSONObject(event[1]).getJSONObject("content");
        assertEquals("120", content.getJSONObject("pageDuration").getString("HomePage"));
        assertEquals("15", content.getJSONObject("methodDuration").getString("initPlugins"));
        JSONObject stamps = content.getJSONObject("keyTimestamp");
        assertEquals("1700000000000", stamps.getString("firstFrame"));
        assertEquals("5", stamps.getString("shown"));
        assertFalse(stamps.has("text"));
        assertEquals("store", content.getString("channel"));
        assertFalse(content.has("page_duration"));
        assertEquals(false, call("isAppLaunchUpload", null));

        // With a channel but no timing map, upload fails with code -1.
        assertEquals("-1|无数据", call("uploadAppLaunchData", args("channel", "store")));
    }

    @Test
    public void soLoadAnswersZeroForEachLibrary() throws Exception {
        // Each listed library maps to 0, and an empty list gives an empty map.
        assertEquals(Map.of("libgame.so", 0, "libmedia.so", 0),
                call("soLoad", args("files", new ArrayList<>(List.of("libgame.so", "libmedia.so")))));
        assertEquals(Map.of(), call("soLoad", args("files", new ArrayList<String>())));
    }

    @Test
    public void storageFiguresComeFromTheDataAndExternalStorage() throws Exception {
        // registerStats sets total, free and available block counts with 4096-byte blocks:
        // internal available 10 gives 40960 as a long, external available 40 gives 163840.0 and
        // external total 200 gives 819200.0, both as doubles.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 50, 40);
        assertEquals(4096L * 10, call("getAvailableInternalMemorySize", null));
        assertEquals(4096.0 * 40, call("getFreeDiskSpace", null));
        assertEquals(4096.0 * 200, call("getTotalDiskSpace", null));
    }

    @Test
    public void vibrateGeneratorRunsTheVibratorForTheGivenTimeOr30Ms() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // No reply is awaited: the vibrator runs during delivery, 30 ms without arguments, or
        // vibrateMsec when given.
        send("vibrateGenerator", null);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        send("vibrateGenerator", args("vibrateMsec", 120));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void saveImageToGalleryCopiesIntoPicturesAndTellsTheMediaScanner() throws Exception {
        File image = file(app.getCacheDir(), "shot.png");
        // The image is copied into Pictures on external storage as name plus .jpg, whatever its
        // source extension, and a media-scanner broadcast for the copy is the latest one sent.
        assertEquals(true, call("saveImageToGallery", args("imagePath", image.getPath(), "name", "shot")));
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/shot.jpg");
        assertArrayEquals("shot.png".getBytes(), Files.readAllBytes(saved.toPath()));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // A missing source file answers false.
        assertEquals(false, call("saveImageToGallery", args("imagePath", image.getPath() + ".gone", "name", "x")));
    }

    @Test
    public void notificationSettingsOpenForTheAppAndTheirStateIsAnswered() throws Exception {
        // goNotificationSettings answers an empty string and opens this app's notification
        // settings; notificationHasOpened follows the NotificationManager's enabled state.
        assertEquals("", call("goNotificationSettings", null));
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.baidu.xiuxiu", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(true, call("notificationHasOpened", null));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, call("notificationHasOpened", null));
    }
}
