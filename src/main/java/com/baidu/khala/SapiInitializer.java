/*
 * Sets up the account SDK and bridges its login events to Flutter. initialize first registers the
 * global callbacks and then applies the configuration. Login status changes and successful logouts
 * are sent over the static channel, and are dropped while channel is null. When the SDK reports it
 * needs initializing, the same configure step runs again with the context captured at
 * registration.
 */
package com.baidu.khala;

import android.content.Context;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.callback.GlobalCallback;
import com.baidu.sapi2.callback.TidConvertSidCallback;
import com.baidu.xiuxiu.R;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

public class SapiInitializer {
    /**
     * Public and static so it can be assigned from outside; it is read each time an event arrives,
     * so a later assignment takes effect for the events that follow.
     */
    public static MethodChannel channel;

    private static void registerCallbacks(final Context context) {
        SapiAccountManager.setGlobalCallback(new GlobalCallback() {
            @Override
            public void onLoginStatusChange() {
                MethodChannel current = SapiInitializer.channel;
                if (current != null) {
                    current.invokeMethod("onLoginStatusChange", "");
                }
            }

            @Override
            public void onNeedInitPassSdk() {
                SapiInitializer.configure(context);
            }

            @Override
            public void onLogoutSuccess(SapiAccount account) {
                super.onLogoutSuccess(account);
                MethodChannel current = SapiInitializer.channel;
                if (current != null) {
                    current.invokeMethod("onLogoutSuccess", "");
                }
            }
        });
        // Every URL is reported as available, and web page URLs are ignored.
        SapiAccountManager.registerCheckUrlIsAvailableListener(new SapiAccountManager.CheckUrlIsAvailableListener() {
            @Override
            public boolean onCheckUrlIsAvailable(String url) {
                return true;
            }

            @Override
            public void handleWebPageUrl(String url) {
            }
        });
        SapiAccountManager.setTidConvertSidCallback(new TidConvertSidCallback() {
            @Override
            public String tidConvertSid(String[] tid) {
                // The result is the array's text plus a suffix; for example, {"a","b"} gives "[a,
                // b]test".
                return Arrays.toString(tid) + "test";
            }
        });
    }

    public static void initialize(Context context) {
        registerCallbacks(context);
        configure(context);
    }

    private static void configure(Context context) {
        SapiConfiguration.Builder builder = new SapiConfiguration.Builder(context);
        builder.setProductLineInfo("YOUR_TPL", "YOUR_APP_ID", "YOUR_APP_SIGN_KEY").enableShare(false).setShowCloseBtn(true).setDarkMode(false).showBottomBack(true).customActionBar(true).setSupportTouchLogin(true).setSupportFaceLogin(true).isHideLoginHelpEntrance(true).enableShare(true).isNewLogin(true).skin("file:///android_asset/flutter_assets/assets/sapi_theme/style.css").setAgreeDangerousProtocol(true);
        SapiConfiguration config = builder.build();
        // Set directly on the built configuration, before it is passed to init.
        config.supportGestureSlide = false;
        config.activityOpenAnimId = R.anim.bottom_to_top;
        config.activityExitAnimId = R.anim.top_to_bottom;
        SapiAccountManager.getInstance().init(config);
    }
}
