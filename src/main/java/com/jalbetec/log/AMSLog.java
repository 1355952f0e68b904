/*
 * Each level method writes to Spdlog unconditionally and mirrors to logcat only while the debug
 * flag is set, so toggling debug never changes the file log. The tracker overloads build one
 * bracketed line and choose the level method by number. The map overload first serialises its
 * fields as JSON.
 */
package com.jalbetec.log;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static log front end of the SDK: every line goes to Spdlog, and in debug mode to logcat too.
 * "tracker" lines are structured events: "[category][event] message".
 */
public class AMSLog {
    /**
     * Volatile so that a change made on one thread is seen by loggers on other threads.
     */
    private static volatile boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void i(String tag, String msg) {
        // String.valueOf gives logcat "null" for a null message; Spdlog receives msg unchanged.
        if (debug) Log.i(tag, String.valueOf(msg));
        Spdlog.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) Log.d(tag, String.valueOf(msg));
        Spdlog.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (debug) Log.e(tag, String.valueOf(msg));
        Spdlog.e(tag, msg);
    }

    public static void vi(String tag, String msg) {
        if (debug) Log.i(tag, String.valueOf(msg));
        // Shows at info level in logcat, but the file log goes through Spdlog.vi rather than
        // Spdlog.i.
        Spdlog.vi(tag, msg);
    }

    public static void tracker(String tag, String category, String event, String msg) {
        tracker(tag, 0, category, event, msg);
    }

    /**
     * level 0 is info, 1 debug, 2 and above error.
     */
    public static void tracker(String tag, int level, String category, String event, String msg) {
        // For example, category "push", event "start" and a null msg give "[push][start] " with an
        // empty message part.
        String line = "[" + category + "][" + event + "] " + (msg == null ? "" : msg);
        // Any level of 2 or more, such as 5, logs as an error; negative levels fall through to
        // info.
        if (level >= 2) {
            e(tag, line);
        } else if (level == 1) {
            d(tag, line);
        } else {
            i(tag, line);
        }
    }

    public static void tracker(String tag, int level, String category, String event, Map<String, Object> fields) {
        // Null fields pass a null msg on, which becomes an empty message part.
        tracker(tag, level, category, event, fields == null ? null : new JSONObject(fields).toString());
    }

    public static String floatArrToString(float[] arr) {
        return Arrays.toString(arr);
    }
}
