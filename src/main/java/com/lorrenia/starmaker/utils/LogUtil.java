/*
 * Thin static wrappers over android.util.Log. Each one-argument method forwards to its
 * two-argument twin with TAG, and every message goes through String.valueOf, so a null message is
 * logged as the text "null".
 */
package com.lorrenia.starmaker.utils;

import android.util.Log;

/**
 * Logging of the audio engine through android.util.Log; calls without a tag use {@link #TAG}.
 */
public class LogUtil {
    /**
     * Shared by every untagged call, so all of them land under one logcat tag.
     */
    public static final String TAG = "STAudioEngine";

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
