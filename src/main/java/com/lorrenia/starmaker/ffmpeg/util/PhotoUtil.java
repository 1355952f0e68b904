/*
 * Helpers for image files and content URIs. They judge GIF and PNG from the MIME type reported by
 * SMFileUtils, read a URI's size through a file descriptor, decode a URI into a Bitmap, and
 * resolve a URI to a filesystem path through the MediaStore DATA column, falling back to the URI's
 * own path. Each method is static and independent, and the ones that take a Context use its
 * ContentResolver.
 */
package com.lorrenia.starmaker.ffmpeg.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lorrenia.starmaker.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工具类，Util方法
 */
public class PhotoUtil {

    /**
     * 判断是否是gif
     */
    public static boolean isGif(String path) {
        // The type is looked up before path is checked, and the result is true only if both are
        // non-empty and the type contains "gif".
        String type = SMFileUtils.getFileMimeType(path);
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(type) && type.contains("gif");
    }
    
    public static boolean isPng(String path) {
        String type = SMFileUtils.getFileMimeType(path);
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(type) && type.contains("png");
    }
    
    /**
     * 判断是否需要压缩
     */
    public static boolean needCompress(String path) {
        // Anything not detected as GIF or PNG counts as compressible, including paths whose type
        // cannot be determined.
        return !isGif(path) && !isPng(path);
    }
    
    public static long getSizeFromMediaStore(Context context, Uri uri) {
        long size = 0;
        // Try-with-resources closes the descriptor. A null descriptor leaves size at 0, and any
        // IOException, including FileNotFoundException for a missing URI, also returns 0.
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (fd != null) {
                size = fd.getStatSize();
            }
            return size;
        } catch (IOException ignore) {
            return 0;
        }
    }

    public static Bitmap imageUri2Bitmap(Context context,Uri uri)
    {
        if (uri == null)
            return null;
        Bitmap bitmap = null;
        InputStream is = null;

        try {
            is = context.getContentResolver().openInputStream(uri);
            // The result stays null when the stream cannot be opened or BitmapFactory cannot
            // decode its contents.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    // A failure while closing is ignored, so an already decoded bitmap is still
                    // returned.
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    public static String getPathFromNormalUri(Context context, Uri uri)
    {
        if(uri == null) return null;
        String path = null;
        // Only the DATA column, which holds a file path, is requested from the provider.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            try {
                // The result of moveToFirst is not checked. If the cursor is empty, the exception
                // from getString is caught and logged, and path stays null.
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(proj[0]);
                path = cursor.getString(idx);
                // A stored literal "null" string is treated the same as a missing value.
                if ((path == null) || path.equals("null")){
                    return null;
                }
            } catch (Exception ex){
                LogUtil.e("getPathFromNormalUri", ex.toString());
            } finally {
                cursor.close();
            }
        }
        else {
            // With no cursor, the URI's path component is treated as a file path and returned as
            // an absolute path only if that file exists.
            path = uri.getPath();
            if(path == null) return null;
            File file  = new File(path);
            if(file.exists())
            {
                return file.getAbsolutePath();
            }

            return null;
        }
        return path;
    }


    /**
     * 判断Path是否是content://开始的路径
     */
    public static boolean isContentUriPath(String path) {
        return path != null && path.startsWith("content://");
    }

}
