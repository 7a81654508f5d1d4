/*
 * Stand-in for the Flutter engine (no registry serves it; no Dart code runs here). It holds the
 * Dart executor, which is the Dart side of the channels, and the plug-in registry, which attaches
 * each plug-in to the engine and, while there is one, to the activity.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    /**
     * Unlike Flutter's engine, whose constructor loads the native engine and starts Dart, this one
     * starts no native code and runs no Dart.
     */
    public FlutterEngine(Context context) {
        plugins = new Plugins(context.getApplicationContext());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Attaches the engine's plug-ins to the activity. */
    public void attachToActivity(Activity activity) {
        plugins.attachToActivity(activity);
    }

    /** Detaches the engine's plug-ins from the activity. */
    public void detachFromActivity() {
        plugins.detachFromActivity();
    }

    /** Detaches every plug-in from the engine. */
    public void destroy() {
        detachFromActivity();
        // Only the plug-ins are detached here; Flutter's destroy also shuts down the native engine
        // and its Dart isolate.
        for (FlutterPlugin plugin : plugins.plugins.values().toArray(new FlutterPlugin[0])) {
            plugins.remove(plugin.getClass());
        }
    }

    private final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;
        private ActivityPluginBinding activityBinding;

        Plugins(Context applicationContext) {
            binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, FlutterEngine.this);
        }

        @Override
        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = plugins.remove(pluginClass);
            if (plugin == null) {
                return;
            }
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }

        void attachToActivity(Activity activity) {
            detachFromActivity();
            // This binding is made from the activity alone, while Flutter's binding also carries
            // the lifecycle and the activity-result, permission and new-intent listeners.
            activityBinding = () -> activity;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        void detachFromActivity() {
            if (activityBinding == null) {
                return;
            }
            activityBinding = null;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }
    }
}
