/*
 * Stand-in for the Flutter engine's binary messenger (no registry serves the engine): channels
 * register their handlers under their names, and native code sends method calls to Dart.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers a MethodCallHandler or StreamHandler for the channel; null clears it. */
    void setMessageHandler(String channel, Object handler);

    /** Sends a method call from native code to the Dart side of the channel. */
    void send(String channel, String method, Object arguments);
}
