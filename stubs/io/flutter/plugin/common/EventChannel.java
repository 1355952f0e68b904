// Stand-in for Flutter's EventChannel: as in Flutter, Dart's "listen" and "cancel" arrive as
// method calls on the channel's name; events go to the host's Dart side.
package io.flutter.plugin.common;

import java.util.Arrays;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * The codec is ignored here.
     */
    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this(messenger, name);
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMethodCallHandler(name, null, null);
            return;
        }
        messenger.setMethodCallHandler(name, (call, result) -> {
            if ("listen".equals(call.method)) {
                // Unlike Flutter, a second listen does not cancel the first stream. This sink also
                // keeps sending after cancel or endOfStream, where Flutter's drops such events.
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.sendToDart(name, "event", event, null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.sendToDart(name, "error", Arrays.asList(errorCode, errorMessage, errorDetails), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.sendToDart(name, "endOfStream", null, null);
                    }
                });
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        }, null);
    }
}
