/*
 * Exposes the app's AssetManager and hands the app context to native code at most once per
 * process.
 */
package com.lorrenia.detector;

import android.content.Context;
import android.content.res.AssetManager;

import com.lorrenia.stvideosdk.app.APP;

public class DetectorCoreHelper {
    private static boolean isContextLoaded = false;
    public final static String SCHEME_ASSET = "assets://";
    public static AssetManager getAssets() {
        return APP.INSTANCE.getAssets();
    }

    /**
     * The method returns early while APP.INSTANCE is null, so a later call can still load. The
     * flag is set before the native call, so a load that throws is never retried.
     */
    public static void loadContext() {
        if (isContextLoaded || APP.INSTANCE == null) {
            return;
        }
        isContextLoaded = true;
        nativeLoadContext(APP.INSTANCE.getContext());
    }

    private native static void nativeLoadContext(Context ctx);
}
