/*
 * Writes SDK messages to the Android log under one tag. error always logs, while warn, info, debug
 * and verbose print only after enabled is set to true, since it starts false.
 */
package net.syrodex.sdk;

import android.util.Log;

public class Logger {
    private static final String TAG = "SyroDexSDK";
    public static boolean enabled = false;
    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void verbose(String message) {
        if (enabled) {
            Log.v(TAG, message);
        }
    }
}
