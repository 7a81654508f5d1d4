/*
 * Checks that SapiInitializer.initialize fills the configuration held by the SapiAccountManager
 * singleton, including resources that must really exist in the app, and that the SDK's validate
 * and logout callbacks are forwarded as method calls over SapiInitializer.channel. The channel is
 * a static shared with the rest of the app, so the test sets it only for the forwarding part and
 * always clears it.
 */
package com.baidu.khala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.animation.AnimationUtils;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.xiuxiu.R;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SapiInitializerTest {
    @Test
    public void initializeConfiguresSdkWithItsSkinAndAnimationsAndRegistersCallbacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SapiAccountManager manager = SapiAccountManager.getInstance();
        manager.init(null);
        SapiInitializer.initialize(context);

        SapiConfiguration config = manager.getSapiConfiguration();
        assertTrue(config.enableShare);
        assertFalse(config.supportGestureSlide);
        assertEquals(R.anim.bottom_to_top, config.activityOpenAnimId);
        assertEquals(R.anim.top_to_bottom, config.activityExitAnimId);
        // loadAnimation throws if either id does not resolve to an animation resource, which would
        // fail the test.
        AnimationUtils.loadAnimation(context, config.activityOpenAnimId);
        AnimationUtils.loadAnimation(context, config.activityExitAnimId);
        // The skin is an asset URL; stripping this prefix gives the asset path, and reading one
        // byte proves the asset exists and is not empty.
        String prefix = "file:///android_asset/";
        assertTrue(config.skin.startsWith(prefix));
        try (InputStream skin = context.getAssets().open(config.skin.substring(prefix.length()))) {
            assertTrue(skin.read() >= 0);
        }

        DartExecutor dart = new DartExecutor();
        // A fresh DartExecutor records only what the callbacks send; the static channel is cleared
        // in finally so later tests never post to this executor.
        SapiInitializer.channel = new MethodChannel(dart, "passflutter");
        try {
            manager.validate(new SapiAccount());
            manager.logout();
        } finally {
            SapiInitializer.channel = null;
        }
        // validate must send onLoginStatusChange and logout onLogoutSuccess, in that order and
        // nothing more.
        assertEquals(2, dart.getSentMessages().size());
        assertEquals("onLoginStatusChange", dart.getSentMessages().get(0).method);
        assertEquals("onLogoutSuccess", dart.getSentMessages().get(1).method);
    }
}
