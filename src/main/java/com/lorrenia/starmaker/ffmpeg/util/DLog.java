/*
 * Logging helpers that tag each message with the fully qualified class name of the code that
 * called them. Every method first checks isDebug, which always returns true, and then passes the
 * message to android.util.Log.
 */
package com.lorrenia.starmaker.ffmpeg.util;

import android.util.Log;

public class DLog {
    public static void i(String msg) {
        if (isDebug()) {
            Log.i(getCallerName(), msg);
        }
    }

    public static void d(String msg) {
        if (isDebug()) {
            Log.d(getCallerName(), msg);
        }
    }

    public static void v(String msg) {
        if (isDebug()) {
            Log.v(getCallerName(), msg);
        }
    }

    public static void e(String msg) {
        if (isDebug()) {
            Log.e(getCallerName(), msg);
        }
    }

    public static void e(String msg, Throwable e) {
        if (isDebug()) {
            Log.e(getCallerName(), msg, e);
        }
    }

    public static void w(String msg) {
        if (isDebug()) {
            Log.w(getCallerName(), msg);
        }
    }

    private static String getCallerName() {
        StackTraceElement[] stackElements = new Throwable().getStackTrace();
        // Stack frame 0 is getCallerName, frame 1 is the DLog method, and frame 2 is its caller;
        // this holds only when a public DLog method calls this directly.
        int index = 2;
        return stackElements[index].getClassName();
    }

    private static Boolean isDebug() {
        return true;
    }
}
