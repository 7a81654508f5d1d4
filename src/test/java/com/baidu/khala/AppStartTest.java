/*
 * Checks start-up work done by KhalaApplication, which Robolectric creates from the manifest: it
 * fills the app context holder, creates the download-progress notification channel, configures the
 * sign-in SDK with a logout callback that calls Dart, and lets DeviceInfoCache collect device
 * details. A second test attaches and creates another instance by hand and reads the launch timing
 * report it sends through the UBC service.
 */
package com.baidu.khala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import com.baidu.khala.bridge.AppLaunchTracer;
import com.baidu.khala.device.DeviceInfoCache;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.ubc.UBCManager;

import app.runtime.core.context.holder.AppContextHolder;
import d.a.service.ServiceKey;
import d.a.service.ServiceLocator;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationFromManifestAttachesConfiguresRegistersAndCollects() throws Exception {
        assertTrue(app instanceof KhalaApplication);
        assertSame(app, AppContextHolder.getAppContext());
        assertEquals("下载进度", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("xiuxiu_download_progress").getName());

        // The sign-in SDK is configured and its logout callback reaches the channel.
        assertNotNull(SapiAccountManager.getInstance().getSapiConfiguration());
        // A bare DartExecutor records what is sent; SapiInitializer.channel is static, so it is
        // set to null afterwards to keep it out of other tests.
        DartExecutor dart = new DartExecutor();
        SapiInitializer.channel = new MethodChannel(dart, "main_channel");
        SapiAccountManager.getInstance().validate(new SapiAccount());
        SapiAccountManager.getInstance().logout();
        // Only the newest sent message is checked, since logout's callback must be the last thing
        // sent on the channel.
        assertEquals("onLogoutSuccess", dart.getSentMessages().get(dart.getSentMessages().size() - 1).method);
        SapiInitializer.channel = null;

        // The foreground tracker it registers is tested in MainActivityTest.
        ProcessState.notCollecting();
        DeviceInfoCache.INSTANCE.startCollecting();
        CountDownLatch collected = new CountDownLatch(1);
        List<Map<String, String>> info = new ArrayList<>();
        // The callback may run on another thread, so it counts down a latch that the test waits on
        // for up to 10 seconds; as a Kotlin function it must return Unit.
        DeviceInfoCache.INSTANCE.requestInfo(map -> {
            info.add(map);
            collected.countDown();
            return kotlin.Unit.INSTANCE;
        });
        assertTrue(collected.await(10, TimeUnit.SECONDS));
        assertEquals("com.baidu.xiuxiu", info.get(0).get("getPkgName"));
        assertEquals("1.0.0", info.get(0).get("getVersionName"));
        // Only the length of the collected value is checked, 32 characters, not its content.
        assertEquals(32, info.get(0).get("getCuid").length());
    }

    @Test
    public void applicationRecordsItsLaunchTimings() throws Exception {
        ProcessState.freshTracer();
        KhalaApplication second = new KhalaApplication();
        // attachBaseContext is protected in ContextWrapper, so it is called by reflection, then
        // onCreate follows in the same order the framework uses.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(second, app.getBaseContext());
        second.onCreate();

        assertTrue(AppLaunchTracer.instance.reportLaunch(null));
        UBCManager ubc = ServiceLocator.lookup(new ServiceKey("ubc", "UBC"));
        // The newest UBC event is a pair of an event id and a JSON payload.
        String[] event = ubc.getEvents().get(ubc.getEvents().size() - 1);
        assertEquals("4758", event[0]);
        JSONObject report = new JSONObject(event[1]);
        assertEquals("app_launch", report.getString("type"));
        // The splash and main activity marks are missing, so there is no total.
        assertEquals("-1", report.getString("value"));
        JSONObject content = report.getJSONObject("content");
        // Each timing section must hold the entry recorded by the application's own start-up
        // steps.
        assertTrue(content.getJSONObject("pageDuration").has("Application"));
        assertTrue(content.getJSONObject("methodDuration").has("attachBaseContext"));
        assertTrue(content.getJSONObject("methodDuration").has("onCreate"));
        assertTrue(content.getJSONObject("keyTimestamp").has("ApplicationOver"));
    }
}
