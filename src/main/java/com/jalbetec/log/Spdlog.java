/*
 * Process-wide static front end to a native logger. init runs once: it loads the media core
 * library, turns encryption off only in debug builds, gathers the package name, app version and
 * device build fields, resolves the log directory, and passes all of these to native
 * initialisation. isInit then gates the seven level methods (i, d, e, ai, ad, vi, vd) and flush.
 * The level methods follow the same format-and-escape steps and differ only in which native entry
 * point they call. The console and reset helpers call native code directly, with no isInit check.
 */
package com.jalbetec.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.utils.MediaStreamAudioUtils;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;

import java.io.File;

public class Spdlog {
    private static final String TAG = "Spdlog";
    /**
     * Set only as the last step of init, after native initialisation returns. Nothing in this
     * class sets it back to false, and deInitSpdlog leaves it unchanged.
     */
    private static boolean isInit = false;
    /**
     * Decided in init: false when AMSLog.isDebug() is true, otherwise true. The value is then
     * passed to native init.
     */
    private static boolean encrypt = true;
    private static String mAppId = "";
    private static String mAppVersion = "";
    /**
     * Application context kept for getLogDirPath; it is null until init has run.
     */
    private static Context mAppContext = null;

    /**
     * Does its work only on the first call. Later calls are ignored, even with a different
     * enableConsoleLog; use setConsoleLogOpen to change console output afterwards.
     */
    public static void init(Context appContext, boolean enableConsoleLog) {
        if(!isInit) {
            mAppContext = appContext.getApplicationContext();
            // Called before init makes any native call in this class.
            MediaStreamAudioUtils.loadMediaCoreLibraryOnce();
            if(AMSLog.isDebug()) {
                encrypt = false;
            } else {
                encrypt = true;
            }

            setConsoleLogOpen(enableConsoleLog);
            // An empty package name or version falls back to "unknown", so native init always
            // receives a non-empty app id and version.
            mAppId = appContext.getPackageName();
            if(TextUtils.isEmpty(mAppId)){
                mAppId = "unknown";
            }
            mAppVersion = StreamContext.getInstance().getVersionName();
            if(TextUtils.isEmpty(mAppVersion)){
                mAppVersion = "unknown";
            }

            // getLogDirPath is evaluated here, so the directory and its subfolders are created
            // during init. The path may be "" when free space is too low.
            initSpdlog(Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.MANUFACTURER,
                    Build.BRAND, Build.MODEL, Build.FINGERPRINT, mAppId, mAppVersion, getLogDirPath(), encrypt);
            isInit = true;
        }
    }

    /**
     * Cache for the log path. Once it is non-empty, getLogDirPath returns it without checking free
     * space again.
     */
    private static String amsLogDirPath = "";

    /**
     * Computes the path only when SDK log info has a non-empty appLogDirPath and the cache is
     * still empty; otherwise it returns the cache. For an app log dir D with enough space, it
     * returns D/ams and creates D/ams/normal and D/ams/av.
     */
    public static String getLogDirPath() {
        SystemUtils.SDKLogInfo info = SystemUtils.getSDKLogInfo(mAppContext);
        if(!TextUtils.isEmpty(info.appLogDirPath) && TextUtils.isEmpty(amsLogDirPath)){
            //小于250M获取不到path
            if(info.freeSpaceByte > 250 * 1024 * 1024){
                amsLogDirPath = info.appLogDirPath + "/ams";
                // A failure to create a directory is only logged. The path is still cached and
                // returned.
                try {
                    File amsNormalLogDir = new File(amsLogDirPath + "/normal");
                    if(!amsNormalLogDir.exists()) {
                        if (!amsNormalLogDir.mkdirs()) {
                            Log.e(TAG, "createAmsNormalLogDirErr");
                        }
                    }
                    File amsAvLogDir = new File(amsLogDirPath + "/av");
                    if(!amsAvLogDir.exists()) {
                        if (!amsAvLogDir.mkdirs()) {
                            Log.e(TAG, "createAmsAvLogDirErr");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getLogDirPath_exception_createNormalAvDir errorMsg:" + e.getMessage());
                }
            } else {
                amsLogDirPath = "";
            }

            return amsLogDirPath;
        }
        return amsLogDirPath;
    }

    /**
     * Replaces each empty device or app string with "unknown" before the native call. baseDir is
     * passed as given, even when it is "".
     */
    private static void initSpdlog(int sdkInt, String versionRelease, String manufacturer,
                                   String brand, String model, String fingerprint,
                                   String appId, String appVersion,
                                   String baseDir, boolean encrypt) {
        if (TextUtils.isEmpty(versionRelease)) {
            versionRelease = "unknown";
        }
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = "unknown";
        }
        if (TextUtils.isEmpty(brand)) {
            brand = "unknown";
        }
        if (TextUtils.isEmpty(model)) {
            model = "unknown";
        }
        if (TextUtils.isEmpty(fingerprint)) {
            fingerprint = "unknown";
        }
        if (TextUtils.isEmpty(appId)) {
            appId = "unknown";
        }
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = "unknown";
        }

        nativeInitSpdlog(sdkInt, versionRelease, manufacturer, brand, model, fingerprint, appId, appVersion, baseDir, encrypt);
    }

    private static void deInitSpdlog() {
        nativeDeInitSpdlog();
    }

    /**
     * Does nothing before init, without writing the error the level methods write.
     */
    public static void flush() {
        if (!isInit) {
            return;
        }
        nativeFlush();
    }

    private static native void nativeInitSpdlog(int sdkInt, String versionRelease, String manufacturer,
                                                String brand, String model, String fingerprint,
                                                String appId, String appVersion,
                                                String baseDir, boolean encrypt);

    private static native void nativeDeInitSpdlog();

    private static native void nativeFlush();

    /**
     * Formats fmt with args only when args are present, maps a null fmt to "", and doubles every %
     * (e.g. "cpu 80%" becomes "cpu 80%%"). It then sends the text to the native info-level call.
     * Before init it writes an Android error and drops the message.
     */
    public static void i(String tag, String fmt, Object... args) {
        if (!isInit) {
            Log.e(TAG, "Spdlog is not init!");
            return;
        }
        if (args != null && args.length != 0) {
            fmt = String.format(fmt, args);
        }
        fmt = fmt == null ? "" : fmt;
        fmt = fmt.replaceAll("%", "%%");
        nativeLOGI(tag, fmt);
    }

    /**
     * Same steps as i, sent to the native debug-level call.
     */
    public static void d(String tag, String fmt, Object... args) {
        if (!isInit) {
            Log.e(TAG, "Spdlog is not init!");
            return;
        }
        if (args != null && args.length != 0) {
            fmt = String.format(fmt, args);
        }
        fmt = fmt == null ? "" : fmt;
        fmt = fmt.replaceAll("%", "%%");
        nativeLOGD(tag, fmt);
    }

    /**
     * Same steps as i, sent to the native error-level call.
     */
    public static void e(String tag, String fmt, Object... args) {
        if (!isInit) {
            Log.e(TAG, "Spdlog is not init!");
            return;
        }
        if (args != null && args.length != 0) {
            fmt = String.format(fmt, args);
        }
        fmt = fmt == null ? "" : fmt;
        fmt = fmt.replaceAll("%", "%%");
        nativeLOGE(tag, fmt);
    }

    /**
     * Same steps as i, sent to nativeLOGAI.
     */
    public static void ai(String tag, String fmt, Object... args) {
        if (!isInit) {
            Log.e(TAG, "Spdlog is not init!");
            return;
        }
        if (args != null && args.length != 0) {
            fmt = String.format(fmt, args);
        }
        fmt = fmt == null ? "" : fmt;
        fmt = fmt.replaceAll("%", "%%");
        nativeLOGAI(tag, fmt);
    }

    /**
     * Same steps as i, sent to nativeLOGAD.
     */
    public static void ad(String tag, String fmt, Object... args) {
        if (!isInit) {
            Log.e(TAG, "Spdlog is not init!");
            return;
        }
        if (args != null && args.length != 0) {
            fmt = String.format(fmt, args);
        }
        fmt = fmt == null ? "" : fmt;
        fmt = fmt.replaceAll("%", "%%");
        nativeLOGAD(tag, fmt);
    }

    /**
     * Same steps as i, sent to nativeLOGVI.
     */
    public static void vi(String tag, String fmt, Object... args) {
        if (!isInit) {
            Log.e(TAG, "Spdlog is not init!");
            return;
        }
        if (args != null && args.length != 0) {
            fmt = String.format(fmt, args);
        }
        fmt = fmt == null ? "" : fmt;
        fmt = fmt.replaceAll("%", "%%");
        nativeLOGVI(tag, fmt);
    }

    /**
     * Same steps as i, sent to nativeLOGVD.
     */
    public static void vd(String tag, String fmt, Object... args) {
        if (!isInit) {
            Log.e(TAG, "Spdlog is not init!");
            return;
        }
        if (args != null && args.length != 0) {
            fmt = String.format(fmt, args);
        }
        fmt = fmt == null ? "" : fmt;
        fmt = fmt.replaceAll("%", "%%");
        nativeLOGVD(tag, fmt);
    }

    public static native void nativeLOGI(String tag, String str);

    public static native void nativeLOGD(String tag, String str);

    public static native void nativeLOGE(String tag, String str);

    public static native void nativeLOGAI(String tag, String str);//audio level info

    public static native void nativeLOGAD(String tag, String str);//audio level debug

    public static native void nativeLOGVI(String tag, String str);//video level info

    public static native void nativeLOGVD(String tag, String str);//video level debug

    public static native void nativeSetConsoleLogOpen(boolean open);

    /**
     * init calls this before initSpdlog. Unlike the level methods, it does not check isInit.
     */
    public static void setConsoleLogOpen(boolean open) {
        nativeSetConsoleLogOpen(open);
    }

    public static native void nativeResetAVLogLastTime(String key);

    /**
     * The key is passed to the native side unchanged, with no isInit check.
     */
    public static void resetAVLogLastTime(String key) {
        nativeResetAVLogLastTime(key);
    }

    public static native void nativeResetAVLogLastTimeAll();

    /**
     * Calls the native reset for all keys, with no isInit check.
     */
    public static void resetAVLogLastTimeAll() {
        nativeResetAVLogLastTimeAll();
    }
}
