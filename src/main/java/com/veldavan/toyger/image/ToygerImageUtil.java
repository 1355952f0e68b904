/*
 * Static helpers that turn a TGFrame into an encoded byte blob, raw blob data or an Android
 * Bitmap, each by delegating to a new ToygerImageAndroid with the given width, scale and
 * normalization.
 */
package com.veldavan.toyger.image;

import android.graphics.Bitmap;

import com.veldavan.toyger.base.algorithm.TGFrame;
import com.veldavan.toyger.image.impl.ToygerImageAndroid;

public class ToygerImageUtil {

    public static byte[] tgFrameToBlob(TGFrame tgFrame, int width, float scale, String imageFormat, boolean normalization) {
        byte[] result = new ToygerImageAndroid().tgFrameToBlob(tgFrame, width, scale, imageFormat, normalization);
        if (result == null){
            return result;
        }
        int size = result.length;
        return result;
    }

    public static byte[] tgFrameToBlobData(TGFrame tgFrame, int width, float scale, String imageFormat, boolean normalization) {
        byte[] result = new ToygerImageAndroid().tgFrameToBlobData(tgFrame, width, scale, imageFormat, normalization);
        return result;
    }

    public static Bitmap tgFrameToBitmap(TGFrame tgFrame, int width, float scale, boolean normalization) {
        // The Bitmap path passes no image format; the null goes straight to the converter.
        Bitmap bitmap = new ToygerImageAndroid().tgFrameToBitmap(tgFrame, width, scale, null, normalization);
        return bitmap;
    }

}
