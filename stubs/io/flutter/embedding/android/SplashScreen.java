/*
 * Stand-in for Flutter's (old) SplashScreen interface (no registry serves the engine): the view
 * shown until Flutter draws, and the transition away from it.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface SplashScreen {
    View createSplashView(Context context, Bundle savedInstanceState);

    void transitionToFlutter(Runnable onTransitionComplete);
}
