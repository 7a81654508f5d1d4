/*
 * Stand-in for Flutter's ActivityPluginBinding (no registry serves the engine).
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
