/*
 * Stand-in for the Flutter engine's Dart executor (no registry serves the engine). It is the
 * Dart side of every channel: it keeps the handlers native code registers, records the calls
 * native code sends to Dart, and lets a caller deliver a method call or an event-channel listen
 * to a channel's handler, as Dart would.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private final List<Message> sent = new ArrayList<>();

    /** A call native code sent to Dart. */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    /**
     * Flutter's messenger takes a BinaryMessageHandler and hands it encoded bytes; this stub
     * stores the MethodCallHandler or StreamHandler object itself.
     */
    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Flutter's send takes an encoded ByteBuffer and passes it to Dart; this stub only appends the
     * call to sent, where getSentMessages reads it.
     */
    @Override
    public synchronized void send(String channel, String method, Object arguments) {
        sent.add(new Message(channel, method, arguments));
    }

    /** The handler registered for the channel, or null. */
    public Object getHandler(String channel) {
        return handlers.get(channel);
    }

    /** The calls native code has sent to Dart so far, in order. */
    public synchronized List<Message> getSentMessages() {
        return new ArrayList<>(sent);
    }

    /**
     * Delivers a method call from Dart. The reply reaches the given result once; a second reply
     * is an error, as in the engine. A channel without a handler answers not implemented; a
     * handler that throws is answered with the error "error" and the exception's message.
     */
    public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            result.notImplemented();
            return;
        }
        ReplyOnce reply = new ReplyOnce(result);
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
    }

    /** Dart starts listening to an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
    }

    /** Dart stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
    }

    private static final class ReplyOnce implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private boolean replied;

        ReplyOnce(MethodChannel.Result target) {
            this.target = target;
        }

        private synchronized void reply() {
            if (replied) {
                throw new IllegalStateException("Reply already submitted");
            }
            replied = true;
        }

        @Override
        public void success(Object result) {
            reply();
            target.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply();
            target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            reply();
            target.notImplemented();
        }
    }
}
