/*
 * Checks that PrivacyManager's fetchConfig hands a config string to its callback, and that
 * PreferenceStore returns the default until a string is stored.
 */
package com.baidu.khala.privacy;

import static org.junit.Assert.assertEquals;

import com.baidu.flutter.fluttercloudconfiggcpplugin.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {
    @Test
    public void fetchConfigHandsBackTheDecodedConfig() throws Exception {
        // fetchConfig may call back on another thread, so the config goes through a queue. poll
        // waits up to five seconds, and a missing callback shows up as null.
        BlockingQueue<String> configs = new ArrayBlockingQueue<>(1);
        new PrivacyManager().fetchConfig(config -> {
            configs.add(config);
            // The callback is a Kotlin function type, so the Java lambda must return Unit.
            return kotlin.Unit.INSTANCE;
        });
        assertEquals("{\"source\":\"xiuxiu\"}", configs.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void preferenceStoreKeepsStrings() {
        // Before the put, the default comes back for this key.
        assertEquals("none", PreferenceStore.getString("cloud_config", "none"));
        PreferenceStore.putString("cloud_config", "{\"v\":1}");
        assertEquals("{\"v\":1}", PreferenceStore.getString("cloud_config", "none"));
    }
}
