// Stand-in for the Flutter engine's embedding API (no registry serves the engine): the messenger
// between Dart and the platform. With no codec, calls, replies and events pass as Java objects.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The handler set on each channel name: a MethodCallHandler or a StreamHandler. */
    private final Map<String, Object> handlers = new HashMap<>();

    void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a Dart method call to the channel's handler; with none, the reply is notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        Object handler = handlers.get(channel);
        // Runs the handler at once on the calling thread; Flutter delivers Dart's calls on the
        // platform thread.
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, reply);
        } else {
            reply.notImplemented();
        }
    }

    /** Dart starts listening on an event channel; false when the channel has no stream handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ((EventChannel.StreamHandler) handler).onListen(arguments, events);
        return true;
    }
}
