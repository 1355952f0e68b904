/*
 * Wraps android.util.Log so that every message is dropped unless setDebug(true) has been called.
 * Each entry is tagged with the fully qualified class name of the code that called the Logger
 * method.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.util.Log;

/**
 * log类
 *
 */

public class Logger {
    private static boolean DEBUG = false;

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    public static void i(String message) {
        if(isDebug()) {
            Log.i(getCallerName(), message);
        }
    }

    public static void d(String message) {
        if(isDebug()) {
            Log.d(getCallerName(), message);
        }
    }

    public static void v(String message) {
        if(isDebug()) {
            Log.v(getCallerName(), message);
        }
    }

    public static void e(String message) {
        if(isDebug()) {
            Log.e(getCallerName(), message);
        }
    }

    public static void e(Throwable throwable) {
        if(isDebug()) {
            Log.e(getCallerName(), "error", throwable);
        }
    }

    public static void e(String message, Throwable throwable) {
        if(isDebug()) {
            Log.e(getCallerName(), message, throwable);
        }
    }

    public static void w(String message) {
        if(isDebug()) {
            Log.w(getCallerName(), message);
        }
    }

    private static String getCallerName() {
        StackTraceElement[] elements = new Throwable().getStackTrace();
        // Index 0 is getCallerName itself, 1 is the public Logger method, and 2 is its caller.
        // Calling this from any other stack depth would tag the wrong class.
        StackTraceElement thisMethodStack = elements[2];

        return thisMethodStack.getClassName();
    }

    private static Boolean isDebug() {
        return DEBUG;
    }

}
