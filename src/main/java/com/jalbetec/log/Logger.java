/*
 * Wraps one natively created logger identified by a long handle. init stores the handle that
 * native creation returns, i formats a message and sends it through that handle, and destroy
 * releases it and sets the handle back to 0. A handle of 0 means no instance exists, so i and
 * destroy write an Android error and return when they are called before init or after destroy.
 */
package com.jalbetec.log;

import android.util.Log;

public class Logger {
    final static String TAG = "Logger";
    private long instanceId = 0;

    /**
     * num and fileSizeByte are passed to the native side as fileFolderSize and fileTotalSize.
     * Calling init a second time replaces the stored handle without destroying the earlier one.
     */
    public void init(String logDir, String logName, boolean isDebug, int num, int fileSizeByte) {
        instanceId = nativeCreateInstance(logDir, logName, isDebug, num, fileSizeByte);
    }

    public void destroy() {
        if (instanceId == 0) {
            Log.e(TAG, "Logger destroy is not init!");
            return;
        }
        nativeDestroyInstance(instanceId);
        instanceId = 0;
    }

    public void i(String tag, String msg, Object... args) {
        if (instanceId == 0) {
            Log.e(TAG, "Logger is not init!");
            return;
        }
        // String.format runs only when arguments are given, so a message with no args keeps any
        // literal % as written.
        if(args != null && args.length != 0) {
            msg = String.format(msg, args);
        }
        msg = msg == null ? "" : msg;
        // After formatting, each % is doubled before the native call, e.g. "load 50%" becomes
        // "load 50%%".
        msg = msg.replaceAll("%", "%%");
        nativeLOGI(instanceId, tag, msg);
    }

    private native void nativeLOGI(long instanceId, String tag, String str);

    private native long nativeCreateInstance(String logDirPath, String logName, boolean isDebug, int fileFolderSize, int fileTotalSize);

    private native void nativeDestroyInstance(long instanceId);

}
