/*
 * Resolves app-owned directories for logs and temporary files, and formats a short device
 * description. Both path methods use the same steps. They prefer the app directory on external
 * storage when it is mounted and fall back to the internal one. They create the directory if it is
 * missing and return its absolute path, or null when no directory can be resolved or created.
 */
package im.zego.zse.internal;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class ZSEUtils {

    public static String getLogPath(Context context) {

        // A null context yields an empty string here, while getTemporaryFolder returns null in the
        // same case.
        if (context == null) {
            return "";
        }

        File dir = null;
        // External storage is tried only when its state is exactly MEDIA_MOUNTED; any other state
        // goes straight to the internal directory.
        boolean isSDCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDCardMounted) {
            File externalPath = context.getExternalFilesDir(null);
            if (externalPath != null) {
                String externalPathString = externalPath.getAbsolutePath();
                // A null or empty external path leaves dir null, which triggers the internal
                // fallback below.
                if (!TextUtils.isEmpty(externalPathString)) {
                    dir = new File(externalPathString);
                }
            }
        }

        if (dir == null) {
            File appInternalPath = context.getFilesDir();
            if (appInternalPath != null) {
                String internalPath = appInternalPath.getAbsolutePath();
                if (!TextUtils.isEmpty(internalPath)) {
                    dir = new File(internalPath);
                }
            }
        }

        if (dir == null) {
            return null;
        }

        // The result of mkdirs is ignored; checking exists again decides whether the directory is
        // usable.
        if (!dir.exists()) {
            dir.mkdirs();
            if (!dir.exists()) {
                return null;
            }
        }

        return dir.getAbsolutePath();
    }

    public static String getTemporaryFolder(Context context) {

        if (context == null) {
            return null;
        }

        File dir = null;
        boolean isSDCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDCardMounted) {
            // Uses the same logic as getLogPath but with the cache directories, so files here may
            // be cleared by the system.
            File externalPath = context.getExternalCacheDir();
            if (externalPath != null) {
                String externalPathString = externalPath.getAbsolutePath();
                if (!TextUtils.isEmpty(externalPathString)) {
                    dir = new File(externalPathString);
                }
            }
        }

        if (dir == null) {
            File appInternalPath = context.getCacheDir();
            if (appInternalPath != null) {
                String internalPath = appInternalPath.getAbsolutePath();
                if (!TextUtils.isEmpty(internalPath)) {
                    dir = new File(internalPath);
                }
            }
        }

        if (dir == null) {
            return null;
        }

        if (!dir.exists()) {
            dir.mkdirs();
            if (!dir.exists()) {
                return null;
            }
        }

        return dir.getAbsolutePath();
    }

    public static String getOsInfo() {
        // Joins manufacturer, release, model and SDK level with colons, then replaces every comma
        // with a period; for example, model "A,B" becomes "A.B".
        return (Build.MANUFACTURER + ":" + Build.VERSION.RELEASE + ":" + Build.MODEL + ":" + Build.VERSION.SDK_INT).replaceAll(",", ".");
    }
}
