/*
 * Connects Flutter to the update logic. On attach it opens a method channel and an event channel
 * on the engine's messenger and builds one UpdateManager, which it hands to both channel handlers.
 * Method calls and event subscriptions therefore act on the same update state. Check results go
 * back to Dart over the method channel that UpdateManager keeps, and detaching undoes the setup.
 */
package com.baidu.flutterbmrpplugin;

import android.content.Context;

import com.baidu.flutterbmrpplugin.channel.BmrpEventChannelHandler;
import com.baidu.flutterbmrpplugin.channel.BmrpMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class BmrpPlugin implements FlutterPlugin {

    private EventChannel eventChannel;
    private MethodChannel methodChannel;
    private UpdateManager updateManager;
    private BmrpEventChannelHandler eventHandler;

    private void setupChannels(BinaryMessenger messenger, Context context) {
        methodChannel = new MethodChannel(messenger, "flutter_bmrp_plugin");
        eventChannel = new EventChannel(messenger, "flutter_bmrp_plugin_event");
    }

    private void teardown() {
        // The event stream is cancelled and automatic checks are stopped before the handlers are
        // cleared. This relies on onAttachedToEngine having run first, because the fields are null
        // until then.
        eventHandler.onCancel(null);
        updateManager.release();

        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        methodChannel = null;
        eventChannel = null;
        updateManager = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        final BinaryMessenger messenger = binding.getBinaryMessenger();
        final Context context = binding.getApplicationContext();

        // The channels must exist before UpdateManager is built, because it keeps the method
        // channel to call back into Dart.
        setupChannels(messenger, context);

        updateManager = new UpdateManager(binding.getApplicationContext(), methodChannel);
        BmrpMethodCallHandler methodHandler = new BmrpMethodCallHandler(updateManager);
        eventHandler = new BmrpEventChannelHandler(binding.getApplicationContext(), updateManager);

        methodChannel.setMethodCallHandler(methodHandler);
        eventChannel.setStreamHandler(eventHandler);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        teardown();
    }

}
