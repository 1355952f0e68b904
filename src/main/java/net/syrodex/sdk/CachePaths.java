/*
 * Holds the two app-cache subdirectories the SDK uses, qn_caches/ for served files and qn_downs/
 * for downloads. init must run before either path is read, because both stay null until then.
 */
package net.syrodex.sdk;

import android.content.Context;

import java.io.File;

public class CachePaths {

    public static String cacheDir; // runtime files (html/js/css)
    public static String downDir;  // download files (zip)

    public static void init(Context ctx) {
        String root = ctx.getCacheDir() + "/";
        CachePaths.cacheDir = root + "qn_caches/";
        CachePaths.downDir = root + "qn_downs/";
        ensureDirs();
    }

    public static void ensureDirs() {
        for (String d : new String[]{downDir, cacheDir}) {
            File dir = new File(d);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }
}
