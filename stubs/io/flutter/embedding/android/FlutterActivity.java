/*
 * Stand-in for Flutter's FlutterActivity (no registry serves the engine; nothing is drawn by
 * Flutter here). It creates the engine, lets the app configure it, attaches the engine's plug-ins
 * to the activity, shows the splash view the app provides and, once the main looper runs (where
 * Flutter would draw its first frame), calls the splash screen's transition and then removes the
 * splash view.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private FrameLayout flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
        // An empty FrameLayout stands where Flutter's FlutterActivity puts its rendering
        // FlutterView.
        flutterView = new FrameLayout(this);
        setContentView(flutterView);
        SplashScreen splashScreen = provideSplashScreen();
        if (splashScreen != null) {
            View splashView = splashScreen.createSplashView(this, savedInstanceState);
            flutterView.addView(splashView);
            // This runs on the next main-looper pass, whereas Flutter waits for the first drawn
            // frame.
            new Handler(Looper.getMainLooper()).post(() -> splashScreen.transitionToFlutter(
                    () -> flutterView.removeView(splashView)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine is always destroyed here, whereas Flutter keeps an engine it takes from its
        // cache.
        flutterEngine.destroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public SplashScreen provideSplashScreen() {
        return null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
