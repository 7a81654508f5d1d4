/*
 * Drives MainActivity through its lifecycle with ActivityController and checks what reaches
 * Flutter by reading the messages its engine's DartExecutor recorded as sent. The first test
 * covers the engine's plugins, the main_channel handler, the shared channel reference, the splash
 * view and how a schema extra is forwarded on create and again on a new intent. The second counts
 * lifecycleEvent messages and ForegroundTracker listener calls across a configuration change,
 * which replaces the activity and its engine. Both depend on static state that outlives an
 * activity, which the second resets through ProcessState before starting.
 */
package com.baidu.khala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.baidu.flutterbmrpplugin.BmrpPlugin;
import com.baidu.khala.bridge.NativeMethodHandler;

import app.account.PassportPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects, in send order, the arguments of every recorded main_channel message with the given
     * method; String.valueOf turns a null argument into "null", and an empty list means the method
     * was never sent.
     */
    private static List<String> sent(DartExecutor dart, String method) {
        List<String> arguments = new ArrayList<>();
        for (DartExecutor.Message message : dart.getSentMessages()) {
            if (message.channel.equals("main_channel") && message.method.equals(method)) {
                arguments.add(String.valueOf(message.arguments));
            }
        }
        return arguments;
    }

    @Test
    public void engineCarriesPluginsAndNativeChannelSplashFadesAndSchemaReachesFlutter() {
        // The schema and fromPush extras ride on the launch intent, so they are already present
        // during create.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("schema", "brouter://khala/a").putExtra("fromPush", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = controller.get();
        // The Flutter view is the content view's first child; with only create run, its own first
        // child must still be the splash view.
        ViewGroup flutterView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(flutterView.getChildAt(0) instanceof KhalaSplashScreen.DrawableSplashScreenView);
        controller.start().postCreate(null).resume().visible();
        FlutterEngine engine = activity.getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        assertTrue(engine.getPlugins().has(PassportPlugin.class));
        assertTrue(engine.getPlugins().has(BmrpPlugin.class));
        assertTrue(dart.getHandler("main_channel") instanceof NativeMethodHandler);
        // Both references must be the very same channel object, so anything sent through
        // SapiInitializer.channel goes out on this engine's main_channel.
        assertSame(SapiInitializer.channel, ForegroundTracker.INSTANCE.getChannelRef().get());
        SapiInitializer.channel.invokeMethod("probe", null);
        // A null argument comes back from sent as the string "null", which shows the probe really
        // went out on main_channel.
        assertEquals(List.of("null"), sent(dart, "probe"));

        // isCreated and isFromPush are static, which is why they can still be read after destroy
        // below.
        assertTrue(MainActivity.isCreated);
        assertTrue(MainActivity.isFromPush());
        assertEquals(List.of("brouter://khala/a"), sent(dart, "openSchema"));
        // A new intent sends its schema too, appended after the first, and, lacking the fromPush
        // extra, sets isFromPush back to false.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("schema", "brouter://khala/b"));
        assertEquals(List.of("brouter://khala/a", "brouter://khala/b"), sent(dart, "openSchema"));
        assertFalse(MainActivity.isFromPush());

        // Two seconds of main-looper time let the splash fade run out, after which the Flutter
        // view has no children left.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, flutterView.getChildCount());

        controller.pause().stop().destroy();
        assertFalse(MainActivity.isCreated);
    }

    @Test
    public void lifecycleEventsReachFlutterAndListenersButNotAcrossAConfigurationChange() throws Exception {
        // The tracker's counts are static; without this reset, activities from an earlier test
        // could hide this start's move to the foreground.
        ProcessState.noStartedActivities();
        List<String> told = new ArrayList<>();
        ForegroundTracker.ForegroundListener listener = new ForegroundTracker.ForegroundListener() {
            @Override
            public void onForeground() {
                told.add("foreground");
            }

            @Override
            public void onBackground() {
                told.add("background");
            }
        };
        // Removed in finally because ForegroundTracker.INSTANCE outlives the test and would keep
        // calling the listener.
        ForegroundTracker.INSTANCE.getListeners().add(listener);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            DartExecutor first = controller.get().getFlutterEngine().getDartExecutor();
            // The first start in a fresh process sends onForeground before onResume.
            assertEquals(List.of("onForeground", "onResume"), sent(first, "lifecycleEvent"));

            Configuration landscape = new Configuration(app.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // Recreating for a new configuration gives the old engine only onPause, with no
            // onBackground, and the new engine only onResume, with no onForeground.
            controller.configurationChange(landscape);
            DartExecutor second = controller.get().getFlutterEngine().getDartExecutor();
            assertEquals(List.of("onForeground", "onResume", "onPause"), sent(first, "lifecycleEvent"));
            assertEquals(List.of("onResume"), sent(second, "lifecycleEvent"));

            // Only a real stop sends onBackground, so over the whole run the listener hears
            // exactly one foreground and one background.
            controller.pause().stop();
            assertEquals(List.of("onResume", "onPause", "onBackground"), sent(second, "lifecycleEvent"));
            assertEquals(List.of("foreground", "background"), told);
            controller.destroy();
        } finally {
            ForegroundTracker.INSTANCE.getListeners().remove(listener);
        }
    }
}
