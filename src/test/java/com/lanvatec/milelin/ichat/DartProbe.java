/*
 * Acts as the Dart side of Flutter method channels for the start console and tests. listen
 * installs a hook on DartExecutor that records every native-to-Dart call as a "channel method
 * json" line and answers it as not implemented; received() hands out a copy of those lines. call
 * sends a method call as Dart would and pumps the main looper until a Reply arrives or 10 s pass.
 * parse turns JSON text into the plain Map, List and scalar values the standard codec gives native
 * code, so console input can be passed as arguments.
 */
package com.lanvatec.milelin.ichat;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowLooper;

/** The Dart side for the start console and the tests: sends method calls and records what native code sends. */
public final class DartProbe {
    /** What native code sent to Dart, as "channel method json" lines. */
    public static final List<String> received = new ArrayList<>();

    private DartProbe() {}

    /** Records (and, when echo is set, prints) everything native code sends to Dart. */
    public static void listen(boolean echo) {
        synchronized (received) {
            // Clears lines from an earlier listen so each session starts empty.
            received.clear();
        }
        // A static hook: a later listen replaces the earlier one and its echo setting.
        DartExecutor.dartSide = (channel, method, arguments, reply) -> {
            String line = channel + " " + method + " " + DartExecutor.toJson(arguments);
            // Guarded because native code may send from threads other than the one reading
            // received.
            synchronized (received) {
                received.add(line);
            }
            if (echo) {
                System.out.println("<- " + line);
            }
            // One-way messages come without a reply; calls get notImplemented so native callers
            // are not left waiting.
            if (reply != null) {
                reply.notImplemented();
            }
        };
    }

    public static List<String> received() {
        synchronized (received) {
            // A copy, so callers can iterate while new lines keep arriving.
            return new ArrayList<>(received);
        }
    }

    /** A reply: "success" with its value, "error" with code and message, or "notImplemented". */
    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success": return DartExecutor.toJson(value);
                case "error": return "error " + code + " " + message;
                // Covers notImplemented and any other kind.
                default: return "not implemented";
            }
        }
    }

    /** Sends a method call as Dart would and runs the main looper until the reply comes (10 s at most). */
    public static Reply call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        // The result callback may run on another thread than this loop, so the reply is published
        // through an AtomicReference.
        AtomicReference<Reply> reply = new AtomicReference<>();
        ((DartExecutor) messenger).callFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) { reply.set(new Reply("success", result, null, null)); }

            @Override
            public void error(String code, String message, Object details) { reply.set(new Reply("error", details, code, message)); }

            @Override
            public void notImplemented() { reply.set(new Reply("notImplemented", null, null, null)); }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (reply.get() == null && System.currentTimeMillis() < deadline) {
            // Runs what is due on the main looper, where replies posted by handlers are delivered.
            ShadowLooper.idleMainLooper();
            if (reply.get() == null) {
                try {
                    // Gives background threads time to post their reply before the looper is idled
                    // again.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set; leaving the loop ends in the timeout reply.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Runs what the reply itself posted before returning.
        ShadowLooper.idleMainLooper();
        return reply.get() != null ? reply.get() : new Reply("error", null, "timeout", "no reply within 10 s");
    }

    /** Parses JSON into what Flutter's standard codec hands native code: Map, List, String, numbers, booleans, null. */
    public static Object parse(String json) {
        // Blank or missing arguments mean a call without arguments.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return plain(new JSONTokener(json).nextValue());
        } catch (org.json.JSONException e) {
            // An IllegalArgumentException, which the console catches and prints.
            throw new IllegalArgumentException("bad JSON: " + e.getMessage());
        }
    }

    /**
     * Recursive, so nesting is kept: {"a":[1,null]} gives a Map whose "a" is a List [1, null];
     * numbers, strings and booleans pass through as the tokener built them.
     */
    private static Object plain(Object value) throws org.json.JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new java.util.HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
