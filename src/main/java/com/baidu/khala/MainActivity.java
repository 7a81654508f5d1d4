/*
 * On create, the start time is recorded, then super.onCreate attaches the Flutter engine, which
 * calls configureFlutterEngine to add the plug-ins and build the channel. The launch intent is
 * handled only after that. Later intents arrive through onNewIntent and are handled the same way.
 * Static flags let other code ask whether an activity exists and whether the last handled intent
 * came from a push. ForegroundTracker and SapiInitializer are also given the channel.
 */
package com.baidu.khala;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.flutterbmrpplugin.BmrpPlugin;
import com.baidu.khala.bridge.AppLaunchTracer;
import com.baidu.khala.bridge.NativeMethodHandler;
import com.baidu.xiuxiu.R;

import app.account.PassportPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.SplashScreen;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

/**
 * The Flutter activity that shows the app. Its engine carries the passport and update plug-ins and
 * the native channel "main_channel"; a "schema" extra is sent to Dart on that channel as
 * "openSchema", on create and on each new intent.
 */
public class MainActivity extends FlutterActivity {
    /** True while a main activity exists. */
    public static boolean isCreated;
    /**
     * Static, and overwritten by every handled intent, so it reflects only the most recent one.
     */
    private static boolean fromPush;
    /**
     * Set in configureFlutterEngine. handleIntent needs it to be set already.
     */
    private MethodChannel mainChannel;

    /** Whether the main activity was opened from a push notification. */
    public static boolean isFromPush() {
        return fromPush;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, so the timestamp comes before engine setup.
        AppLaunchTracer.instance.recordKeyTimestamp("MainActivityCreate", System.currentTimeMillis(), true);
        super.onCreate(savedInstanceState);
        isCreated = true;
        // This must follow super.onCreate. That call runs configureFlutterEngine, which sets the
        // mainChannel that handleIntent uses.
        handleIntent(getIntent());
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new PassportPlugin());
        flutterEngine.getPlugins().add(new BmrpPlugin());
        mainChannel = new MethodChannel(flutterEngine.getDartExecutor(), "main_channel");
        mainChannel.setMethodCallHandler(new NativeMethodHandler());
        // The tracker is given a weak reference, so it does not keep the channel reachable on its
        // own.
        ForegroundTracker.INSTANCE.setChannelRef(new WeakReference<>(mainChannel));
        SapiInitializer.channel = mainChannel;
    }

    @Override
    public SplashScreen provideSplashScreen() {
        return new KhalaSplashScreen(getDrawable(R.drawable.launch_background), null, 0L, 6, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent from now on, not the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing extra gives false, so every intent without it clears the flag.
        fromPush = intent.getBooleanExtra("fromPush", false);
        String schema = intent.getStringExtra("schema");
        // isEmpty treats null and "" alike, so only a non-empty schema is sent to Dart.
        if (!TextUtils.isEmpty(schema)) {
            mainChannel.invokeMethod("openSchema", schema);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, so isCreated stays true while teardown runs.
        isCreated = false;
    }
}
