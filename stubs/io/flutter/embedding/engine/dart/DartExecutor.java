// Stand-in for Flutter's DartExecutor. There is no Dart VM: it is the in-process messenger of an
// engine. Method calls from "Dart" (the start console, tests) reach the handler registered under
// the channel's name; what native code sends to Dart goes to the Dart side, which by default
// prints it (the start console's output).
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class DartExecutor implements BinaryMessenger {
    /** The receiving end of what native code sends to Dart. */
    public interface DartSide {
        void onMessage(String channel, String method, Object arguments, MethodChannel.Result reply);
    }

    /** Prints each message as `<- channel method json`; Dart has no handlers, so a reply is "not implemented". */
    public static final DartSide PRINTER = (channel, method, arguments, reply) -> {
        System.out.println("<- " + channel + " " + method + " " + toJson(arguments));
        if (reply != null) {
            reply.notImplemented();
        }
    };

    public static volatile DartSide dartSide = PRINTER;

    private static final class Registration {
        final MethodChannel.MethodCallHandler handler;
        final ExecutorService queue;

        Registration(MethodChannel.MethodCallHandler handler, ExecutorService queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    private static final class BackgroundQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
    }

    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        return new BackgroundQueue();
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new Registration(handler,
                    taskQueue instanceof BackgroundQueue ? ((BackgroundQueue) taskQueue).executor : null));
        }
    }

    @Override
    public void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        dartSide.onMessage(channel, method, arguments, callback);
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /**
     * Dart to native: delivers a method call to the channel's handler, on its task queue or on the
     * main thread. With no handler the reply is "not implemented"; an exception thrown by the
     * handler becomes an error reply, as Flutter does.
     */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        Registration registration = handlers.get(channel);
        MethodChannel.Result once = replyOnce(reply);
        if (registration == null) {
            once.notImplemented();
            return;
        }
        MethodCall call = new MethodCall(method, arguments);
        Runnable task = () -> {
            try {
                registration.handler.onMethodCall(call, once);
            } catch (RuntimeException e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                once.error("error", e.getMessage(), trace.toString());
            }
        };
        if (registration.queue != null) {
            registration.queue.execute(task);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private static MethodChannel.Result replyOnce(MethodChannel.Result reply) {
        AtomicBoolean done = new AtomicBoolean();
        return new MethodChannel.Result() {
            private void check() {
                if (!done.compareAndSet(false, true)) {
                    throw new IllegalStateException("Reply already submitted");
                }
            }

            @Override
            public void success(Object result) {
                check();
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                check();
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                check();
                reply.notImplemented();
            }
        };
    }

    public static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) {
            return JSONObject.quote((String) wrapped);
        }
        return String.valueOf(wrapped);
    }
}
