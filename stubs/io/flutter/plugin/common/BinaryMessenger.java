// Stand-in for Flutter's BinaryMessenger. There is no Dart VM: messages pass in-process as
// objects. Native handlers are registered per channel name; what native code sends to Dart goes
// to the host's Dart side (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Marks handlers that run on a background thread instead of the main thread. */
    interface TaskQueue {}

    TaskQueue makeBackgroundTaskQueue();

    /** Registers (or with null removes) the native handler of a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue);

    /** Native to Dart: a method call or an event sent on a channel. */
    void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
