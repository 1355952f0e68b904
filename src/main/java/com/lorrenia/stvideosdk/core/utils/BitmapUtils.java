package com.lorrenia.stvideosdk.core.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * A vertically flipped copy (rows read back from GL start at the bottom); null if the bitmap
     * is null or recycled.
     */
    public static Bitmap flipV(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Saves as PNG when the path ends with "png", else as JPEG.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (path == null) {
            return false;
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith("png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        return saveBitmapToFile(bitmap, format, 100, new File(path));
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        if (bitmap == null || bitmap.isRecycled() || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            boolean ok = bitmap.compress(format, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            Logger.e(e);
            return false;
        }
    }
}
